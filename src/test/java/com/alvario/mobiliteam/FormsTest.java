/*
 * Drives the form screens end to end under Robolectric against StandInServer. setUp adds video,
 * voice memo and code reader fields to the first served form and appends a "Survey" form with one
 * rule, writes the schemas back, then starts a synced main screen so the app downloads them. Tests
 * reach a form in one of two ways: through the add-form menu and its list (addForm, form), or by
 * building ExternalFragmentHandler straight for form id 3 (inspection). Widgets are driven through
 * the FormCreator that creator reads by reflection. Screens started for a result are collected by
 * startedForResult and answered through result. Saves are then checked in the DatabaseHandler and
 * in the latest form file the server wrote under "received".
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

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvario.mobiliteam.utils.LockScreenWidget;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The form jobs, with the form types the stand-in serves: two forms to choose from, one with a field
 * of each kind, and a rule.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * Handler from MainScreenTest.member; the app writes to the same store, so saved forms and
     * their upload status are read from it.
     */
    private DatabaseHandler db;
    /**
     * Synced main screen; starting point for the add-form menu and the drawer.
     */
    private MainActivity main;

    /**
     * Builds one metadata field; the name also serves as its ID and English label. settings is
     * pasted verbatim after the "en" object, so a non-empty value has to start with a comma. Every
     * call here passes "".
     */
    private static JSONObject field(String name, String type, int sequence, String settings) throws Exception {
        return new JSONObject("{\"Name\":\"" + name + "\",\"ID\":\"" + name + "\",\"Type\":\"" + type + "\",\"Sequence\":\""
                + sequence + "\",\"Status\":\"Active\",\"Settings\":{\"en\":{\"label\":\"" + name + "\",\"value\":\"\"}" + settings + "}}");
    }

    @Before
    public void setUp() throws Exception {
        db = MainScreenTest.member();
        // Order matters: the schemas must be replaced before mainSynced, because only the sync
        // that the main screen starts downloads them.
        JSONArray forms = new JSONArray(new String(Files.readAllBytes(StandInServer.data("forms.json"))));
        forms.getJSONObject(0).getJSONObject("Metadata").getJSONArray("MetadataFields")
                .put(field("Clip", "video", 7, "")).put(field("Memo", "VoiceMemo", 8, "")).put(field("Code", "CodeReader", 9, ""));
        // Survey gets ID 5 and a single rule linking Remarks to Visited having the value "true";
        // rulesShowAndHideFieldsAsValuesChange checks its effect.
        forms.put(new JSONObject("{\"ID\":5,\"Name\":\"Survey\",\"Version\":1,\"TitleFormat\":\"\",\"DescriptionFormat\":\"\","
                + "\"DescriptionFormat2\":\"\",\"PluginSettings\":{\"isSubForm\":false,\"Help\":\"\",\"Hint\":\"Visit survey\"},"
                + "\"Rules\":[{\"Conditions\":[{\"Field\":\"Visited\",\"Value\":\"true\",\"Join\":\"0\"}],"
                + "\"Actions\":[{\"ControlName\":\"Remarks\",\"Action\":\"1\"}]}]}")
                .put("Metadata", new JSONObject().put("MetadataFields", new JSONArray()
                        .put(field("Visited", "CheckBox", 1, "")).put(field("Remarks", "TextArea", 2, "")))));
        StandInServer.replace("forms.json", forms.toString());
        main = MainScreenTest.mainSynced();
        // the screens the launcher started on the way (the lock screen) are behind us
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
    }

    /**
     * Opens the form list through the main screen's menu, first checking that the started intent
     * asks for the ADD_FORM fragment; the returned host may still be loading its list.
     */
    private ExternalFragmentHandler addForm() {
        shadowOf(main).clickMenuItem(R.id.add_form);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentType.ADD_FORM, intent.getSerializableExtra("fragmenttype"));
        return open(intent, ExternalFragmentHandler.class);
    }

    /** The form of that name, opened from the form list. */
    private ExternalFragmentHandler form(String name) throws Exception {
        ExternalFragmentHandler host = addForm();
        // The list is read only once the host has its uploader service.
        await(() -> host.getFormUploderService() != null);
        ListView list = (ListView) shown(host, R.id.external_content).getView().findViewById(R.id.add_forms_list);
        // Clicks every row whose schema has that name. If none matches, nothing is clicked, the
        // list stays shown, and a later creator call fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((FormSchemaDb) list.getAdapter().getItem(i)).getName()))
                shadowOf(list).performItemClick(i);
        idle();
        return host;
    }

    /**
     * Reads the private formCreator of the DynamicFormActivity shown in external_content. If
     * another fragment is shown there, Field.get throws IllegalArgumentException.
     */
    static FormCreator creator(Activity host) throws Exception {
        Field field = DynamicFormActivity.class.getDeclaredField("formCreator");
        field.setAccessible(true);
        return (FormCreator) field.get(shown(host, R.id.external_content));
    }

    /**
     * Every EditText among the widget's focusable views gets the same text, so a widget with
     * several boxes is filled in each.
     */
    static void type(FormWidget widget, String text) {
        for (View view : widget.getView().getFocusables(View.FOCUS_DOWN))
            if (view instanceof EditText)
                ((EditText) view).setText(text);
    }

    /** The value with JSON's escaped slashes as plain ones. */
    static String value(FormWidget widget) {
        // Example: a stored "\/files\/a.jpg" is compared as "/files/a.jpg".
        return widget.getValue().replace("\\/", "/");
    }

    static void choose(FormWidget widget, String value) {
        // Setting the value can post delayed work; advancing the main looper 100 ms lets that work
        // run before the test reads or saves.
        widget.setValue(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static JSONObject lastReceivedForm() throws Exception {
        File last = null;
        // Takes the "form-" file whose name sorts last by String.compareTo, which is the newest
        // only while names sort in write order. With no such file, last stays null and the read
        // throws NullPointerException.
        for (File file : StandInServer.data("received").toFile().listFiles((dir, name) -> name.startsWith("form-")))
            if (last == null || file.getName().compareTo(last.getName()) > 0)
                last = file;
        return new JSONObject(new String(Files.readAllBytes(last.toPath())));
    }

    @Test
    public void theFormListShowsTheFormsThatAreNoSubFormsAndFindsAndOpensOne() throws Exception {
        ExternalFragmentHandler host = addForm();
        View list = shown(host, R.id.external_content).getView();
        ListView forms = (ListView) list.findViewById(R.id.add_forms_list);
        // Only forms that are not sub forms are listed; with Survey added that makes two rows.
        assertEquals(2, forms.getAdapter().getCount());

        EditText search = (EditText) shadowOf(host).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // A partial lower-case query leaves a single row.
        search.setText("surv");
        assertEquals(1, forms.getAdapter().getCount());
        // The filter is cleared before clicking, so index 0 refers to the full list.
        search.setText("");
        shadowOf(forms).performItemClick(0);
        idle();
        assertTrue(shown(host, R.id.external_content) instanceof DynamicFormActivity);
    }

    @Test
    public void anInvalidFormIsRefusedAndAValidOneIsSavedAndSentWithListCodes() throws Exception {
        ExternalFragmentHandler host = form("Inspection");
        FormCreator form = creator(host);
        // Saving with Site still empty stores nothing and puts an error on Site's first text box.
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        assertEquals(0, db.getAllForms("all").size());
        assertNotNull(((EditText) form.getWidget("Site").getView().getFocusables(View.FOCUS_DOWN).get(0)).getError());

        type(form.getWidget("Site"), "North yard");
        choose(form.getWidget("Condition"), "Broken");
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        assertEquals(1, db.getAllForms("all").size());
        // Upload runs asynchronously after the save, so the test waits for the stored status to
        // become "sent" before reading the received file.
        await(() -> "sent".equals(db.getAllForms("all").get(0).getStatus()));
        JSONObject sent = lastReceivedForm().getJSONObject("Data");
        assertEquals("North yard", sent.getString("Site"));
        assertEquals("BAD", new JSONObject(sent.getString("Condition")).getString("Key"));
    }

    @Test
    public void helpShowsTheFormsHelpAndASecondFormForATaskIsRefused() throws Exception {
        ExternalFragmentHandler host = form("Inspection");
        shadowOf(host).clickMenuItem(R.id.menu_item_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog shows the form's Help text from its schema.
        assertEquals("Inspect the site and note its condition.", shadowOf(help).getMessage().toString());

        // the first task's form, saved once, is not taken a second time
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Row 1 of the drawer is Tasks, following the order checked in MainScreenTest.
        shadowOf(drawer).performItemClick(1);
        idle();
        ListView tasks = (ListView) shown(main, R.id.content_frame).getView().findViewById(R.id.listview_main);
        // The first task row's view tagged "front" opens that task's detail screen.
        tasks.getAdapter().getView(0, null, tasks).findViewWithTag("front").performClick();
        ExternalFragmentHandler detail = open(shadowOf(main).getNextStartedActivity(), ExternalFragmentHandler.class);
        await(() -> detail.getFormUploderService() != null);
        // button_formAction opens the task's form in the detail host.
        shown(detail, R.id.external_content).getView().findViewById(R.id.button_formAction).performClick();
        idle();
        type(creator(detail).getWidget("Site"), "North yard");
        shadowOf(detail).clickMenuItem(R.id.save);
        idle();
        assertEquals(1, db.getAllForms("all").size());
        // A second save of the same task's form is refused with a dialog, and the count stays at
        // one.
        shadowOf(detail).clickMenuItem(R.id.save);
        idle();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_message);
        assertEquals("Already Submitted.", message.getText().toString());
        assertEquals(1, db.getAllForms("all").size());
    }

    @Test
    public void rulesShowAndHideFieldsAsValuesChange() throws Exception {
        ExternalFragmentHandler host = form("Survey");
        FormCreator form = creator(host);
        // Remarks starts hidden. Setting Visited to "true" shows it at once, with no looper step,
        // and "false" hides it again.
        assertTrue(form.getWidget("Remarks").isHidden());
        form.getWidget("Visited").setValue("true");
        assertFalse(form.getWidget("Remarks").isHidden());
        assertEquals(View.VISIBLE, form.getWidget("Remarks").getView().getVisibility());
        form.getWidget("Visited").setValue("false");
        assertTrue(form.getWidget("Remarks").isHidden());
    }

    /** The inspection form, hosted by a controller that can pause for the screens it starts. */
    private ActivityController<ExternalFragmentHandler> inspection() throws Exception {
        // Builds the host directly for form 3 in FORM_DETAIL, with empty sub form extras, and
        // keeps the controller so result can pause and resume it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalFragmentHandler.class)
                .putExtra("fragmenttype", (java.io.Serializable) FragmentType.FORM_DETAIL).putExtra("formid", "3")
                .putExtra("isSubForm", "").putExtra("subformid", "");
        ActivityController<ExternalFragmentHandler> host = Robolectric.buildActivity(ExternalFragmentHandler.class, intent).setup();
        await(() -> host.get().getFormUploderService() != null);
        return host;
    }

    /** The screen the form started for a result returns it, as the device would. */
    private static void result(ActivityController<ExternalFragmentHandler> host, Intent started, int code, Intent data) {
        // The caller is paused while the result is delivered and resumed afterwards, as on a
        // device; idle then runs whatever onResume posted.
        host.pause();
        shadowOf(host.get()).receiveResult(started, code, data);
        host.resume();
        idle();
    }

    /** The screen the form started last for a result. */
    private static Intent startedForResult(Activity host) {
        // Idles first so screens started from posted work are queued. It then drains every intent
        // started for a result, skips plain starts (negative request code) and LockScreenWidget,
        // and returns the last one, or null if none.
        idle();
        Intent last = null;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(host).getNextStartedActivityForResult()) != null; )
            if (started.requestCode >= 0 && (started.intent.getComponent() == null
                    || !started.intent.getComponent().getClassName().equals(LockScreenWidget.class.getName())))
                last = started.intent;
        return last;
    }

    /** The device's media store: a picked document's path, and a scanned file's content address. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; set before registering.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void attachmentsAreTakenPickedRecordedRemovedAndUploadedWithTheForm() throws Exception {
        ActivityController<ExternalFragmentHandler> controller = inspection();
        ExternalFragmentHandler host = controller.get();
        FormCreator form = creator(host);
        type(form.getWidget("Site"), "North yard");

        View photo = form.getWidget("Photo").getView();
        photo.findViewById(R.id.imagecontrol_lblcamera).performClick();
        Intent camera = startedForResult(host);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT uri. No camera runs here, so the test writes bytes
        // there itself before returning RESULT_OK.
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(taken.toPath(), "a photo".getBytes());
        result(controller, camera, Activity.RESULT_OK, new Intent());
        assertTrue(value(form.getWidget("Photo")).contains(taken.getPath()));

        File document = File.createTempFile("report", ".pdf");
        Files.write(document.toPath(), "a report".getBytes());
        PickedFiles.path = document.getPath();
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        Robolectric.setupContentProvider(PickedFiles.class, MediaStore.AUTHORITY);
        photo.findViewById(R.id.imagecontrol_lblfileselect).performClick();
        Intent picker = startedForResult(host);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked uri resolves through PickedFiles.query to the temp document's path, which
        // then appears in the Photo value.
        result(controller, picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertTrue(value(form.getWidget("Photo")).contains(document.getPath()));

        // the photo is removed again from the field's gallery
        android.widget.Gallery gallery = (android.widget.Gallery) photo.findViewById(R.id.image_control_listview);
        // Clicking the first gallery item and confirming removes the photo. Pause and resume let
        // the widget refresh its value before the check.
        shadowOf(gallery).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause().resume();
        idle();
        assertFalse(value(form.getWidget("Photo")).contains(taken.getPath()));

        // the device has a camera app that records video
        ComponentName recorder = new ComponentName("com.example.camera", "com.example.camera.Record");
        // Registers an activity with a DEFAULT-category VIDEO_CAPTURE filter, so the video control
        // finds an app to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter records = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(recorder, records);
        form.getWidget("Clip").getView().findViewById(R.id.videocontrol_lblcamera).performClick();
        Intent video = startedForResult(host);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        result(controller, video, Activity.RESULT_OK, new Intent());
        assertTrue(form.getWidget("Clip").getValue().contains(".mp4"));

        // the device plays the recorder's beeps
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ToggleButton record = (ToggleButton) form.getWidget("Memo").getView().findViewById(R.id.toggleRecord);
        record.performClick();
        idle();
        // Three seconds of recording pass between the two toggles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.performClick();
        idle();
        controller.pause().resume();
        idle();
        // The value itself is the failure message, so a missing "Mobiliteam" shows what was
        // stored.
        assertTrue(form.getWidget("Memo").getValue(), form.getWidget("Memo").getValue().contains("Mobiliteam"));

        // the camera and the microphone of the device write their files
        for (String control : new String[] {"Clip", "Memo"}) {
            // Writes content at each FileUrl so the upload has real files to send.
            String path = new JSONObject(form.getWidget(control).getValue()).getJSONArray("FILEUPLOAD").getJSONObject(0)
                    .getString("FileUrl");
            Files.write(new File(path).toPath(), control.getBytes());
        }
        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        await(() -> db.getAllForms("all").size() == 1 && "sent".equals(db.getAllForms("all").get(0).getStatus()));
        JSONObject sent = lastReceivedForm().getJSONObject("Data");
        // Photo is sent as an array of uploaded file ids. After the photo was removed, the first
        // id belongs to the document, whose upload file is named "upload-<id>-<name>".
        int fileId = new JSONArray(sent.getString("Photo")).getInt(0);
        assertEquals("a report", new String(Files.readAllBytes(StandInServer.data("received/upload-" + fileId + "-"
                + document.getName()))));
        for (String control : new String[] {"Clip", "Memo"})
            assertEquals(1, new JSONArray(sent.getString(control)).length());
    }

    @Test
    public void aScannedCodeIsPutInTheField() throws Exception {
        ActivityController<ExternalFragmentHandler> controller = inspection();
        FormCreator form = creator(controller.get());
        ViewGroup reader = (ViewGroup) form.getWidget("Code").getView();
        // Clicks every touchable view of the Code widget except its text box, one of which starts
        // the scanner.
        for (View view : reader.getTouchables())
            if (!(view instanceof EditText))
                view.performClick();
        Intent scan = startedForResult(controller.get());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Runs CaptureActivity with the started intent, types the code into its first focusable
        // view and clicks every Button. Its result code and intent are then handed back through
        // result.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) scanner.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN).get(0)).setText("PUMP-0042");
        for (View view : scanner.getWindow().getDecorView().getTouchables())
            if (view instanceof android.widget.Button)
                view.performClick();
        result(controller, scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("PUMP-0042", form.getWidget("Code").getValue());
    }

    private static ExternalFragmentHandler subForm(ActivityController<ExternalFragmentHandler> parent, Intent started,
            String part) throws Exception {
        // The started intent must ask for FORM_DETAIL; it is then set up as its own host, filled,
        // saved, and its result returned to the parent.
        assertEquals(FragmentType.FORM_DETAIL, started.getSerializableExtra("fragmenttype"));
        ActivityController<ExternalFragmentHandler> sub = Robolectric.buildActivity(ExternalFragmentHandler.class, started).setup();
        idle();
        type(creator(sub.get()).getWidget("PartName"), part);
        shadowOf(sub.get()).clickMenuItem(R.id.save);
        idle();
        result(parent, started, shadowOf(sub.get()).getResultCode(), shadowOf(sub.get()).getResultIntent());
        return sub.get();
    }

    @Test
    public void subFormsAreAddedEditedDeletedAndSentBeforeTheirForm() throws Exception {
        ActivityController<ExternalFragmentHandler> controller = inspection();
        ExternalFragmentHandler host = controller.get();
        FormCreator form = creator(host);
        type(form.getWidget("Site"), "North yard");
        FormWidget parts = form.getWidget("Parts");

        for (String part : new String[] {"Seal", "Valve"}) {
            // Each pass adds one row through the widget's add button and fills PartName.
            clickAddSubForm(parts);
            subForm(controller, startedForResult(host), part);
        }
        // Each SUBFORMDATA entry is a string with the sub form id after its first dot, e.g.
        // "i.<id>", so split("\\.")[1] gives the id used with db.getSubForm.
        JSONArray rows = new JSONArray(new JSONObject(parts.getValue()).getJSONArray("SUBFORMDATA").toString());
        assertEquals(2, rows.length());
        assertEquals("Seal", new JSONObject(db.getSubForm(rows.getString(0).split("\\.")[1])).getString("PartName"));

        // the first row opens again and is changed, the second is deleted
        java.util.ArrayList<View> titles = new java.util.ArrayList<View>();
        // The touchable TextViews are the row titles; clicking the first reopens the first row.
        for (View view : parts.getView().getTouchables())
            if (view instanceof TextView)
                titles.add(view);
        List<String> shown = new java.util.ArrayList<String>();
        StartTest.texts(parts.getView(), shown);
        assertTrue(shown.toString(), shown.contains("Seal") && shown.contains("Valve"));
        titles.get(0).performClick();
        subForm(controller, startedForResult(host), "Gasket");
        // The edited row keeps its id, so the same id now holds "Gasket".
        assertEquals("Gasket", new JSONObject(db.getSubForm(rows.getString(0).split("\\.")[1])).getString("PartName"));
        java.util.ArrayList<View> deletes = new java.util.ArrayList<View>();
        for (View view : parts.getView().getTouchables())
            if (view instanceof android.widget.ImageView && view != titles.get(0))
                deletes.add(view);
        // The last delete icon removes the second row, leaving one entry.
        deletes.get(deletes.size() - 1).performClick();
        idle();
        assertEquals(1, new JSONObject(parts.getValue()).getJSONArray("SUBFORMDATA").length());

        shadowOf(host).clickMenuItem(R.id.save);
        idle();
        await(() -> db.getAllForms("all").size() == 1 && "sent".equals(db.getAllForms("all").get(0).getStatus()));
        JSONObject sent = lastReceivedForm().getJSONObject("Data");
        // Parts is sent as the ids the server gave the sub forms, so each sub form was sent first.
        // Its own file is form-<id>.json with FormTypeID "4".
        String partId = new JSONArray(sent.getString("Parts")).getString(0);
        JSONObject part = new JSONObject(new String(Files.readAllBytes(StandInServer.data("received/form-" + partId + ".json"))));
        assertEquals("Gasket", part.getJSONObject("Data").getString("PartName"));
        assertEquals("4", part.getJSONObject("Query").getString("FormTypeID"));
    }

    /**
     * Clicks the first touchable ImageView, taken as the add button; does nothing if the widget
     * has none.
     */
    private static void clickAddSubForm(FormWidget parts) {
        for (View view : parts.getView().getTouchables())
            if (view instanceof android.widget.ImageView) {
                view.performClick();
                return;
            }
    }
}
