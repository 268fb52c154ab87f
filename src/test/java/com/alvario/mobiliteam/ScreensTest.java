/*
 * Smoke tests that each screen activity builds from the extras its starters put in its intent, for
 * a member StandInServer has logged in; most tests sync first. open sets the component on an
 * intent, runs setup and idles the main looper; hosted packs a FragmentType and an optional
 * dataMap into a bundle; content looks up the fragment in a container. Assertions check only that
 * a key view exists or that the expected fragment class fills the container.
 * storedChoicesReadAsTheirValues runs getValue on a daemon worker thread under a timeout.
 */
package com.alvario.mobiliteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvario.mobiliteam.googlemaps.GoogleMapActivity;
import com.alvario.mobiliteam.printer.BTWrapperActivity;
import com.alvario.mobiliteam.printer.BluetoothFilePrinter;
import com.alvario.mobiliteam.utils.LockScreenWidget;
import com.cynolin.mobiliteam.core.parsers.DataWrapper;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskDb;
import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen opens from the intent its starter builds, on a member who has logged in and synced.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The logged-in member's database; tests change settings and add form rows through it.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        db = StandInServer.loggedIn();
    }

    /**
     * setClass replaces any component already on the intent, so callers pass only extras; idling
     * afterwards runs posted work so the views are in place.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * fragmenttype is always set; dataMap is added only when non-null, so screens that need none
     * get no such extra.
     */
    private static Intent hosted(FragmentType type, HashMap<String, Object> dataMap) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmenttype", type);
        if (dataMap != null)
            bundle.putSerializable("dataMap", dataMap);
        return new Intent().putExtras(bundle);
    }

    /**
     * Uses the platform FragmentManager, so only android.app.Fragment instances are found.
     */
    private static Fragment content(Activity host, int id) {
        return host.getFragmentManager().findFragmentById(id);
    }

    @Test
    public void firstRunScreensOpen() throws Exception {
        // The loading screen takes the profile's form schema JSON as ProfileJSON.
        Activity loading = open(LoadingActivity.class, new Intent().putExtra("ProfileJSON", db.getRecentProfile(true)
                .getFormSchema().toString()));
        assertNotNull(loading.findViewById(R.id.txtstatus));

        Activity profile = open(ProfileActivity.class, new Intent());
        // The profile screen builds its fields into dynamic_profile, so at least one child must
        // exist.
        assertTrue(((ViewGroup) profile.findViewById(R.id.dynamic_profile)).getChildCount() > 0);

        // With no lockcode stored, the lock screen shows the confirm-password field.
        Activity set = open(LockScreenWidget.class, new Intent());
        assertNotNull(set.findViewById(R.id.edittext_unlock_cnfpassword));
    }

    @Test
    public void mainScreenSettingsAndLockScreensOpen() throws Exception {
        // These flags and the stored lockcode let the main screen open past first run and put the
        // lock screen into enter mode.
        db.updateSettings("isVerified", "true");
        db.updateSettings("isProfileSubmitted", "true");
        db.updateSettings("lockcode", "827ccb0eea8a706c4c34a16891f84e7b");
        StandInServer.syncAll();

        Activity main = open(MainActivity.class, new Intent());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Five drawer rows; the main screen opens on the forms list and row 4 shows the security
        // settings.
        assertEquals(5, drawer.getAdapter().getCount());
        assertTrue(content((Activity) main, R.id.content_frame) instanceof FormsListActivity);
        shadowOf(drawer).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main, R.id.content_frame) instanceof SecuritySettingsActivity);

        Activity enter = open(LockScreenWidget.class, new Intent());
        assertNotNull(enter.findViewById(R.id.edittext_unlock_enterpassword));
        // Forgot switches the lock screen to the hint answer field.
        enter.findViewById(R.id.buttonClickForgot).performClick();
        assertNotNull(enter.findViewById(R.id.edittext_unlock_hintA));

        // The alert screen reads url, statuscode, message and body, and must offer its report
        // button.
        Activity alert = open(AlertDialogActivity.class, new Intent().putExtra("url", "https://app.fieldteam.example/api/v1/Task")
                .putExtra("statuscode", "500").putExtra("message", "Server error").putExtra("body", ""));
        assertNotNull(alert.findViewById(R.id.alertdialog_btnreport));
    }

    @Test
    public void theExternalHostShowsEachFragmentType() throws Exception {
        StandInServer.syncAll();
        List<TaskClass> tasks = new ArrayList<TaskClass>();
        // Parses each stored task back into a TaskClass with its status; the list is wrapped in a
        // DataWrapper with position 0 as the task detail reads it.
        for (TaskDb task : db.getAllTasks())
            tasks.add(new JsonParser_Tasks().getParsedDataNew(new JSONObject(task.getData()), task.getStatus()));
        HashMap<String, Object> taskDetail = new HashMap<String, Object>();
        taskDetail.put("position", 0);
        taskDetail.put("taskslist", new DataWrapper(tasks));
        assertTrue(content(open(ExternalFragmentHandler.class, hosted(FragmentType.TASK_DETAIL, taskDetail)),
                R.id.external_content) instanceof TaskDetailActivity);

        // the seed has one form type that is not a sub-form, which the form list opens at once
        assertTrue(content(open(ExternalFragmentHandler.class, hosted(FragmentType.ADD_FORM, null)),
                R.id.external_content) instanceof DynamicFormActivity);

        // FORM_DETAIL reads plain extras rather than a dataMap, with formid, isSubForm and
        // subformid passed as strings.
        Intent form = new Intent().putExtra("fragmenttype", (Serializable) FragmentType.FORM_DETAIL).putExtra("formid", "3")
                .putExtra("isSubForm", "false").putExtra("subformid", "");
        assertTrue(content(open(ExternalFragmentHandler.class, form), R.id.external_content) instanceof DynamicFormActivity);

        // A sent form row, which the read-only detail finds by its form type and row id.
        long row = db.addForm(new FormDb(3, 0, "Inspection", "{\"Site\":\"North yard\"}", "sent", "now", "[]"));
        HashMap<String, Object> readOnly = new HashMap<String, Object>();
        readOnly.put("formId", 3);
        readOnly.put("id", (int) row);
        assertTrue(content(open(ExternalFragmentHandler.class, hosted(FragmentType.FORM_DETAIL_READONLY, readOnly)),
                R.id.external_content) instanceof FormDetailFragment);

        HashMap<String, Object> object = new HashMap<String, Object>();
        // The instance id and showWithMap are passed as strings.
        object.put("objectInstanceId", "40");
        object.put("showWithMap", "false");
        assertTrue(content(open(ExternalFragmentHandler.class, hosted(FragmentType.OBJECT_DETAIL, object)),
                R.id.external_content) instanceof ObjectDetailFragment);
        assertTrue(content(open(ExternalFragmentHandler.class, hosted(FragmentType.OBJECT_TYPE, null)),
                R.id.external_content) instanceof ObjectsList);
    }

    @Test
    public void storedChoicesReadAsTheirValues() throws Exception {
        // Two JSONDATA blocks; the expected text keeps only their Value entries, joining several
        // with ", ".
        final String stored = "Kind: {\"JSONDATA\": [{\"Value\":\"Pump\"}]} Parts: {\"JSONDATA\":[{\"Value\":\"a/b\"},{\"Value\":\"c\"}]}";
        // A daemon worker keeps a hung getValue from holding the JVM open, and the ten-second get
        // fails the test instead of waiting forever.
        ExecutorService reader = Executors.newSingleThreadExecutor(work -> {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            return thread;
        });
        // TaskFormFragment is a FormDetailFragment and must read the stored text the same way.
        for (final FormDetailFragment form : new FormDetailFragment[] {new FormDetailFragment(), new TaskFormFragment()})
            assertEquals("Kind: Pump Parts: a/b, c", reader.submit(() -> form.getValue(stored)).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void printerMapAndRepeaterScreensOpen() throws Exception {
        StandInServer.syncAll();
        // forDeviceSetup opens the device list in setup mode.
        assertNotNull(open(BTWrapperActivity.class, new Intent().putExtra("forDeviceSetup", true)));
        long row = db.addForm(new FormDb(3, 0, "Inspection", "{\"Site\":\"North yard\"}", "sent", "now", "[]"));
        // The printer screen gets the stored form read back from the database.
        assertNotNull(open(BluetoothFilePrinter.class, new Intent().putExtra("formdb", db.getFormByID((int) row, 3))));

        assertNotNull(open(GoogleMapActivity.class, new Intent().putExtra("latitude", 59.91).putExtra("longitude", 10.75)));
        Bundle objects = new Bundle();
        // Object type 5 with an empty instance id.
        objects.putString("objectTypeId", "5");
        objects.putString("objectInstanceId", "");
        assertNotNull(open(ObjectTypeMapFragment.class, new Intent().putExtra("bundle_objectList", objects)));

        // The repeater is opened for an object of type 5 by its key "N-1".
        assertNotNull(open(RepeaterActivity.class, new Intent().putExtra("type", "object").putExtra("typeID", "5")
                .putExtra("keyID", "N-1")));
    }
}
