/*
 * Robolectric tests that round-trip each kind of record through DatabaseHandler: tasks, form
 * schemas and forms, lists with items and attributes, object types and instances, settings and
 * profiles. Where the handler encrypts a column, stored reads the raw text through SQLiteDatabase,
 * and the test checks that a known word is absent there while the getters return it intact. The
 * tests also pin how duplicate task IDs, deleted list items and profile status are handled.
 */
package com.cynolin.mobiliteam.lib_persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynolin.mobiliteam.core.domain.DataList;
import com.cynolin.mobiliteam.core.domain.ObjectTypeClass;
import com.cynolin.mobiliteam.core.parsers.JsonParserDataList;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.parsers.ObjectDetailParser;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ListItemDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskDb;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * A new handler is created for each test in setUp, on the Robolectric application.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** The raw text of one column, as it lies in the database file. */
    private String stored(String table, String column) {
        // Only the first row is read, so every check calls this while the table holds just the row
        // written before it.
        SQLiteDatabase raw = db.getReadableDatabase();
        Cursor cursor = raw.query(table, new String[] {column}, null, null, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * One task with ID 7 and empty metadata arrays. The same text is parsed twice below to test
     * duplicate handling.
     */
    private static final String TASKS = "[{\"ID\":7,\"Title\":\"Fix pump\",\"CreatedOn\":\"2026-01-02T03:04:05\","
            + "\"IsDeleted\":false,\"Metadata\":{\"Addresses\":[],\"ContactDetails\":[],\"Fields\":[],\"Actions\":[]}}]";

    @Test
    public void tasksAreStoredEncryptedAndReadBack() throws Exception {
        List<JSONObject> tasks = new JsonParser_Tasks().getTaskObjects(TASKS);
        // A second insert of the same task ID 7 yields an empty result, so insertTasksList skips
        // tasks that are already stored.
        assertEquals(1, db.insertTasksList(tasks).size());
        assertEquals(0, db.insertTasksList(new JsonParser_Tasks().getTaskObjects(TASKS)).size());

        TaskDb task = db.getTask(7);
        // A newly inserted task starts with the status "not done".
        assertEquals("not done", task.getStatus());
        assertEquals("Fix pump", new JSONObject(task.getData()).getString("Title"));
        // The raw data column lacks the title that getData returns, so the column is stored
        // encrypted and decrypted on read.
        assertFalse(stored(DatabaseHandler.TABLE_TASKS, "data").contains("Fix pump"));

        db.updateTaskStatus(7, "done");
        assertEquals("done", db.getAllTasks().get(0).getStatus());

        // deleteEntry takes the record object and the table name, and it empties the table of this
        // single task.
        db.deleteEntry(task, DatabaseHandler.TABLE_TASKS);
        assertEquals(0, db.getAllTasks().size());
    }

    @Test
    public void formsAndSchemasAreStoredEncryptedAndReadBack() throws Exception {
        // Schema id 3 with version 2, which checkFormSchemaVersion(3) then returns. Its name,
        // data, details and help text come back unchanged.
        db.addFormSchema(new FormSchemaDb(3, 2, "Inspection", "{\"Site\":{\"type\":\"string\"}}",
                "{\"TitleFormat\":\"[Site]\"}", "Fill in the site", "Site name", false));
        FormSchemaDb schema = db.getFormSchema(3);
        assertEquals("Inspection", schema.getName());
        assertEquals("{\"Site\":{\"type\":\"string\"}}", schema.getData());
        assertEquals("{\"TitleFormat\":\"[Site]\"}", schema.getDetails());
        assertEquals("Fill in the site", schema.getHelp());
        assertEquals(2, db.checkFormSchemaVersion(3));
        // The raw column lacks the field name Site, so the schema data is stored encrypted.
        assertFalse(stored(DatabaseHandler.TABLE_FORMSCHEMAS, "data").contains("Site"));

        // addForm returns the new row id, which getFormByID takes together with schema id 3.
        long row = db.addForm(new FormDb(3, 7, "Inspection", "{\"Site\":\"North\"}", "unsent",
                "1-Jan-26, 9:00 AM", "[\"Hidden\"]"));
        assertTrue(row > 0);
        FormDb form = db.getFormByID((int) row, 3);
        assertEquals("{\"Site\":\"North\"}", form.getData());
        // The hidden controls string is read back as a JSON array whose first entry is Hidden.
        assertEquals("Hidden", form.getHiddenControls().getString(0));
        // The stored timestamp keeps its time of day.
        assertNotEquals(-1, form.getTimestamp().indexOf("9:00"));
        assertFalse(stored(DatabaseHandler.TABLE_FORMS, "data").contains("North"));
        // getAllForms filters by status, and only this one form is "unsent" so far.
        assertEquals(1, db.getAllForms("unsent").size());
        assertTrue(db.isAlreadySubmitted(7, 3));
        // getFormData takes the row id and 7 as strings and returns the decrypted data.
        assertEquals("{\"Site\":\"North\"}", db.getFormData("" + row, "7"));

        // A second, sent form means the most-recent lookup has two rows to choose from. Only a
        // non-null result is checked.
        db.addForm(new FormDb(3, 8, "Inspection", "{\"Site\":\"South\"}", "sent", "2-Jan-26, 9:00 AM", "[]"));
        assertNotNull(db.getMostRecentFormTimestamp());
    }

    @Test
    public void listsAreStoredWithItemsAndAttributes() throws Exception {
        // List 12, named Colours, marked as having codes.
        List<DataList> lists = new JsonParserDataList().parseList(
                "[{\"ID\":\"12\",\"Name\":\"Colours\",\"UpdatedOn\":\"2026-01-01T00:00:00\",\"HasCode\":true,\"Version\":1,\"IsDeleted\":false}]");
        DataList colours = lists.get(0);
        colours.setDataItem(new JsonParserDataList().parseListItem(
                "[{\"Code\":\"R\",\"Value\":\"Red\",\"ID\":\"101\",\"IsDeleted\":false,\"Attributes\":[{\"Key\":\"warm\",\"Value\":\"yes\"}]},"
                + "{\"Code\":\"B\",\"Value\":\"Blue\",\"ID\":\"102\",\"IsDeleted\":false,\"Attributes\":[{\"Key\":\"warm\",\"Value\":\"no\"}]}]"));
        // prepareListUpdate stores the list together with its items and their attributes in one
        // call.
        db.prepareListUpdate(new ListItemDb(colours));

        // The name is looked up in lower case and resolves to 12. The meta table text also
        // contains "colours".
        int listId = db.listExist("colours");
        assertEquals(12, listId);
        assertFalse(db.getMostUpdatedListTimeStamp().isEmpty());
        assertTrue(db.anyQuery("SELECT * FROM " + DatabaseHandler.TABLE_META_LIST).contains("colours"));
        assertEquals(2, db.getListValues(listId).size());
        // Filtering by the attribute warm=yes leaves only Red, whose item 101 has that pair.
        assertEquals("[Red]", db.getListValues(listId, "warm", "yes").toString());
        assertEquals("yes", db.getItemAttributes("101").get("warm"));
        assertEquals("B", db.getCodeForValue(listId, "Blue"));

        // This update names only item 101, marked deleted. Item 102 is absent from it but
        // survives, so an update removes the deleted items and keeps the ones it does not mention.
        colours.setDataItem(new JsonParserDataList().parseListItem(
                "[{\"Code\":\"R\",\"Value\":\"Red\",\"ID\":\"101\",\"IsDeleted\":true,\"Attributes\":[]}]"));
        db.prepareListUpdate(new ListItemDb(colours));
        assertEquals("[Blue]", db.getListValues(listId).toString());
    }

    @Test
    public void objectTypesAndInstancesAreStoredAndReadBack() throws Exception {
        // Type 5, whose PluginSettings carry formTypeId 3 and canEdit true. The getters below
        // split these into their own fields.
        ObjectTypeClass type = new ObjectTypeClass("{\"ID\":5,\"Name\":\"Site\",\"TitleFormat\":\"[Title]\","
                + "\"DescriptionFormat1\":\"\",\"DescriptionFormat2\":\"\",\"Metadata\":{},\"Version\":1,\"IsDeleted\":false,"
                + "\"PluginSettings\":{\"formTypeId\":3,\"canEdit\":true}}");
        db.addObject(new ObjectTypeDB(type.getID(), type.getName(), type.getDetail(), type.getTitleFormat(),
                type.getDescriptionFormat1(), type.getDescriptionFormat2(), type.getVersion(), type.isDeleted(),
                type.getPluginsettings(), type.isCanEdit(), type.getFormTypeId()));
        // Object type ids are passed as strings to these lookups.
        assertTrue(db.existObjectType("5"));
        assertEquals("5", db.getObjectTypeIDByName("Site"));
        ObjectTypeDB storedType = db.getObjectType("5");
        assertEquals(3, storedType.getFormTypeId());
        assertTrue(storedType.isCanEdit());

        // Two instances of type 5: ID 40 has a Size field and ID 41 has no Fields array.
        List<com.cynolin.mobiliteam.core.domain.ObjectDetailClass> instances = new ObjectDetailParser(
                "[{\"ID\":40,\"canEdit\":true,\"ObjectType_ID\":5,\"Key\":\"N-1\",\"Title\":\"North yard\",\"Account_ID\":1,"
                + "\"Assignor_ID\":2,\"Description1\":\"Gate 4\",\"Description2\":\"\",\"CreatedOn\":\"2026-01-01T00:00:00\",\"IsDeleted\":false,"
                + "\"Metadata\":{\"Fields\":[{\"Name\":\"Size\",\"Value\":\"Large\"}],\"Addresses\":[],\"ContactDetails\":[]}},"
                + "{\"ID\":41,\"canEdit\":true,\"ObjectType_ID\":5,\"Key\":\"S-1\",\"Title\":\"South yard\",\"Account_ID\":1,"
                + "\"Assignor_ID\":2,\"Description1\":\"\",\"Description2\":\"\",\"CreatedOn\":\"2026-01-01T00:00:00\",\"IsDeleted\":false,"
                + "\"Metadata\":{\"Addresses\":[],\"ContactDetails\":[]}}]")
                .getObjectClass();
        db.insertAllObjectInstances(instances, "5");
        List<ObjectDetailDb> read = db.getAllObjectInstance("5");
        // Both instances are stored under type "5". The first one read is North yard, the one
        // inserted first and with the lower ID.
        assertEquals(2, read.size());
        // an object without fields has none to give
        assertEquals("", db.getObjectInstanceBy_KEY("5", "S-1").getField("Size"));
        assertEquals("North yard", read.get(0).getTitle());
        assertEquals("Large", read.get(0).getField("Size"));
        assertEquals("North yard", db.getObjectInstanceBy_KEY("5", "N-1").getTitle());
    }

    @Test
    public void settingsAndProfilesAreKept() throws Exception {
        // insertSettings creates the row and updateSettings replaces its value under the same key.
        db.insertSettings("passcode", "12345");
        assertEquals("12345", db.getSettings("passcode"));
        db.updateSettings("passcode", "54321");
        assertEquals("54321", db.getSettings("passcode"));

        // One profile is stored as sent and a later one as unsent.
        db.insertProfile(new Profile("{\"FirstName\":\"Ann\"}", "sent"));
        db.insertProfile(new Profile("{\"FirstName\":\"Anna\"}", "unsent"));
        // Passing true returns the sent profile and false the unsent one.
        assertEquals("Ann", db.getRecentProfile(true).getDataInJson().getString("FirstName"));
        assertEquals("Anna", db.getRecentProfile(false).getDataInJson().getString("FirstName"));
    }
}
