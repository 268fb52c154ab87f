package com.alvario.mobiliteam;

import static com.alvario.mobiliteam.MainScreenTest.idle;
import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_communication.services.AlarmReceiver;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_hardware.LocationFinderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The background jobs: the sync alarm, the upgrade offer, location, crash and server error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application app;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        db = MainScreenTest.member();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a receiver on the application for the action and returns a one-element flag that
     * it sets, since the anonymous receiver can write into an array but not to a local variable.
     * The receiver stays registered until the test ends.
     */
    private boolean[] listen(String action) {
        final boolean[] heard = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter(action));
        return heard;
    }

    /**
     * Expects the "received" directory to exist, because File.listFiles returns null when it does
     * not.
     */
    private static File[] received(String prefix) {
        return StandInServer.data("received").toFile().listFiles((dir, name) -> name.startsWith(prefix));
    }

    @Test
    public void bootAndTheMainScreenSetTheAlarmWhoseSyncRuns() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // 20 * 60 * 1000 = 1,200,000 ms, a repeat every twenty minutes.
        assertEquals(20 * 60 * 1000, alarm.getIntervalMs());
        shadowOf(alarms).getNextScheduledAlarm();

        MainScreenTest.mainSynced();
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the alarm goes off: the service is started and syncs all
        boolean[] synced = listen(FormUploaderService.REFRESHALL);
        alarm.operation.send();
        idle();
        assertEquals(FormUploaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> synced[0]);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        JSONArray versions = new JSONArray(new String(Files.readAllBytes(StandInServer.data("versions.json"))));
        // Round-trips the first entry through a string so the copy can change ID, Version, Name
        // and DownloadUri without altering entry 0.
        versions.put(new JSONObject(versions.getJSONObject(0).toString()).put("ID", 2).put("Version", "1.1")
                .put("Name", "mobiliteam-1.1.apk").put("DownloadUri", "http://backend.example/files/mobiliteam-1.1.apk"));
        StandInServer.replace("versions.json", versions.toString());
        Files.createDirectories(StandInServer.data("files"));
        StandInServer.replace("files/mobiliteam-1.1.apk", "a newer app");

        MainActivity main = MainScreenTest.mainSynced();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update), shadowOf(offer).getMessage().toString());
        // A visible label on the negative button shows that this offer can be declined.
        assertNotNull(offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = {null};
        // Keeps taking started activities until one is ACTION_VIEW, skipping any other screens the
        // main screen starts first.
        await(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent points at a local file whose bytes must match what the server served.
        assertEquals("a newer app", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));

        // a discontinued version offers no way round it
        versions.getJSONObject(0).put("Discontinued", true);
        StandInServer.replace("versions.json", versions.toString());
        // Clears the previous dialog so the following await waits for the offer made by the second
        // main screen.
        ShadowAlertDialog.reset();
        MainActivity again = MainScreenTest.mainSynced();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(android.view.View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Hiding the decline button must not also close the main screen.
        assertFalse(again.isFinishing());
    }

    @Test
    public void theDevicesLocationIsKeptAndSentInTheDeviceMetrics() throws Exception {
        MainScreenTest.deviceInOslo();
        Robolectric.setupService(FormUploaderService.class);

        // handleIntent runs the location job on the calling thread, so its result is already
        // stored when the test goes on.
        Robolectric.buildIntentService(LocationFinderService.class, new Intent(app, LocationFinderService.class))
                .create().handleIntent();
        idle();
        assertEquals("59.91", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("latitude", ""));
        StandInServer.syncAll();
        // The latitude is sent as a JSON string, not as a number.
        assertTrue(StandInServer.log().contains("\"Latitude\":\"59.91\""));
    }

    @Test
    public void aCrashReportReachesTheServer() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("a crash to report"));
        await(() -> {
            for (File report : received("report-"))
                if (new String(Files.readAllBytes(report.toPath())).contains("a+crash+to+report"))
                    return true;
            return false;
        });
    }

    @Test
    public void aServerErrorIsShownAndReported() throws Exception {
        // A body that is not JSON makes the version check fail, and the app reports that failure
        // with status "500".
        StandInServer.replace("versions.json", "not json");
        MainActivity main = MainScreenTest.mainSynced();
        Intent[] alert = {null};
        await(() -> (alert[0] = shadowOf(main).getNextStartedActivity()) != null
                && AlertDialogActivity.class.getName().equals(alert[0].getComponent().getClassName()));
        assertEquals("500", alert[0].getStringExtra("statuscode"));

        // The alert screen is built from the captured intent, because Robolectric records started
        // activities without launching them.
        Activity dialog = Robolectric.buildActivity(AlertDialogActivity.class, alert[0]).setup().get();
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.alertdialog_msg)).getText().toString()
                .startsWith("Status: 500"));
        // Counts existing reports first so that only a report sent by the click satisfies the
        // await.
        int before = received("report-").length;
        dialog.findViewById(R.id.alertdialog_btnreport).performClick();
        await(() -> received("report-").length > before);
    }
}
