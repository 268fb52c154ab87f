/*
 * Exercises the task list from the drawer end to end. Each test reaches it through tasks(), reads
 * rows through the list's adapter, and drives menu items, row buttons and the detail screen, then
 * checks the database and the files the StandInServer keeps. setUp prepares a member database and
 * a device location, and the distance column depends on that location. Server data is changed by
 * rewriting its JSON files and calling syncAll. The sync works off the main thread, so the tests
 * wait with await and idle before they read results.
 */
package com.alvario.mobiliteam;

import static com.alvario.mobiliteam.MainScreenTest.idle;
import static com.alvario.mobiliteam.MainScreenTest.open;
import static com.alvario.mobiliteam.MainScreenTest.shown;
import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvario.mobiliteam.googlemaps.GoogleMapActivity;
import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_hardware.LocationDistanceCalculatorService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The task jobs, from the drawer's Tasks, with the tasks and task types the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private Application app;
    private DatabaseHandler db;
    /**
     * Set on every call to tasks(), so menu clicks and started-activity checks always act on the
     * latest main activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        db = MainScreenTest.member();
        app = RuntimeEnvironment.getApplication();
        // the device is in Oslo
        MainScreenTest.deviceInOslo();
    }

    /**
     * Builds a freshly synced main screen and clicks drawer position 1, which opens the task list.
     * idle lets the fragment transaction run so the content frame holds the list fragment before
     * its list view is looked up. Each call builds a new activity, which is how later steps see a
     * list loaded from the current database.
     */
    private SwipeListView tasks() throws Exception {
        main = MainScreenTest.mainSynced();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(1);
        idle();
        return (SwipeListView) shown(main, R.id.content_frame).getView().findViewById(R.id.listview_main);
    }

    /**
     * No recycled view is passed, so the row reflects the item's current state rather than
     * anything on screen.
     */
    private static View row(SwipeListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Titles come from the adapter's items in adapter order, so they show the current sorting and
     * filtering, not what happens to be drawn.
     */
    private static List<String> titles(SwipeListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TaskClass) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Reads the stored JSON array, sets one key on the item at index and writes the array back.
     * The app only sees the change after the next sync.
     */
    private void changeServer(String file, String key, Object value, int index) throws Exception {
        JSONArray items = new JSONArray(new String(Files.readAllBytes(StandInServer.data(file))));
        items.getJSONObject(index).put(key, value);
        StandInServer.replace(file, items.toString());
    }

    @Test
    public void theListShowsEachTaskAndFollowsTheSync() throws Exception {
        SwipeListView list = tasks();
        assertEquals("[Fix pump, Check valve]", titles(list).toString());
        View row = row(list, 0);
        assertEquals("Pump P-4", text(row, R.id.textview_description1));
        assertEquals("Oslo", text(row, R.id.textview_description2));
        assertEquals("Feb 1th, 2026", text(row, R.id.textview_dueOn));
        // a row reused for a task with no due date shows none
        ((TaskClass) list.getAdapter().getItem(1)).setDueOn(null);
        // The row built for item 0 is passed as the recycled view, so the test shows the adapter
        // clears the due-date text instead of keeping the earlier task's date.
        assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.textview_dueOn));
        row = row(list, 0);
        assertEquals(app.getResources().getColor(R.color.colorbar_blue),
                ((ColorDrawable) row.findViewById(R.id.leftbar).getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.textview_distance).getVisibility());
        assertTrue(text(row, R.id.textview_distance).endsWith(" km"));

        // the server changes a task: the sync's broadcast refreshes the list, and the distances come
        changeServer("tasks.json", "Title", "Fix pump today", 0);
        // await polls until the adapter holds the new title, which happens only once the sync's
        // broadcast has made the list reload.
        StandInServer.syncAll();
        await(() -> titles(list).contains("Fix pump today"));
        Intent distances;
        // The sync starts several services. This loop drains the queue of started service intents
        // until it reaches the distance service's intent. The service is then created and handed
        // that intent by hand, because Robolectric does not run started services on its own.
        while (!(distances = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(LocationDistanceCalculatorService.class.getName()))
            ;
        Robolectric.buildService(LocationDistanceCalculatorService.class, distances).create().startCommand(0, 1);
        idle();
        // The second task's distance comes from the service just run, using the location set in
        // setUp. The text itself is the failure message.
        assertTrue(text(row(list, 1), R.id.textview_distance), text(row(list, 1), R.id.textview_distance).startsWith("30"));

        // a task the parser refuses is left out, and the list stays
        JSONArray served = new JSONArray(new String(Files.readAllBytes(StandInServer.data("tasks.json"))));
        // The new task's only field is an empty object. CoreTest shows the parser refusing a task
        // whose field lacks a value. The task still reaches the database, as the await shows, but
        // the rebuilt list keeps its two titles.
        served.put(new JSONObject().put("ID", 9).put("Title", "Broken").put("CreatedOn", "2026-01-03T08:00:00")
                .put("IsDeleted", false).put("Metadata", new JSONObject().put("Fields", new JSONArray().put(new JSONObject()))));
        StandInServer.replace("tasks.json", served.toString());
        StandInServer.syncAll();
        await(() -> db.getTask(9) != null);
        idle();
        assertEquals("[Fix pump today, Check valve]", titles(tasks()).toString());

        // a type that purges processed items hides its done tasks
        changeServer("tasktypes.json", "PluginSettings", new JSONObject("{\"showDistance\":true,\"purgeProcessedItem\":true}"), 0);
        StandInServer.syncAll();
        // Task 7's status is set straight in the database after the sync. The list built next
        // reads that status and leaves the done task out.
        db.updateTaskStatus(7, "done");
        assertEquals("[Check valve]", titles(tasks()).toString());
    }

    @Test
    public void sortingTogglesByDueDatePriorityAndDistance() throws Exception {
        SwipeListView list = tasks();
        List<String> byDate = new ArrayList<String>();
        // Each sort item is clicked twice. With two tasks, a toggle between the two directions
        // must swap which title comes first, which the inequality checks.
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.menu_item_by_Date);
            byDate.add(titles(list).get(0));
        }
        assertFalse(byDate.get(0).equals(byDate.get(1)));
        List<String> byPriority = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.menu_item_byPriority);
            byPriority.add(titles(list).get(0));
        }
        assertFalse(byPriority.get(0).equals(byPriority.get(1)));
        shadowOf(main).clickMenuItem(R.id.menu_item_byDistance);
        // Sorting by distance is only checked to keep both tasks.
        assertEquals(2, titles(list).size());
    }

    @Test
    public void chosenRowsAreHiddenFromTheList() throws Exception {
        SwipeListView list = tasks();
        // Dismissing the checked row removes it from the adapter only. The database still holds
        // both tasks afterwards, so hiding is a change to the view.
        list.setItemChecked(0, true);
        assertEquals(1, list.getCountSelected());
        list.dismissSelected();
        idle();
        assertEquals("[Check valve]", titles(list).toString());
        assertEquals(2, db.getAllTasks().size());
    }

    /**
     * Row actions open a chooser dialog, and clicking its first item starts the intent returned
     * here. Since it reads the latest dialog and the next started activity, each action must be
     * followed by this call before the next one.
     */
    private Intent chooseFirst() {
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowActionsMessageMailCallAndLocate() throws Exception {
        SwipeListView list = tasks();
        View row = row(list, 0);
        row.findViewById(R.id.example_row_b_action_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_msg).performClick();
        Intent sms = chooseFirst();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550199", sms.getData().toString());

        row.findViewById(R.id.example_row_b_action_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_email).performClick();
        // For mail, the started intent is a chooser, and the send intent itself travels inside it
        // as EXTRA_INTENT.
        Intent mail = chooseFirst().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("site@fieldteam.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row.findViewById(R.id.example_row_b_action_2).performClick();
        assertEquals("tel:5550199", chooseFirst().getData().toString());

        row.findViewById(R.id.example_row_b_action_3).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(59.91, map.getDoubleExtra("latitude", 0), 0.001);
        // Building GoogleMapActivity with the started intent checks that the map screen can start
        // with the extras the row put in.
        assertNotNull(open(map, GoogleMapActivity.class));

        // The count is taken first so that each of the two failed locate attempts, one with an
        // empty latitude and one with a null latitude, must add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        ((TaskClass) list.getAdapter().getItem(1)).setLatitude("");
        row(list, 1).findViewById(R.id.example_row_b_action_3).performClick();
        assertEquals("Unable to locate", ShadowToast.getTextOfLatestToast());
        ((TaskClass) list.getAdapter().getItem(1)).setLatitude(null);
        row(list, 1).findViewById(R.id.example_row_b_action_3).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    /**
     * Clicking a row's front view only records a started intent under Robolectric. The intent must
     * carry TASK_DETAIL, and it is then used to build ExternalFragmentHandler, whose instance is
     * returned.
     */
    private ExternalFragmentHandler detail(SwipeListView list, int position) {
        row(list, position).findViewWithTag("front").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentType.TASK_DETAIL, intent.getSerializableExtra("fragmenttype"));
        return open(intent, ExternalFragmentHandler.class);
    }

    @Test
    public void theDetailShowsTheTaskAndMovesThroughTheList() throws Exception {
        ExternalFragmentHandler host = detail(tasks(), 0);
        // shown returns the fragment in external_content, and its view is walked with
        // StartTest.texts, so only visible labels and values count.
        View detail = shown(host, R.id.external_content).getView();
        List<String> texts = new ArrayList<String>();
        StartTest.texts(detail, texts);
        assertTrue(texts.toString(), texts.contains("Pump :") && texts.contains("P-4") && texts.contains("5550199")
                && texts.contains("site@fieldteam.example") && texts.contains("Inspect") && texts.contains("Main St 1 Oslo NO, 0150"));
        assertEquals("Fix pump", host.getActionBar().getTitle());

        // next and previous move through the list's order, from the first task to the second and
        // back. idle runs the fragment swap before the action bar title is read.
        shadowOf(host).clickMenuItem(R.id.next);
        idle();
        assertEquals("Check valve", host.getActionBar().getTitle());
        shadowOf(host).clickMenuItem(R.id.previous);
        idle();
        assertEquals("Fix pump", host.getActionBar().getTitle());
    }

    @Test
    public void theTasksFormIsFilledSentAndThenShownReadOnly() throws Exception {
        ExternalFragmentHandler host = detail(tasks(), 0);
        // The form action depends on the host's bound uploader service, so the test waits for the
        // binding before clicking.
        await(() -> host.getFormUploderService() != null);
        View detail = shown(host, R.id.external_content).getView();
        detail.findViewById(R.id.button_formAction).performClick();
        idle();
        DynamicFormActivity form = (DynamicFormActivity) shown(host, R.id.external_content);
        EditText site = null;
        // The first EditText in focus order is taken as the site field, and its text is what gets
        // saved.
        for (View view : form.getView().getFocusables(View.FOCUS_DOWN))
            if (view instanceof EditText && site == null)
                site = (EditText) view;
        site.setText("North yard");
        // After save, task 7 must read done at once, while the form's sent status comes later from
        // the upload thread, hence the await that follows.
        shadowOf(host).clickMenuItem(R.id.save);
        idle();

        assertEquals("done", db.getTask(7).getStatus());
        await(() -> "sent".equals(db.getFormByTaskID(7).getStatus()));
        // The server stores each received form as a file starting with form-. The test scans them
        // for one carrying task 7 rather than relying on a file name.
        File[] received = StandInServer.data("received").toFile().listFiles((dir, name) -> name.startsWith("form-"));
        boolean found = false;
        for (File file : received)
            found |= new String(Files.readAllBytes(file.toPath())).contains("\"TaskId\":\"7\"");
        assertTrue(found);

        ExternalFragmentHandler again = detail(tasks(), 0);
        // Reopening the detail must place a fragment in frame_task_form, which holds the saved
        // form for that task.
        assertNotNull(again.getFragmentManager().findFragmentById(R.id.frame_task_form));
    }

    @Test
    public void aNewTaskShowsAToastInFrontAndRaisesANotificationInTheBackground() throws Exception {
        // The first sync serves only the first task, so the app is in front and shows a one-task
        // toast. The running-task list is then replaced with one whose top activity is in another
        // package, so the full list's new task, Check valve, raises a notification instead.
        JSONArray tasks = new JSONArray(new String(Files.readAllBytes(StandInServer.data("tasks.json"))));
        StandInServer.replace("tasks.json", new JSONArray().put(tasks.getJSONObject(0)).toString());
        StandInServer.syncAll();
        idle();
        assertEquals("1 task received", ShadowToast.getTextOfLatestToast());

        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        StandInServer.replace("tasks.json", tasks.toString());
        StandInServer.syncAll();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Check valve", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }
}
