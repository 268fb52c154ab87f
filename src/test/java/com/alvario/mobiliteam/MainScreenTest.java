/*
 * Tests the main screen and the screens it leads to under Robolectric against StandInServer.
 * member prepares a logged-in, verified member with a sent profile and makes the device report the
 * app in front with the screen on. main starts LoginActivity and follows its started intents to
 * MainActivity. mainSynced also waits for the REFRESHALL broadcast that ends the first sync. The
 * static helpers idle, shown, click, open, member and mainSynced are shared with FormsTest. Local
 * results are checked through DatabaseHandler, and server results through the files StandInServer
 * keeps.
 */
package com.alvario.mobiliteam;

import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.mobiliteam.authentication.LoginActivity;
import com.alvario.mobiliteam.utils.LockScreenWidget;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_hardware.LocationFinderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen and what it leads to, for a member who has set up the app, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application context, used for preferences, system services and broadcasts.
     */
    private Application app;
    /**
     * Store of the member set up in setUp.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        db = member();
        app = RuntimeEnvironment.getApplication();
    }

    /** A member who has set up the app: verified, profile sent, passcode 12345. */
    static DatabaseHandler member() throws Exception {
        // Starts from StandInServer's logged-in store; the settings below mark setup as done, so
        // the launcher goes on to the main screen.
        DatabaseHandler db = StandInServer.loggedIn();
        // the device runs the app in front
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, MainActivity.class);
        // MainActivity is reported as the top of the running task and the screen as interactive,
        // so code checking these sees the app in use.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        db.updateSettings("isVerified", "true");
        db.updateSettings("isProfileSubmitted", "true");
        db.updateSettings("lockcode", "827ccb0eea8a706c4c34a16891f84e7b"); // 12345
        db.updateSettings("HintQuestion", "Name of your first pet?");
        db.updateSettings("HintAnswer", "Rex");
        // The "sent" profile takes the form schema of the most recent sent profile, so the profile
        // screen has fields to render.
        Profile sent = new Profile("{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"Name\":\"Ann Lee\","
                + "\"Email\":\"ann@fieldteam.example\",\"City\":\"Oslo\"}", "sent");
        sent.setFormSchema(db.getRecentProfile(true).getSFormSchema());
        db.insertProfile(sent);
        return db;
    }

    /** The device's location provider gives a fix in Oslo. */
    static void deviceInOslo() {
        // GPS is enabled and returns this fix as its last known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** From the launcher, which starts the main screen with the lock screen over it. */
    static ActivityController<MainActivity> main() {
        // Skips every intent the login screen started until the one for MainActivity. If that
        // intent never comes, getNextStartedActivity returns null and the loop throws
        // NullPointerException.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent;
        while (!(intent = shadowOf(login).getNextStartedActivity()).getComponent().getClassName()
                .equals(MainActivity.class.getName()))
            ;
        // Built with that intent so its extras reach the main screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    /** The main screen once the sync it starts has ended. */
    static MainActivity mainSynced() throws Exception {
        // Array so the receiver can set the flag. It is registered before the main screen starts,
        // so the end of its first sync cannot be missed.
        final boolean[] synced = {false};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter(FormUploaderService.REFRESHALL));
        MainActivity main = main().get();
        await(() -> synced[0]);
        return main;
    }

    static void idle() {
        // Runs everything due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(Activity activity, int id) {
        // Looks up the fragment through the framework FragmentManager.
        return activity.getFragmentManager().findFragmentById(id);
    }

    static void click(View root, int id) {
        // Idles afterwards so the click's posted work has run.
        root.findViewById(id).performClick();
        idle();
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Checks the intent targets the expected class before setting that activity up and idling.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private JSONObject serverMember() throws Exception {
        // The first member in the server's members.json.
        return new JSONArray(new String(Files.readAllBytes(StandInServer.data("members.json")))).getJSONObject(0);
    }

    @Test
    public void theDrawerOpensEachScreenAndTheMenuTheFormList() throws Exception {
        // Syncs before start, so the screens have data to show.
        StandInServer.syncAll();
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        assertTrue(shown(main, R.id.content_frame) instanceof FormsListActivity);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            rows.add(((com.alvario.mobiliteam.utils.DrawerItemHolder) drawer.getAdapter().getItem(i)).getItemName());
        assertEquals("[Outbox, Tasks, Site, Profile, Settings]", rows.toString());

        Class<?>[] screens = {FormsListActivity.class, TasksActivity.class, ObjectsList.class, ProfileFragment.class,
                SecuritySettingsActivity.class};
        // Goes from the last row to the first, each click replacing the content fragment, and ends
        // on Outbox.
        for (int i = screens.length - 1; i >= 0; i--) {
            shadowOf(drawer).performItemClick(i);
            idle();
            assertEquals(rows.get(i), screens[i], shown(main, R.id.content_frame).getClass());
        }

        shadowOf(main).clickMenuItem(R.id.add_form);
        Intent addForm = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentType.ADD_FORM, addForm.getSerializableExtra("fragmenttype"));

        // a turn of the device keeps the screen that was shown
        controller.recreate();
        idle();
        assertTrue(shown(controller.get(), R.id.content_frame) instanceof FormsListActivity);
    }

    @Test
    public void enteringSyncsAllSendsTheProfileAndShowsTheLastSync() throws Exception {
        // An unsent profile is stored before start; entering the main screen should send it.
        Profile unsent = new Profile("{\"FirstName\":\"Anna\",\"HintQuestion\":\"Town?\",\"MemberID\":\"21\"}", "unsent");
        db.insertProfile(unsent);
        MainActivity main = main().get();
        View strip = shown(main, R.id.fragment_container).getView();
        // Waits for three things: the sync strip's text, the two server tasks in the store, and no
        // unsent profile left.
        await(() -> ((TextView) strip).getText().toString().startsWith("Last Synced at")
                && db.getAllTasks().size() == 2 && db.getRecentProfile(false) == null);
        assertEquals("Town?", serverMember().getString("HintQuestion"));
    }

    @Test
    public void theOutboxListsTheFormsAndOpensOneReadOnly() throws Exception {
        StandInServer.syncAll();
        // addSubForm returns the id referenced as "i." + id in Parts, with formType "4".
        String part = db.addSubForm("{\"PartName\":\"Seal\"}");
        db.addForm(new FormDb(3, 0, "Inspection", new JSONObject().put("Site", "North yard").put("Notes", "Gate open")
                .put("Parts", new JSONObject().put("SUBFORMDATA", new JSONArray().put("i." + part)).put("formType", "4"))
                .toString(), "unsent", "1-Jan-26, 9:00 AM", "[]"));
        db.addForm(new FormDb(3, 7, "Inspection", "{\"Site\":\"South yard\"}", "sent", "2-Jan-26, 9:00 AM", "[]"));
        MainActivity main = mainSynced();
        ListView outbox = (ListView) shown(main, R.id.content_frame).getView().findViewById(R.id.add_forms_list);
        assertEquals(2, outbox.getAdapter().getCount());
        // The row order is not fixed, so the index of the North yard form is looked up.
        int north = ((FormDb) outbox.getAdapter().getItem(0)).getData().contains("North yard") ? 0 : 1;
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 2; i++)
            StartTest.texts(outbox.getAdapter().getView(i, null, outbox), rows);
        // A sent row shows its status and time separated by two spaces.
        assertTrue(rows.toString(), rows.contains("sent  2-Jan-26, 9:00 AM"));

        shadowOf(outbox).performItemClick(north);
        ExternalFragmentHandler host = open(shadowOf(main).getNextStartedActivity(), ExternalFragmentHandler.class);
        List<String> texts = new ArrayList<String>();
        StartTest.texts(shown(host, R.id.external_content).getView(), texts);
        assertTrue(texts.toString(), texts.contains("North yard") && texts.contains("Gate open"));
        // The read-only view sums up the Parts rows as a count of submitted part forms.
        assertTrue(texts.toString(), texts.toString().contains("1 Part form submitted"));
    }

    @Test
    public void theProfileScreenShowsTheStoredValuesAndSendsAnUpdate() throws Exception {
        MainActivity main = mainSynced();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Second-to-last drawer row is Profile.
        shadowOf(drawer).performItemClick(drawer.getAdapter().getCount() - 2);
        idle();
        View profile = shown(main, R.id.content_frame).getView();
        List<String> texts = new ArrayList<String>();
        StartTest.texts(profile, texts);
        assertTrue(texts.toString(), texts.contains("ann@fieldteam.example") && texts.contains("Oslo"));

        // Only the EditText holding "Oslo" is changed.
        for (View view : profile.getFocusables(View.FOCUS_DOWN))
            if (view instanceof EditText && "Oslo".equals(((EditText) view).getText().toString()))
                ((EditText) view).setText("Bergen");
        click(profile, R.id.button_submit2);
        assertEquals("Profile will be updated.", ShadowToast.getTextOfLatestToast());
        // Waits until the sixth metadata field's English value on the server is "Bergen".
        await(() -> "Bergen".equals(serverMember().getJSONObject("Metadata").getJSONArray("MetadataFields").getJSONObject(5)
                .getJSONObject("Settings").getJSONObject("en").getString("value")));
    }

    @Test
    public void settingsKeepTheirValuesAndChangePasscodeQuestionAndLocation() throws Exception {
        MainActivity main = main().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The last drawer row is Settings.
        shadowOf(drawer).performItemClick(drawer.getAdapter().getCount() - 1);
        idle();
        View settings = shown(main, R.id.content_frame).getView();
        assertEquals("Version: 1.0", ((TextView) settings.findViewById(R.id.txtsettingversion)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.lock_time_seekBar)).setProgress(4);
        click(settings, R.id.miles_radio);
        // Removing the fragment with commitNow makes it save its values at once, before the
        // preferences are read.
        main.getFragmentManager().beginTransaction().remove(shown(main, R.id.content_frame)).commitNow();
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("timeout", 0));
        assertEquals("Miles", PreferenceManager.getDefaultSharedPreferences(app).getString("unit", ""));

        shadowOf(drawer).performItemClick(drawer.getAdapter().getCount() - 1);
        idle();
        settings = shown(main, R.id.content_frame).getView();
        click(settings, R.id.btn_location_prefrences);
        Dialog location = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) location.findViewById(R.id.dialog_gps_config_Interval_spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(location.findViewById(R.id.dialog_gps_config_btnsave).getRootView(), R.id.dialog_gps_config_btnsave);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("refreshtime", ""));
        List<String> services = new ArrayList<String>();
        // Drains every started service; saving the location settings starts LocationFinderService.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            services.add(service.getComponent().getClassName());
        assertTrue(services.contains(LocationFinderService.class.getName()));

        click(settings, R.id.change_passcode);
        Activity reset = open(shadowOf(main).getNextStartedActivity(), ExternalFragmentHandler.class);
        ((EditText) reset.findViewById(R.id.editText_old_passcode)).setText("11111");
        ((EditText) reset.findViewById(R.id.editText_new_passcode)).setText("67890");
        ((EditText) reset.findViewById(R.id.editText_confirm_passcode)).setText("67890");
        click(reset.getWindow().getDecorView(), R.id.button_submit_reset_passcode);
        assertEquals("827ccb0eea8a706c4c34a16891f84e7b", db.getSettings("lockcode"));
        ((EditText) reset.findViewById(R.id.editText_old_passcode)).setText("12345");
        click(reset.getWindow().getDecorView(), R.id.button_submit_reset_passcode);
        assertFalse("827ccb0eea8a706c4c34a16891f84e7b".equals(db.getSettings("lockcode")));

        click(settings, R.id.change_question);
        Activity question = open(shadowOf(main).getNextStartedActivity(), ExternalFragmentHandler.class);
        // The question screen needs its uploader service before submitting, or the answer would
        // not reach the server.
        await(() -> ((ExternalFragmentHandler) question).getFormUploderService() != null);
        ((EditText) question.findViewById(R.id.edittext_new_question)).setText("Home town?");
        ((EditText) question.findViewById(R.id.edittext_new_answer)).setText("Oslo");
        click(question.getWindow().getDecorView(), R.id.button_submit_question);
        // The answer is stored locally at once and on the server later.
        assertEquals("Oslo", db.getSettings("HintAnswer"));
        await(() -> "Oslo".equals(serverMember().getString("HintAnswer")));
    }

    @Test
    public void theLockScreenComesUpAfterTheIdleTimeAndAfterTheScreenWasOff() throws Exception {
        // A one-minute timeout: after 61 idle seconds the lock screen is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeout", 1).commit();
        ActivityController<MainActivity> main = main();
        // Discards the lock screen started at launch, so the next intent is the one caused by the
        // idle time.
        shadowOf(main.get()).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(lock);
        assertEquals(LockScreenWidget.class.getName(), lock.getComponent().getClassName());

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen goes off while paused and back on through ACTION_SCREEN_ON, and resuming
        // starts the lock screen again.
        shadowOf(power).setIsInteractive(false);
        main.pause();
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        main.resume();
        idle();
        lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LockScreenWidget.class.getName(), lock.getComponent().getClassName());

        // the passcode kept as MD5 before opens it, and is then kept salted
        Activity unlock = open(lock, LockScreenWidget.class);
        ((EditText) unlock.findViewById(R.id.edittext_unlock_enterpassword)).setText("12345");
        click(unlock.getWindow().getDecorView(), R.id.buttonClickOK);
        assertTrue(unlock.isFinishing());
        // After a successful unlock, the stored lockcode is rewritten with a "pbkdf2:" prefix.
        assertTrue(db.getSettings("lockcode").startsWith("pbkdf2:"));
    }
}
