/*
 * Drives FormUploaderService through its AIDL interface against the StandInServer and checks the
 * database and the broadcasts the service sends. setUp logs in to get the database and registers
 * one receiver for every action the service uses, keeping all intents in arrival order. Each test
 * calls one service method and awaits the broadcast that marks the end of the work before reading
 * the database or the files the server wrote. The work runs on other threads, so reading sooner
 * would race the service.
 */
package com.cynolin.mobiliteam.lib_communication;

import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormUploaderServiceTest {

    private Application app;
    private DatabaseHandler db;
    /**
     * Every intent the receiver gets, in arrival order. received, last and statusTexts all read
     * it, and syncAll clears it so a check only sees the current call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        db = StandInServer.loggedIn();
        app = RuntimeEnvironment.getApplication();
        listen(FormUploaderService.ACTION_SERVICE_STATUS_FIRST, FormUploaderService.ACTION_SERVICE_STATUS,
                FormUploaderService.REFRESHALL, FormUploaderService.ACTION_UPDATE_TASKS,
                FormUploaderService.ACTION_UPDATE_FORMSCHEMA, FormUploaderService.ACTION_UPDATE_FORM_STATUS,
                "ACTION_UPDATE_OBJECTS_LIST", "BROADCAST_UPGRADE");
    }

    /**
     * A single receiver is registered on the application for all actions, so it catches broadcasts
     * from any service instance the test binds.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private boolean received(String action) {
        return last(action) != null;
    }

    /**
     * Scans the whole list and keeps the last match, so repeated broadcasts yield the newest one.
     * Returns null when nothing matched.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private IFormUploaderService bind() {
        FormUploaderService service = Robolectric.setupService(FormUploaderService.class);
        // onBind is called by hand with the service's own intent. asInterface on a local binder
        // gives back the service's implementation, so calls run in this process.
        return IFormUploaderService.Stub.asInterface(service.onBind(new Intent(app, FormUploaderService.class)));
    }

    @Test
    public void firstFetchStoresTheProfileAndTheMemberLists() throws Exception {
        bind().firstTimeFetchProcess();
        // the lists and the profile come on threads of their own
        await(() -> received(FormUploaderService.ACTION_SERVICE_STATUS_FIRST)
                && db.getRecentProfile(true).getDataInJson().has("FirstName"));

        // listExist gives the stored list's id, 12 for departments here, and 0 when no list of
        // that name was stored, as with conditions after the first fetch.
        assertEquals(12, db.listExist("departments"));
        assertEquals("[Service, Sales]", db.getListValues(12).toString());
        assertEquals(0, db.listExist("conditions"));
        Profile profile = db.getRecentProfile(true);
        assertEquals("Ann", profile.getDataInJson().getString("FirstName"));
        assertEquals("Name of your first pet?", db.getSettings("HintQuestion"));
    }

    /**
     * Collects the status extra of each ACTION_SERVICE_STATUS broadcast in order, so a test can
     * check both which steps ran and which came last.
     */
    private List<String> statusTexts() {
        List<String> texts = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (FormUploaderService.ACTION_SERVICE_STATUS.equals(intent.getAction()))
                texts.add(intent.getStringExtra("status"));
        return texts;
    }

    private void syncAll(IFormUploaderService service) throws Exception {
        // Clearing first makes sure the awaited REFRESHALL is the one this call sends and not one
        // left over from an earlier sync.
        broadcasts.clear();
        service.refreshAll();
        await(() -> received(FormUploaderService.REFRESHALL));
    }

    @Test
    public void syncAllStoresWhatTheServerHoldsAndFollowsItsChanges() throws Exception {
        IFormUploaderService service = bind();
        syncAll(service);

        assertEquals(2, db.getAllTasks().size());
        assertEquals("Repair", db.getTaskSchema(4).getTaskTypeName());
        assertEquals("Inspection", db.getFormSchema(3).getName());
        assertEquals("Part", db.getFormSchema(4).getName());
        // The conditions list id is looked up rather than written in, so the test does not depend
        // on the id the sync assigns.
        assertEquals("[Good, Broken]", db.getListValues(db.listExist("conditions")).toString());
        assertEquals("high", db.getItemAttributes("202").get("severity"));
        assertEquals("North yard", db.getObjectInstanceBy_KEY("5", "N-1").getTitle());
        assertEquals(2, db.getAllObjectInstance("5").size());
        assertTrue(received(FormUploaderService.ACTION_UPDATE_TASKS));
        assertTrue(received(FormUploaderService.ACTION_UPDATE_FORMSCHEMA));
        assertTrue(received("ACTION_UPDATE_OBJECTS_LIST"));
        List<String> texts = statusTexts();
        assertTrue(texts.toString(), texts.contains("Downloading Tasks") && texts.contains("Downloading Forms"));
        // The last status must be the Last Synced text, so it follows every download message.
        assertTrue(texts.get(texts.size() - 1).startsWith("Last Synced at"));

        // the server changes a task, deletes one, adds one, raises a form's version and drops another
        JSONArray tasks = new JSONArray(new String(Files.readAllBytes(StandInServer.data("tasks.json"))));
        tasks.getJSONObject(0).put("Title", "Fix pump now");
        tasks.getJSONObject(1).put("IsDeleted", true);
        // The new task is a copy of task 0 with ID 9, so it parses like a known task and only its
        // ID and title differ.
        tasks.put(new JSONObject(tasks.getJSONObject(0).toString()).put("ID", 9).put("Title", "New task"));
        StandInServer.replace("tasks.json", tasks.toString());
        JSONArray forms = new JSONArray(new String(Files.readAllBytes(StandInServer.data("forms.json"))));
        forms.getJSONObject(0).put("Version", 2).put("Name", "Inspection v2");
        // Dropping the second form removes form 4, which the next sync must delete from the
        // database.
        forms.remove(1);
        StandInServer.replace("forms.json", forms.toString());
        // and renames an object whose type stays as it was
        JSONArray objects = new JSONArray(new String(Files.readAllBytes(StandInServer.data("objectinstances.json"))));
        objects.getJSONObject(0).put("Title", "North gate");
        StandInServer.replace("objectinstances.json", objects.toString());
        syncAll(service);

        // getData returns the stored task as JSON text, so the title is read after parsing it.
        assertEquals("Fix pump now", new JSONObject(db.getTask(7).getData()).getString("Title"));
        assertNull(db.getTask(8));
        assertEquals("New task", new JSONObject(db.getTask(9).getData()).getString("Title"));
        assertEquals("Inspection v2", db.getFormSchema(3).getName());
        assertNull(db.getFormSchema(4));
        assertEquals("North gate", db.getObjectInstanceBy_KEY("5", "N-1").getTitle());
    }

    @Test
    public void submitFormsSendsSubFormAndFileFirstThenTheForm() throws Exception {
        Path photo = Files.createTempFile("site", ".txt");
        Files.write(photo, "a site report".getBytes());
        // addSubForm returns the stored sub-form's id. The form data refers to it as "i." plus
        // that id, and submitForms is expected to replace that reference with the server's id.
        String subForm = db.addSubForm("{\"PartName\":\"Seal\"}");
        String tool = db.addSubForm("{\"PartName\":\"Wrench\"}");
        JSONObject data = new JSONObject()
                .put("Site", "Østre yard")
                .put("Parts", new JSONObject().put("SUBFORMDATA", new JSONArray().put("i." + subForm)).put("formType", "4"))
                .put("Tools", new JSONObject().put("SUBFORMDATA", new JSONArray().put("i." + tool)).put("formType", "4"))
                .put("Photo", new JSONObject().put("FILEUPLOAD",
                        new JSONArray().put(new JSONObject().put("FileUrl", photo.toString()).put("Caption", ""))));
        // Task 7 is stored first so that sending its form can mark the task done.
        db.insertTasksList(new JsonParser_Tasks().getTaskObjects(
                new String(Files.readAllBytes(StandInServer.data("tasks.json")))));
        // The form is stored as type 3 for task 7 with status unsent, which is what submitForms
        // picks up.
        long row = db.addForm(new FormDb(3, 7, "Inspection", data.toString(), "unsent", "now", "[]"));

        bind().submitForms();
        await(() -> received(FormUploaderService.ACTION_UPDATE_FORM_STATUS));

        FormDb form = db.getFormByID((int) row, 3);
        assertEquals("sent", form.getStatus());
        assertEquals("done", db.getTask(7).getStatus());
        // The server assigns the form's id, and its received file is named after that id.
        String netId = db.getFormNetID("" + row);
        JSONObject received = new JSONObject(new String(Files.readAllBytes(
                StandInServer.data("received/form-" + netId + ".json"))));
        JSONObject sent = received.getJSONObject("Data");
        assertEquals("Østre yard", sent.getString("Site"));
        // each sub-form field carries its own sub-form only
        assertEquals(1, new JSONArray(sent.getString("Tools")).length());
        // Parts now holds the server's id for the Seal sub-form, and a received file under that id
        // holds its data, so the sub-form was uploaded before the main form.
        String subFormId = new JSONArray(sent.getString("Parts")).getString(0);
        assertEquals("Seal", new JSONObject(new String(Files.readAllBytes(StandInServer.data(
                "received/form-" + subFormId + ".json")))).getJSONObject("Data").getString("PartName"));
        // The photo entry is replaced by the id of the uploaded file. The server's copy under that
        // id and the temp file's name must hold the same text.
        int fileId = new JSONArray(sent.getString("Photo")).getInt(0);
        assertEquals("a site report", new String(Files.readAllBytes(StandInServer.data(
                "received/upload-" + fileId + "-" + photo.getFileName()))));
        assertEquals("7", received.getJSONObject("Query").getString("TaskId"));
    }

    @Test
    public void aFormTheServerRefusesStaysUnsent() throws Exception {
        // Form type 99 is one the server refuses. Both the stored form and the broadcast's
        // formstatus must stay unsent.
        long row = db.addForm(new FormDb(99, 0, "Unknown", "{\"Site\":\"x\"}", "unsent", "now", "[]"));

        bind().submitForms();
        await(() -> received(FormUploaderService.ACTION_UPDATE_FORM_STATUS));

        assertEquals("unsent", db.getFormByID((int) row, 99).getStatus());
        assertEquals("unsent", last(FormUploaderService.ACTION_UPDATE_FORM_STATUS).getStringExtra("formstatus"));
    }

    @Test
    public void submitProfilePutsTheNewestUnsentProfile() throws Exception {
        db.insertProfile(new Profile("{\"FirstName\":\"Anna\",\"MemberID\":\"21\",\"HintQuestion\":\"Town?\"}", "unsent"));

        bind().submitProfile();
        // getRecentProfile(false) returns null once no unsent profile is left, which marks the
        // upload as done.
        await(() -> db.getRecentProfile(false) == null);

        // The sent profile is checked on the server's member record: HintQuestion is set at the
        // top level, while FirstName lands in the first metadata field's Settings.en value.
        JSONObject member = new JSONArray(new String(Files.readAllBytes(StandInServer.data("members.json")))).getJSONObject(0);
        assertEquals("Town?", member.getString("HintQuestion"));
        assertEquals("Anna", member.getJSONObject("Metadata").getJSONArray("MetadataFields").getJSONObject(0)
                .getJSONObject("Settings").getJSONObject("en").getString("value"));
    }

    @Test
    public void aNewerVersionOnTheServerIsAnnounced() throws Exception {
        JSONArray versions = new JSONArray(new String(Files.readAllBytes(StandInServer.data("versions.json"))));
        // A copy of the first version entry with ID 2, Version 1.1 and Discontinued false. The
        // broadcast must name it and allow cancelling.
        versions.put(new JSONObject(versions.getJSONObject(0).toString()).put("ID", 2).put("Version", "1.1")
                .put("Name", "mobiliteam-1.1.apk").put("Discontinued", false));
        StandInServer.replace("versions.json", versions.toString());

        bind().upgrade();
        await(() -> received("BROADCAST_UPGRADE"));

        Intent upgrade = last("BROADCAST_UPGRADE");
        assertEquals("mobiliteam-1.1.apk", upgrade.getStringExtra("name"));
        assertTrue(upgrade.getBooleanExtra("CAN_CANCEL", false));
    }

    @Test
    public void anEmptyListAndARefusedRequestLeaveTheDatabaseAsItWas() throws Exception {
        // An empty task list stores nothing and sends no ACTION_UPDATE_TASKS, while the forms from
        // the same sync are still stored.
        StandInServer.replace("tasks.json", "[]");
        IFormUploaderService service = bind();
        syncAll(service);
        assertEquals(0, db.getAllTasks().size());
        assertFalse(received(FormUploaderService.ACTION_UPDATE_TASKS));
        assertEquals("Inspection", db.getFormSchema(3).getName());

        // the server answers 401 to a member it does not know
        StandInServer.replace("tasks.json", new String(Files.readAllBytes(StandInServer.SEED.resolve("tasks.json"))));
        db.updateSettings("MemberID", "99");
        syncAll(service);
        assertEquals(0, db.getAllTasks().size());
        assertEquals("Inspection", db.getFormSchema(3).getName());
    }
}
