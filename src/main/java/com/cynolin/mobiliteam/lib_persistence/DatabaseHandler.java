/*
 * Keeps the app's local SQLite store for tasks, task and form schemas, filled forms, sub-forms,
 * the user profile, key/value settings, lookup lists with per-item attributes, and object types
 * with their instances. The class extends SQLiteOpenHelper: onCreate builds every table with
 * CREATE TABLE IF NOT EXISTS, and onUpgrade reruns it and then adds the columns that later schema
 * versions introduced. Nearly every public method opens the helper's database, runs one query or
 * write, and closes it again, so composite methods such as insertTasksList, updateTask and
 * prepareListUpdate reopen the database for each step. Task data, form schema data and details,
 * and form data pass through the Encryptor on the way in and out; other columns are stored as
 * given. Many failures are caught and only logged when AppConf.DEBUG is set, so callers get null,
 * empty or default values instead of exceptions.
 */
package com.cynolin.mobiliteam.lib_persistence;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cynolin.mobiliteam.core.domain.ObjectDetailClass;
import com.cynolin.mobiliteam.core.exception.DateConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.DateFormatter;
import com.cynolin.mobiliteam.core.util.Encryptor;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Items;
import com.cynolin.mobiliteam.lib_persistence.utils.ListItemDb;
import com.cynolin.mobiliteam.lib_persistence.utils.MetaListDb;
import com.cynolin.mobiliteam.lib_persistence.utils.MetaObjectType;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskDb;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskSchemaDb;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper hands out one cached database handle from both getReadableDatabase and
 * getWritableDatabase, so a close() in any method closes the handle for every caller of the same
 * instance; methods here therefore fetch a fresh handle each time instead of keeping one.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Shared by every method that stores or reads an encrypted column: writes go through
     * getEncryptedData and reads through getDecryptedData, so a column written one way has to be
     * read back the other way, and columns written raw must not be decrypted.
     */
    private final Encryptor enc = new Encryptor();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 5;
    // Database Name
    public static final String DATABASE_NAME = "db_mobiliteam";

    // Table name
    public static final String TABLE_TASKS = "table_tasks";
    /**
     * Holds task type definitions keyed by taskTypeId, one row per type as kept by addTaskSchema
     * and updateTaskSchema.
     */
    private static final String TABLE_TASKSCHEMAS = "table_taskschemas";
    public static final String TABLE_FORMSCHEMAS = "table_formschemas";
    /**
     * Holds filled form instances; each row has its own autoincrement id, which several methods
     * below (updateForm, updateFormStatus, getForm, getFormData, the netID methods) use as the
     * form key instead of formId.
     */
    public static final String TABLE_FORMS = "table_forms";
    public static final String TABLE_PROFILE = "table_profile";
    public static final String TABLE_OBJECTTYPE = "table_object_type";
    /**
     * Holds object instances; its id column is a plain INTEGER without a key constraint, so
     * uniqueness relies on insertAllObjectInstances checking stored ids first.
     */
    public static final String TABLE_OBJECTINSTANCE = "table_object_instance";

    // Tables Related to Forms: Lists Table
    public static final String TABLE_META_LIST = "table_meta_list";
    /**
     * Holds list items; each row links to its list through item_listid and to its attribute rows
     * through its id column.
     */
    public static final String TABLE_LIST = "table_list_item";
    /**
     * Holds sub-form payloads with their send status and netID, separate from table_forms.
     */
    public static final String TABLE_SUB_FORM = "table_sub_form";

    /**
     * Holds key/value attribute pairs for list items; attr rows link to list items by item_id =
     * table_list_item.id, and the getListValues overloads join on that pair.
     */
    public static final String TABLE_ATTRIBUTE = "table_attribute";

    /**
     * Holds free key/value settings; the key column has no unique constraint.
     */
    private static final String TABLE_SETTINGS = "table_settings";

    // TaskImp Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Server-side task id, distinct from the local autoincrement id; table_forms reuses the same
     * column name to link a form to its task.
     */
    private static final String KEY_TASK_ID = "taskId";
    /**
     * The same text "data" names the payload column in tasks, task schemas, form schemas, forms
     * and sub-forms, so raw SQL such as "SELECT data" works against any of them.
     */
    private static final String KEY_TASK_DATA = "data";
    private static final String KEY_TASK_TIMESTAMP = "timestamp";
    /**
     * The text "status" is shared by tasks, forms, sub-forms and the profile, and several raw
     * queries below spell it literally ("status=?", "status = 'sent'") rather than through these
     * constants.
     */
    private static final String KEY_TASK_STATUS = "status";
    private static final String KEY_TASK_TYPE_ID = "taskTypeId";
    /**
     * Task type version, stored as INTEGER in table_taskschemas.
     */
    private static final String KEY_TASK_VERSION = "task_version";
    private static final String KEY_TASK_NAME = "task_name";
    private static final String KEY_TASK_DETAILS = "task_details";
    private static final String KEY_TASK_PLUGIN_SETTINGS = "taskpluginSettings";
    /**
     * Added by the version 4 upgrade; onCreate already includes it so fresh installs and upgraded
     * ones end up with the same column.
     */
    private static final String KEY_TASK_TYPE_RULES = "taskTypeRules";
    /**
     * Timestamp text carried by each task type; getMostRecentTaskTypeTimestamp returns it for the
     * newest row.
     */
    private static final String KEY_TASK_TYPE_TIMESTAMP = "taskTypeTimestamp";

    // FormImp Table Columns names
    private static final String KEY_FORM_ID = "formId";
    private static final String KEY_FORM_DATA = "data";
    private static final String KEY_FORM_STATUS = "status";
    private static final String KEY_FORM_NAME = "name";
    /**
     * Form schema version kept as INTEGER; checkFormSchemaVersion reads it back, returning -1 when
     * no schema row exists.
     */
    private static final String KEY_FORM_VERSION = "version";
    private static final String KEY_FORM_DETAILS = "details";
    private static final String KEY_FORM_TIMESTAMP = "timestamp";
    /**
     * Stores the JSON text of the form's hidden-controls array; getHiddenControls and getFormByID
     * parse it back with new JSONArray.
     */
    private static final String KEY_FORM_HIDDEN_CONTROLS = "hiddencontrol";
    /**
     * Holds the text "true" or "false" built from "" + boolean; readers treat an empty or null
     * value as false.
     */
    private static final String KEY_IS_FORM_PRINTED = "key_is_form_printed";
    /**
     * Network id text, used in both table_forms and table_sub_form; the setters ignore an empty
     * string, so "" never overwrites a stored id.
     */
    private static final String KEY_NET_ID = "netID";


    /**
     * Help and hint exist only in table_formschemas and are written and read as plain text,
     * without the Encryptor.
     */
    private static final String KEY_HELP = "help";
    /**
     * Shares the table and handling of the help column above it.
     */
    private static final String KEY_HINT = "hint";



    // Profile Table Columns names

    private static final String KEY_PROFILE_STATUS = "status";
    /**
     * Profile payload as text from Profile.getDataInString, stored without encryption.
     */
    private static final String KEY_PROFILE_DATA = "data";
    /**
     * Form schema text attached to a profile row; insertProfile writes it, updateProfile leaves it
     * untouched.
     */
    private static final String KEY_PROFILE_SCHEMA = "profile_schema";

    // MetaList Table Columns names
    private static final String KEY_METALIST_ID = "listId";
    /**
     * List name, stored lower-cased by insertMetaTable and updateMetaList, so exact-match lookups
     * in listExist need a lower-case name.
     */
    private static final String KEY_METALIST_NAME = "listName";
    /**
     * Declared NOT NULL in table_meta_list, so a MetaListDb with no version makes the insert fail.
     */
    private static final String KEY_METALIST_VERSION = "listVersion";
    /**
     * Update timestamp text of a list; getMostUpdatedListTimeStamp reads this column.
     */
    private static final String KEY_METALIST_UPDATEDON = "updatedOn";


    // ListItem Table Columns names
    private static final String KEY_ITEM_ID = "id";
    /**
     * Links an item to table_meta_list.listId; most list queries filter on it.
     */
    private static final String KEY_ITEM_LISTID = "item_listid";
    /**
     * Item code; insertListItems uses the set of stored codes of a list to decide between insert
     * and update.
     */
    private static final String KEY_ITEM_CODE = "item_code";
    /**
     * Display value of an item; getListValues and getValueFromCode return it.
     */
    private static final String KEY_ITEM_VALUE = "item_value";

    // Attribute Table Columns names
    private static final String ATTRIBUTE_ITEM_ID = "item_id";
    /**
     * Attribute name; lookups compare it with COLLATE NOCASE, so case does not matter for ASCII
     * letters.
     */
    private static final String ATTRIBUTE_KEY = "attr_key";
    /**
     * Attribute value, compared case-insensitively in getListValues and exactly elsewhere.
     */
    private static final String ATTRIBUTE_VALUE = "attr_value";

    // objecttype table columns names
    private static final String KEY_OBJECTTYPE_CANEDIT = "canEdit";
    /**
     * Object type name; getObjectTypeIDByName matches against it ignoring spaces and case.
     */
    private static final String KEY_OBJECTTYPE_NAME = "objectName";
    /**
     * Also "true"/"false" text, built with "" + boolean on write.
     */
    private static final String KEY_OBJECT_ISDELETED = "isDeleted";
    private static final String KEY_OBJECT_DES1 = "descriptionFormat1";
    private static final String KEY_OBJECT_DES2 = "descriptionFormat2";
    /**
     * Plugin settings text of an object type, stored as given.
     */
    private static final String KEY_OBJECT_PLUGIN = "pluginsetting";
    private static final String KEY_OBJECT_TITLEFORMAT = "titleFormat";
    private static final String KEY_OBJECT_VERSION = "version";
    /**
     * Added by the version 5 upgrade along with canEdit; stored as INTEGER.
     */
    private static final String KEY_OBJECTTYPE_FORMTYPE_ID = "formTypeId";

    /**
     * Local autoincrement key of table_object_type, which lets the id column hold the server's id
     * as TEXT.
     */
    private static final String KEY_SR = "sr";

    // ObjectInstance table columns names
    private static final String KEY_OBJECTINSTANCE_CANEDIT = "canEdit";
    /**
     * Object type id of an instance, stored as TEXT and used to scope the per-type instance
     * queries.
     */
    private static final String KEY_OBJECTINSTANCE_TYPEID = "typeid";
    private static final String KEY_OBJECTINSTANCE_TITLE = "title";
    private static final String KEY_DETAIL = "details";
    private static final String KEY_OBJECTINSTANCE_BODY = "body";

    /**
     * The text "key" is also the settings table's key column name; each table only sees its own
     * column.
     */
    private static final String KEY_OBJECTINSTANCE_KEY = "key";


    // Columns common to all tables
    private static final String CREATED_AT = "createdAt";
    /**
     * deleteDataTime matches this column by exact text, so the argument must equal the stored
     * formatted string.
     */
    private static final String MODIFIED_AT = "modifiedAt";


    // Settings Table Columns names
    private static final String KEY = "key";
    private static final String VALUE = "value";

    /**
     * Default log tag; many methods log under their own tags instead.
     */
    private static final String TAG = "DatabaseHandler";

    /**
     * Declared but not read or written by any method in this class.
     */
    private SQLiteDatabase mDatabase;

    SQLiteDatabase dbRead, dbWrite;

    /**
     * Kept only to pass into the ObjectDetailDb constructor when instances are read back.
     */
    private Context context;

    /**
     * Opens nothing itself: SQLiteOpenHelper creates or upgrades the database lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Runs when the database file is first created and again from onUpgrade; every statement uses
     * IF NOT EXISTS so rerunning only adds tables that are absent and leaves existing data alone.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Local id is the autoincrement key while taskId carries the server id without a unique
        // constraint; updateTask keeps one row per taskId by updating first and inserting only
        // when nothing matched.
        String CREATE_TABLE_TASKS = "CREATE TABLE IF NOT EXISTS " + TABLE_TASKS +
                "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TASK_ID + " INTEGER,"
                + KEY_TASK_DATA + " TEXT," + KEY_TASK_TIMESTAMP + " TEXT," + KEY_TASK_STATUS + " TEXT,"
                + CREATED_AT + " TEXT," + MODIFIED_AT + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TASKS);

        // Created with taskTypeRules already present, the column the version 4 upgrade adds to
        // older databases.
        String CREATE_TABLE_TASKTYPE = "CREATE TABLE IF NOT EXISTS " + TABLE_TASKSCHEMAS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TASK_TYPE_ID + " INTEGER,"
                + KEY_TASK_VERSION + " INTEGER," + KEY_TASK_NAME + " TEXT,"
                + KEY_TASK_DATA + " TEXT," + KEY_TASK_DETAILS + " TEXT,"
                + KEY_TASK_PLUGIN_SETTINGS + " TEXT," + KEY_TASK_TYPE_RULES + " TEXT,"
                + KEY_TASK_TYPE_TIMESTAMP + " TEXT," + CREATED_AT + " TEXT," + MODIFIED_AT + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TASKTYPE);

        // The help and hint columns exist only here; form schemas are otherwise keyed by formId,
        // which is not unique at the SQL level.
        String CREATE_TABLE_FORMSCHEMAS = "CREATE TABLE IF NOT EXISTS " + TABLE_FORMSCHEMAS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_FORM_ID + " INTEGER,"
                + KEY_FORM_VERSION + " INTEGER," + KEY_FORM_NAME + " TEXT,"
                + KEY_FORM_DATA + " TEXT," + KEY_FORM_DETAILS + " TEXT,"
                + CREATED_AT + " TEXT," + MODIFIED_AT + " TEXT, " + KEY_HELP + " TEXT, " + KEY_HINT + " TEXT)";
        db.execSQL(CREATE_TABLE_FORMSCHEMAS);

        // Includes netID and key_is_form_printed, the two columns the version 3 upgrade appends,
        // so a fresh database needs no ALTER.
        String CREATE_TABLE_FORMS = "CREATE TABLE IF NOT EXISTS " + TABLE_FORMS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_FORM_ID + " INTEGER,"
                + KEY_TASK_ID + " INTEGER," + KEY_FORM_NAME + " TEXT,"
                + KEY_FORM_DATA + " TEXT," + KEY_FORM_STATUS + " TEXT,"
                + KEY_FORM_TIMESTAMP + " TEXT," + KEY_IS_FORM_PRINTED + " TEXT,"
                + KEY_FORM_HIDDEN_CONTROLS + " TEXT," + KEY_NET_ID + " TEXT,"
                + CREATED_AT + " TEXT," + MODIFIED_AT + " TEXT" + ")";

        db.execSQL(CREATE_TABLE_FORMS);

        // Profile rows are looked up by status ('sent' or 'unsent') and id order, never by a key
        // column.
        String CREATE_TABLE_PROFILE = "CREATE TABLE IF NOT EXISTS " + TABLE_PROFILE + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PROFILE_STATUS + " TEXT,"
                + KEY_PROFILE_DATA + " TEXT," + KEY_PROFILE_SCHEMA + " TEXT,"
                + CREATED_AT + " TEXT," + MODIFIED_AT + " TEXT" + ")";

        db.execSQL(CREATE_TABLE_PROFILE);

        // Related to Form

        try {
            // table_meta_list has no primary key, so listId can repeat unless callers check
            // existMetaList first, as insertTableList and prepareListUpdate do; its creation is
            // wrapped so a failure is logged and the remaining tables are still created.
            String CREATE_TABLE_META_LIST = "CREATE TABLE IF NOT EXISTS " + TABLE_META_LIST + "(" + KEY_METALIST_ID + " INTEGER, "
                    + KEY_METALIST_NAME + " TEXT , " + KEY_METALIST_VERSION + " INTEGER NOT NULL, "
                    + KEY_METALIST_UPDATEDON + " TEXT ) ";
            db.execSQL(CREATE_TABLE_META_LIST);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "Error:" + e.toString());
        }
        // No key constraint on id, so duplicates are only prevented by insertListItems comparing
        // item codes before inserting.
        String CREATE_TABLE_LIST_ITEM = "CREATE TABLE IF NOT EXISTS " + TABLE_LIST + "(" + KEY_ITEM_ID + " INTEGER, "
                + KEY_ITEM_LISTID
                + " INTEGER, "
                + KEY_ITEM_CODE
                + " TEXT, "
                + KEY_ITEM_VALUE
                + " TEXT )";
        db.execSQL(CREATE_TABLE_LIST_ITEM);
        // One row per attribute pair of a list item; item_id repeats once for each attribute the
        // item carries.
        String CREATE_TABLE_ATRIBUTE = "CREATE TABLE IF NOT EXISTS " + TABLE_ATTRIBUTE + " ("
                + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ATTRIBUTE_ITEM_ID
                + " INTEGER, "
                + ATTRIBUTE_KEY
                + " TEXT, "
                + ATTRIBUTE_VALUE + " TEXT " + ")";
        db.execSQL(CREATE_TABLE_ATRIBUTE);
        // Includes canEdit and formTypeId, the columns the version 5 upgrade appends to older
        // databases.
        String CREATE_TABLE_OBJECT_TYPE = "CREATE TABLE IF NOT EXISTS " + TABLE_OBJECTTYPE + " ("
                + KEY_SR
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ID
                + " TEXT, "
                + KEY_OBJECTTYPE_NAME
                + " TEXT, "
                + KEY_OBJECT_TITLEFORMAT
                + " TEXT, "
                + KEY_DETAIL
                + " TEXT, "
                + KEY_OBJECT_DES1 + " TEXT, " + KEY_OBJECT_DES2 + " TEXT, " + KEY_OBJECT_ISDELETED + " TEXT, "
                + KEY_OBJECT_PLUGIN + " TEXT" + "," + KEY_OBJECT_VERSION + " INTEGER,"
                + KEY_OBJECTTYPE_CANEDIT + " TEXT,"
                + KEY_OBJECTTYPE_FORMTYPE_ID + " INTEGER )";
        db.execSQL(CREATE_TABLE_OBJECT_TYPE);
        // Includes the key column added by the version 2 upgrade and canEdit added by version 5.
        String CREATE_TABLE_OBJECTINSTANCE = "CREATE TABLE IF NOT EXISTS " + TABLE_OBJECTINSTANCE + "("
                + KEY_ID
                + " INTEGER,"
                + KEY_OBJECTINSTANCE_TYPEID
                + " TEXT,"
                + KEY_OBJECTINSTANCE_TITLE
                + " TEXT,"
                + KEY_OBJECTINSTANCE_BODY + " TEXT," + KEY_OBJECT_DES1 + " TEXT, " + KEY_OBJECT_DES2 + " TEXT, "
                + KEY_OBJECTINSTANCE_KEY + " TEXT, "
                + KEY_OBJECTINSTANCE_CANEDIT + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_OBJECTINSTANCE);
        // Sub-forms get their own autoincrement id, returned as text by addSubForm and used as
        // entryId by the other sub-form methods.
        String CREATE_TABLE_SUBFORM = "CREATE TABLE IF NOT EXISTS " + TABLE_SUB_FORM + " ( "
                + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_FORM_DATA
                + " TEXT, "
                + KEY_NET_ID
                + " TEXT, "
                + KEY_FORM_STATUS + " TEXT)";
        db.execSQL(CREATE_TABLE_SUBFORM);


        // key is not unique: insertSettings always appends a row and updateSettings rewrites every
        // row holding that key, so a key set twice through insertSettings leaves two rows.
        String CREATE_TABLE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY + " TEXT, " + VALUE
                + " TEXT)";
        db.execSQL(CREATE_TABLE_SETTINGS);


    }

    /**
     * The version blocks are cumulative: an upgrade from version 1 runs all four, one from version
     * 3 runs only the version 4 and 5 blocks, and one from version 4 runs only the version 5
     * block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create any missing tables
        onCreate(db);

        // Version 2 added the key column that getObjectInstanceBy_KEY queries on.
        if (oldVersion < 2) {
            String ALTER_TABLE_OBJCETINSTANCE = "ALTER TABLE " + TABLE_OBJECTINSTANCE + " ADD COLUMN " + KEY_OBJECTINSTANCE_KEY + " TEXT";
            db.execSQL(ALTER_TABLE_OBJCETINSTANCE);
        }

        // Version 3 added the netID and printed flag columns to table_forms; rows from before then
        // hold null in both, which the form readers treat as no netID and not printed.
        if (oldVersion < 3) {
            String ALTER_TABLE_FORMS = "ALTER TABLE " + TABLE_FORMS + " ADD COLUMN " + KEY_NET_ID + " TEXT";
            db.execSQL(ALTER_TABLE_FORMS);

            ALTER_TABLE_FORMS = "ALTER TABLE " + TABLE_FORMS + " ADD COLUMN " + KEY_IS_FORM_PRINTED + " TEXT";
            db.execSQL(ALTER_TABLE_FORMS);
        }

        // add taskTypeRules column
        if (oldVersion < 4) {
            // Version 4 added the rules column that getTaskSchema and getAllTaskSchemas read by
            // name.
            String ALTER_TABLE_TASKSCHEMAS = "ALTER TABLE " + TABLE_TASKSCHEMAS + " ADD COLUMN " + KEY_TASK_TYPE_RULES + " TEXT";
            db.execSQL(ALTER_TABLE_TASKSCHEMAS);
        }

        // Version 5 added canEdit and formTypeId to object types and canEdit to object instances;
        // older rows keep null there, which Boolean.parseBoolean reads as false.
        if (oldVersion < 5) {
            // Add Table Column Object Type canEdit
            String ALTER_TABLE_OBJECTTYPE_CANEDIT = "ALTER TABLE " + TABLE_OBJECTTYPE + " ADD COLUMN " + KEY_OBJECTTYPE_CANEDIT + " TEXT";
            db.execSQL(ALTER_TABLE_OBJECTTYPE_CANEDIT);

            // Add Table Column Object Type formTypeId
            String ALTER_TABLE_OBJECTTYPE_FORMTYPE = "ALTER TABLE " + TABLE_OBJECTTYPE + " ADD COLUMN " + KEY_OBJECTTYPE_FORMTYPE_ID + " INTEGER";
            db.execSQL(ALTER_TABLE_OBJECTTYPE_FORMTYPE);

            // Add Table Column Object Instance canEdit
            String ALTER_TABLE_OBJECTINSTANCE_CANEDIT = "ALTER TABLE " + TABLE_OBJECTINSTANCE + " ADD COLUMN " + KEY_OBJECTINSTANCE_CANEDIT + " TEXT";
            db.execSQL(ALTER_TABLE_OBJECTINSTANCE_CANEDIT);
        }

    }

    /**
     * Empties nine tables with unconditional deletes but keeps their structure; object types,
     * object instances and sub-forms are left as they are.
     */
    public void deleteTables() {
        SQLiteDatabase db = this.getReadableDatabase();

        db.delete(TABLE_FORMS, null, null);
        db.delete(TABLE_FORMSCHEMAS, null, null);

        // Related to Categories

        db.delete(TABLE_ATTRIBUTE, null, null);
        db.delete(TABLE_LIST, null, null);
        db.delete(TABLE_META_LIST, null, null);

        db.delete(TABLE_PROFILE, null, null);
        db.delete(TABLE_TASKS, null, null);

        db.delete(TABLE_SETTINGS, null, null);
        db.delete(TABLE_TASKSCHEMAS, null, null);
        db.close();
    }

    //****************************************************************
    //***************** CRUD Operations on table_Settings ************
    //****************************************************************

    // Adding new SetttingData
    public void insertSettings(String key, String value) {
        // Always inserts a new row, even when the key already exists; updateSettings is the path
        // that changes an existing value.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);
            // Inserting Row
            db.insert(TABLE_SETTINGS, null, values);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
    }

    // Updating SetttingData
    public void updateSettings(String key, String value) {
        // Rewrites key and value on every row whose key matches; when none matches nothing is
        // written and no row is added.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);
            // Updating row
            db.update(TABLE_SETTINGS, values, KEY + "= ?", new String[]{key});
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
    }

    // Retrieving single Settings Id
    public String getSettings(String key) {
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();
        // Stays "" when no row holds the key: moveToFirst fails on the empty cursor, getString
        // throws, and the catch leaves the default in place.
        String step = "";
        try {
            // With duplicate keys the first row the cursor returns supplies the value.
            Cursor cursor = db.query(TABLE_SETTINGS,
                    new String[]{VALUE},
                    KEY + "=?",
                    new String[]{key}, null, null, null,
                    null);
            cursor.moveToFirst(); // Move the pointer to the first item
            step = cursor.getString(cursor.getColumnIndex(VALUE));
            // close the cursor
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());
        } finally {
            // close the database connection
            db.close();
        }
        // return the value
        return step;
    }

    //****************************************************************
    //***************** CRUD Operations on table_Tasks ***************
    //****************************************************************

    // Adding new Task
    public void addTask(TaskDb task) {
        // createdAt and modifiedAt both get the same formatted current time; the data column is
        // encrypted before the insert.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TASK_ID, task.getTaskId()); // Task task id
            String data = enc.getEncryptedData(task.getData());
            values.put(KEY_TASK_DATA, data); // Task data
            values.put(KEY_TASK_TIMESTAMP, task.getTimestamp());
            values.put(KEY_TASK_STATUS, task.getStatus());
            values.put(CREATED_AT, getCurrentTime());
            values.put(MODIFIED_AT, getCurrentTime());

            // Inserting Row
            db.insert(TABLE_TASKS, null, values);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
    }

    // Getting single task
    public TaskDb getTask(int taskId) {
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();
        // Remains null when no row carries the taskId or when reading fails; callers such as
        // insertTasksList rely on existTask first.
        TaskDb task = null;
        try {
            // Only the first matching row is used if the taskId was stored more than once.
            Cursor cursor = db.query(TABLE_TASKS, null, KEY_TASK_ID + "=?",
                    new String[]{String.valueOf(taskId)}, null, null, null,
                    null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst(); // Move the pointer to the first item

                // taskId is read as text and parsed back to int, and the data column is decrypted
                // to give back the text addTask was given.
                task = new TaskDb(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(KEY_TASK_ID)))
                        , enc.getDecryptedData(cursor.getString(cursor
                        .getColumnIndex(KEY_TASK_DATA)))
                        , cursor.getString(cursor
                        .getColumnIndex(KEY_TASK_TIMESTAMP)), cursor
                        .getString(cursor.getColumnIndex(KEY_TASK_STATUS)));

            }
            // close the cursor
            cursor.close();

        } catch (Exception e) {
            // The return inside catch still runs the finally block, so the handle is closed on
            // failure as well.
            return task;
        } finally {
            // close the database connection
            db.close();
        }
        // return the task
        return task;
    }

    /**
     * Returns null when the table is empty or the query fails.
     */
    public String getMostRecentTaskTimestamp() {
        String lastUpdatedTime = null;
        // open the database for reading
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // MAX(id) picks the most recently inserted row because id autoincrements; the result
            // is that row's timestamp, not the largest timestamp in the table. "ID" matches the id
            // column because SQLite column names are case-insensitive.
            String selectQuery = "SELECT  * FROM " + TABLE_TASKS + " WHERE ID = " + "(SELECT MAX(id) FROM " + TABLE_TASKS + ")";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst(); // Move the pointer to the first item
                lastUpdatedTime = cursor.getString(cursor
                        .getColumnIndex(KEY_TASK_TIMESTAMP));
            }

            // close the cursor
            cursor.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getMostRecentTaskTimestamp", e.toString());
        } finally {
            // close the database connection
            db.close();
        }
        return lastUpdatedTime;
    }


    /**
     * Returns null when no form has status 'sent'; the status filter sits in the subquery, so the
     * outer query fetches exactly that newest sent row.
     */
    public String getMostRecentFormTimestamp() {

        SQLiteDatabase db = this.getReadableDatabase();
        String lastUpdatedTime = null;
        // The inner SELECT finds the highest local id among sent forms, and the outer SELECT reads
        // that single row.
        String selectQuery = "SELECT  * FROM " + TABLE_FORMS + " WHERE ID = " + "(SELECT MAX(id) FROM " + TABLE_FORMS + " WHERE status = \'sent\')";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
        } else {
            // The result has at most one row, so moving to the last row lands on the same row as
            // moving to the first.
            cursor.moveToLast(); // Move the pointer to the last item
            lastUpdatedTime = cursor.getString(cursor
                    .getColumnIndex(KEY_FORM_TIMESTAMP));
            cursor.close();
            db.close();
        }

        return lastUpdatedTime;

    }

    // Get all Exisiting Tasks
    public List<TaskDb> getAllTasks() {
        // Collects every task row with decrypted data; on a failure partway through, the tasks
        // read so far are returned.
        List<TaskDb> taskList = new ArrayList<TaskDb>();
        TaskDb task = null;
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_TASKS, null, null, null, null, null,
                    null, null);

            if (AppConf.DEBUG) {
                Log.i(getClass().getName(), "cursor count " + cursor.getCount());
            }
            // moveToFirst returns false on an empty table, so the do-while body never runs and an
            // empty list comes back.
            if (cursor.moveToFirst()) {
                do {
                    task = new TaskDb();
                    task.setTaskId(cursor.getInt(cursor
                            .getColumnIndex(KEY_TASK_ID)));
                    task.setData(enc.getDecryptedData(cursor.getString(cursor
                            .getColumnIndex(KEY_TASK_DATA))));
                    task.setTimestamp(cursor.getString(cursor
                            .getColumnIndex(KEY_TASK_TIMESTAMP)));
                    task.setStatus(cursor.getString(cursor
                            .getColumnIndex(KEY_TASK_STATUS)));
                    // Adding task to list
                    taskList.add(task);
                } while (cursor.moveToNext()); // Move the cursor to the next
                // item
            }
            // close the cursor
            cursor.close();
        } catch (Exception e) {
            return taskList;
        } finally {
            // close the database connection
            db.close();
        }
        // return the taskList
        return taskList;
    }

    /**
     * Syncs a batch of server task objects: each is stored through updateTask, existing tasks keep
     * their local status, and tasks not stored before get "not done" and are returned. Example:
     * with task 7 stored as "done" and a batch of ids 7 and 9, task 7 is rewritten still "done"
     * and task 9 is saved "not done" and is the only one returned.
     */
    public List<TaskDb> insertTasksList(List<JSONObject> taskObjList) {
        SQLiteDatabase db = null;
        List<TaskDb> newTasksList = null;
        try {
            newTasksList = new ArrayList<>();
            // This handle is not used inside the loop; existTask, getTask and updateTask each open
            // and close the database themselves.
            db = this.getWritableDatabase();
            for (JSONObject taskObject : taskObjList) {
                TaskDb taskDb = new TaskDb();
                // The whole JSON object text becomes the task data, which updateTask encrypts
                // before storing.
                taskDb.setData(taskObject.toString());
                taskDb.setTaskId(taskObject.getInt("ID"));
                // The task's timestamp comes from the object's "CreatedOn" field; getInt and
                // getString throw JSONException when "ID" or "CreatedOn" is absent, and the catch
                // then ends the loop with the tasks seen so far.
                String updatedOn = taskObject.getString("CreatedOn");
                taskDb.setTimestamp(updatedOn);
                String Status = "";
                // Status is looked up only for tasks already stored; new tasks are added to the
                // returned list before they are written.
                if (existTask(taskObject.getInt("ID")))
                    Status = getTask(taskObject.getInt("ID")).getStatus();
                else
                    newTasksList.add(taskDb);
                // An empty stored status is treated like a new task and becomes "not done".
                if (Status.equals(""))
                    taskDb.setStatus("not done");
                else
                    taskDb.setStatus(Status);
                updateTask(taskDb);
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler/insertTaskList", e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
        // null only if building the list itself failed; otherwise the list holds the new tasks
        // seen before any error.
        return newTasksList;
    }

    // Updating a task
    public void updateTask(TaskDb task) {
        // Acts as an upsert keyed by taskId: the update goes first, and addTask runs only when it
        // touched no row.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TASK_DATA, enc.getEncryptedData(task.getData())); // Task task data
        values.put(KEY_TASK_TIMESTAMP, task.getTimestamp());
        values.put(KEY_TASK_STATUS, task.getStatus());
        // Only modifiedAt is refreshed here; createdAt keeps the value set by the original insert.
        values.put(MODIFIED_AT, getCurrentTime());

        // updating row
        int i = db.update(TABLE_TASKS, values, KEY_TASK_ID + " = ?",
                new String[]{String.valueOf(task.getTaskId())});
        // The handle is closed before addTask, which opens and closes the database on its own.
        db.close();

        // Zero rows updated means no row carries this taskId yet, so the task is inserted with
        // fresh created and modified times.
        if (i == 0) {
            addTask(task);
        }
    }

    // Updating task status
    public void updateTaskStatus(int taskId, String status) {
        // Changes status and modifiedAt of every row with this taskId; an unknown taskId updates
        // nothing and adds no row.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TASK_STATUS, status);
        values.put(MODIFIED_AT, getCurrentTime());

        // updating row
        int row = db.update(TABLE_TASKS, values, KEY_TASK_ID + " = ?",
                new String[]{String.valueOf(taskId)});
        if (AppConf.DEBUG)
            Log.d("TASK", " Rows affected" + row);
        db.close();
    }

    // Getting task exist or not
    public boolean existTask(int taskId) {
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();
        boolean exist = false;
        try {
            // The id is wrapped in quotes, but the taskId column has INTEGER affinity, so SQLite
            // converts the quoted text to a number before comparing, and "7" matches the stored 7.
            String query = "SELECT count() FROM " + TABLE_TASKS + " WHERE "
                    + KEY_TASK_ID + " =" + "\"" + taskId + "\" ";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();

            int i = cursor.getInt(0);
            db.close();

            exist = (i > 0);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TASK", "DatbaseHandler : existTask " + e.toString());
        }
        return exist;
    }

    // Deleting single task
    public void deleteTask(String taskId) {
        // taskId is bound as text and compared with the INTEGER column after the same numeric
        // conversion, so "7" deletes rows with taskId 7.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int result = db.delete(TABLE_TASKS, KEY_TASK_ID + "=?",
                    new String[]{taskId});
            if (AppConf.DEBUG)
                Log.i("DatabaseHandler deleteTask", result + "");
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler deleteTask", e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
    }

    //****************************************************************
    //**************** CRUD Operations on table_FormSchemas **********
    //****************************************************************

    // Adding new FormSchema
    public void addFormSchema(FormSchemaDb formSchema) {
        // Always inserts; updateFormSchema and deleteFormSchema call it only after their update
        // matched no row. Data and details are encrypted, help and hint are not, and any failure
        // is swallowed without logging.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_FORM_ID, formSchema.getFormId()); // Form form id
            values.put(KEY_FORM_NAME, formSchema.getName()); // Form form name
            values.put(KEY_FORM_VERSION, formSchema.getVersion()); // Form form
            // version
            values.put(KEY_FORM_DATA, enc.getEncryptedData(formSchema.getData())); // Form data

            values.put(KEY_FORM_DETAILS, enc.getEncryptedData(formSchema.getDetails())); // Form details
            values.put(CREATED_AT, getCurrentTime());
            values.put(MODIFIED_AT, getCurrentTime());
            values.put(KEY_HELP, formSchema.getHelp());
            values.put(KEY_HINT, formSchema.getHint());
            // Inserting Row
            db.insert(TABLE_FORMSCHEMAS, null, values);
            db.close();
        } catch (Exception e) {

        }

    }

    // Getting single FormSchema
    public FormSchemaDb getFormSchema(int formId) {
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns null when no schema has this formId; otherwise fills id, name, decrypted data
        // and details, help and hint from the first matching row.
        Cursor cursor = db
                .query(TABLE_FORMSCHEMAS, null, KEY_FORM_ID + "=?",
                        new String[]{String.valueOf(formId)}, null,
                        null, null, null);
        // The instance is created up front and replaced with null when the cursor is empty.
        FormSchemaDb formSchemaDb = new FormSchemaDb();

        if (cursor.getCount() == 0) {
            formSchemaDb = null;
        } else {
            cursor.moveToFirst(); // Move the pointer to the first item

            formSchemaDb.setFormId(Integer.parseInt(cursor.getString(cursor
                    .getColumnIndex(KEY_FORM_ID))));
            formSchemaDb.setName(cursor.getString(cursor
                    .getColumnIndex(KEY_FORM_NAME)));
            formSchemaDb.setData(enc.getDecryptedData(cursor.getString(cursor
                    .getColumnIndex(KEY_FORM_DATA))));
            formSchemaDb.setDetails(enc.getDecryptedData(cursor.getString(cursor
                    .getColumnIndex(KEY_FORM_DETAILS))));
            formSchemaDb.setHelp(cursor.getString(cursor.getColumnIndex(KEY_HELP)));
            formSchemaDb.setHint(cursor.getString(cursor.getColumnIndex(KEY_HINT)));
        }
        cursor.close();
        db.close();
        return formSchemaDb;

    }

    // Get All formSchemas
    public List<FormSchemaDb> getAllFormSchemas() {
        // Returns every stored schema with decrypted data and details in cursor order; an empty
        // table gives an empty list.
        List<FormSchemaDb> formSchemaList = new ArrayList<FormSchemaDb>();
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_FORMSCHEMAS, null, null, null, null,
                null, null, null);

        // moveToFirst doubles as the empty check, so the do-while runs only when at least one row
        // exists.
        if (cursor.moveToFirst()) {
            do {
                FormSchemaDb formSchemaDb;
                formSchemaDb = new FormSchemaDb();

                formSchemaDb.setFormId(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_ID))));
                formSchemaDb.setName(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_NAME)));
                formSchemaDb.setData(enc.getDecryptedData(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_DATA))));
                formSchemaDb.setDetails(enc.getDecryptedData(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_DETAILS))));
                formSchemaDb.setHelp(cursor.getString(cursor.getColumnIndex(KEY_HELP)));
                formSchemaDb.setHint(cursor.getString(cursor.getColumnIndex(KEY_HINT)));
                if (AppConf.DEBUG)
                    Log.d("AllFORM", formSchemaDb.getData());
                // Adding formSchema to list
                formSchemaList.add(formSchemaDb);
            } while (cursor.moveToNext()); // Move the cursor to the next item
        }
        cursor.close();
        db.close();
        return formSchemaList;
    }

    // UPDATE formSchema
    public void updateFormSchema(FormSchemaDb formSchema) {
        // Upsert keyed by formId: overwrites name, version, encrypted data and details, help and
        // hint, and falls back to addFormSchema when no row matched.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FORM_NAME, formSchema.getName()); // Form form name
        values.put(KEY_FORM_VERSION, formSchema.getVersion()); // Form form
        // version
        values.put(KEY_FORM_DATA, enc.getEncryptedData(formSchema.getData())); // Form data

        values.put(KEY_FORM_DETAILS, enc.getEncryptedData(formSchema.getDetails())); // Form details
        values.put(MODIFIED_AT, getCurrentTime());
        values.put(KEY_HELP, formSchema.getHelp());
        values.put(KEY_HINT, formSchema.getHint());

        // Updating row
        int i = db.update(TABLE_FORMSCHEMAS, values, KEY_FORM_ID + " = ?",
                new String[]{String.valueOf(formSchema.getFormId())});

        if (AppConf.DEBUG)
            Log.d("UPDATE", "name = " + formSchema.getName() + " hint = " + formSchema.getHint() + " help = " + formSchema.getHelp() + "updateCount =  " + i);
        db.close();
        // The handle is closed before the fallback because addFormSchema opens and closes its own.
        if (i == 0) {
            addFormSchema(formSchema);
        }
    }

    /**
     * Removes every schema row with the formSchema's formId; errors are only logged.
     */
    public void deleteRowFormSchema(FormSchemaDb formSchema) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_FORMSCHEMAS, KEY_FORM_ID + " = ?",
                    new String[]{String.valueOf(formSchema.getFormId())});
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "deleteRowFormSchema: " + e.toString());
        }

    }

    // Overwrites the stored formSchema, adding it if it is missing
    public void deleteFormSchema(FormSchemaDb formSchema) {
        // Same upsert as updateFormSchema except that help and hint are not written on the update
        // path, so an existing row keeps its old help and hint while a newly added one gets them.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FORM_NAME, formSchema.getName()); // Form form name
        values.put(KEY_FORM_VERSION, formSchema.getVersion()); // Form form
        // version
        values.put(KEY_FORM_DATA, enc.getEncryptedData(formSchema.getData())); // Form data

        values.put(KEY_FORM_DETAILS, enc.getEncryptedData(formSchema.getDetails())); // Form details
        values.put(MODIFIED_AT, getCurrentTime());
        // Updating row
        int i = db.update(TABLE_FORMSCHEMAS, values, KEY_FORM_ID + " = ?",
                new String[]{String.valueOf(formSchema.getFormId())});
        db.close();
        if (i == 0) {
            addFormSchema(formSchema);
        }

    }

    // Retrieving the stored version of a form schema, -1 if absent

    public int checkFormSchemaVersion(int FormId) {
        // Reads the version of the first row with this formId; the default stays -1 when nothing
        // matches.
        SQLiteDatabase db = this.getReadableDatabase();

        int version = -1;
        Cursor cursor = db.query(TABLE_FORMSCHEMAS, new String[]{KEY_FORM_ID,
                        KEY_FORM_VERSION}, KEY_FORM_ID + " =?",
                new String[]{String.valueOf(FormId)}, null, null,
                null, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst(); // Move the pointer to the first item
            version = cursor.getInt(cursor
                    .getColumnIndex(KEY_FORM_VERSION));
        }
        db.close();
        return version;
    }

    //****************************************************************
    //**************** CRUD Operations on table_Forms ****************
    //****************************************************************

    // Adding new Form
    public long addForm(FormDb form) {
        // Returns the new local row id, -1 when SQLite rejects the insert, and 0 when an exception
        // occurs before the insert, such as a FormDb whose hidden controls are null.
        SQLiteDatabase db = this.getWritableDatabase();
        long r = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_FORM_ID, form.getFormId()); // Form form id
            values.put(KEY_TASK_ID, form.getTaskId()); // Form task id
            values.put(KEY_FORM_NAME, form.getName()); // Form form name
            values.put(KEY_FORM_DATA, enc.getEncryptedData(form.getData())); // Form data
            values.put(KEY_FORM_STATUS, form.getStatus()); // Form status

            values.put(KEY_FORM_TIMESTAMP, form.getTimestamp());

            // Hidden controls are stored as JSON array text via toString, which getHiddenControls
            // and getFormByID parse back.
            values.put(KEY_FORM_HIDDEN_CONTROLS, form.getHiddenControls().toString());
            // Concatenating with "" stores the flag as the text "true" or "false", which the
            // readers parse with Boolean.parseBoolean.
            values.put(KEY_IS_FORM_PRINTED, "" + form.isFormPrinted());

            values.put(CREATED_AT, getCurrentTime());
            values.put(MODIFIED_AT, getCurrentTime());
            // Inserting Row
            r = db.insert(TABLE_FORMS, null, values);
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("FormsData", "DatabaseHandler/addForm: error:" + e.toString());
        }
        return r;

    }

    /**
     * id is the local row id, not formId; returns null when the stored text is not valid JSON,
     * while any other failure, such as no row for the id, propagates to the caller.
     */
    public JSONArray getHiddenControls(Integer id) {

        JSONArray hiddenFields = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_FORMS, new String[]{KEY_FORM_HIDDEN_CONTROLS}, KEY_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null,
                    null);

            // The first matching row is read without checking that the cursor holds one.
            cursor.moveToFirst();
            String array = cursor.getString(cursor.getColumnIndex(KEY_FORM_HIDDEN_CONTROLS));
            hiddenFields = new JSONArray(array);
        } catch (JSONException e) {
            if (AppConf.DEBUG)
                e.printStackTrace();
        }


        return hiddenFields;
    }

    // Update Form (after filling)
    public void updateForm(FormDb form) {
        // Rewrites every column of the form row whose local id equals form.getId(); formId and
        // taskId may change as well.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_FORM_ID, form.getFormId()); // Form form id
            values.put(KEY_TASK_ID, form.getTaskId()); // Form task id
            values.put(KEY_FORM_NAME, form.getName()); // Form form name
            values.put(KEY_FORM_DATA, enc.getEncryptedData(form.getData())); // Form data
            values.put(KEY_FORM_STATUS, form.getStatus()); // Form status
            values.put(KEY_FORM_TIMESTAMP, form.getTimestamp());

            values.put(KEY_FORM_HIDDEN_CONTROLS, form.getHiddenControls().toString());
            values.put(KEY_IS_FORM_PRINTED, "" + form.isFormPrinted());

            // createdAt is replaced along with modifiedAt, so after an update both hold the update
            // time.
            values.put(CREATED_AT, getCurrentTime());
            values.put(MODIFIED_AT, getCurrentTime());

            // Updating row
            int row = db.update(TABLE_FORMS, values, KEY_ID + " =?",
                    new String[]{form.getId() + ""});
            if (AppConf.DEBUG)
                Log.i("DatabaseHandler updateForm", row + " form rows affected");

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler updateForm", e.toString());
        } finally {
            db.close();
        }
    }

    /**
     * status must be "all" or "unsent": any other value leaves the cursor null and moveToFirst
     * then throws a NullPointerException.
     */
    public List<FormDb> getAllForms(String status) {
        List<FormDb> formsList = new ArrayList<FormDb>();
        // open the database for reading
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;

        // "all" reads every form whatever its status.
        if (status.equals("all")) {
            cursor = db.query(TABLE_FORMS, null, null, null, null,
                    null, null, null);
        } else if (status.equals("unsent")) {
            // Only the literal "unsent" reaches this branch, so it filters forms whose status is
            // exactly "unsent".
            cursor = db.query(TABLE_FORMS, null, "status=?",
                    new String[]{status}, null, null, null,
                    null);
        }

        // Hidden controls are not read here; callers needing them use getFormByID or
        // getHiddenControls.
        if (cursor.moveToFirst()) {

            do {

                FormDb form;
                form = new FormDb();

                form.setId(
                        cursor
                                .getInt(cursor
                                        .getColumnIndex(KEY_ID)));
                form.setFormId(cursor.getInt(cursor
                        .getColumnIndex(KEY_FORM_ID)));
                form.setTaskId(cursor.getInt(cursor
                        .getColumnIndex(KEY_TASK_ID)));
                form.setName(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_NAME)));
                form.setData(enc.getDecryptedData(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_DATA))));

                form.setStatus(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_STATUS)));
                form.setTimestamp(cursor.getString(cursor
                        .getColumnIndex(KEY_FORM_TIMESTAMP)));
                // Rows written before the printed column existed hold null there.
                boolean isFormPrinted = false; //earlier we didn't have this key

                // An empty string keeps false, and a null passes the check but
                // Boolean.parseBoolean(null) also gives false, so only the text "true" (in any
                // letter case) yields true.
                if (!"".equals(cursor.getString(cursor
                        .getColumnIndex(KEY_IS_FORM_PRINTED)))) {
                    isFormPrinted = Boolean.parseBoolean(cursor.getString(cursor
                            .getColumnIndex(KEY_IS_FORM_PRINTED)));

                }

                form.setFormPrinted(isFormPrinted); // set column printed (added in Database VERSION 3)
                // Adding form to list
                formsList.add(form);
            } while (cursor.moveToNext()); // Move the cursor to the next item
        }
        cursor.close();
        db.close();
        return formsList;
    }

    /**
     * The formId parameter is matched against the local id column, not the formId column, so it
     * takes the value addForm returned.
     */
    public void updateFormStatus(int formId, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FORM_STATUS, status);
        values.put(MODIFIED_AT, getCurrentTime());

        // An id that matches no row changes nothing.
        db.update(TABLE_FORMS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(formId)});
        db.close();
    }

    // Checking for a specific sent form before creating one
    public boolean isFormAvailableAndSent(int taskId, int formId) {
        // True when a form with this template id and task id has status 'sent'; the row contents
        // are not read, only the count.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_FORMS, null, KEY_FORM_ID
                        + "=? AND " + KEY_TASK_ID + "=? AND " + KEY_FORM_STATUS + "=?",
                new String[]{String.valueOf(formId), String.valueOf(taskId), "sent"},
                null, null, null, null);
        // getCount is enough because any matching row means the form was sent.
        boolean isAvailable = cursor.getCount() > 0 ? true
                : false;
        db.close();
        return isAvailable;
    }

    /**
     * Counts forms for this template and task whatever their status, so an unsent saved form also
     * counts as submitted; false is returned when the query fails.
     */
    public boolean isAlreadySubmitted(int task_Id, int form_Id) {
        String query = "SELECT COUNT() FROM " + TABLE_FORMS + " WHERE "
                + KEY_FORM_ID + " = " + form_Id + " AND " + KEY_TASK_ID + " = "
                + task_Id + " ";
        int count = 0;
        boolean isExist;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            // COUNT() yields exactly one row, so the loop runs once and leaves that count.
            while (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
            db.close();
            isExist = count > 0;
        } catch (Exception e1) {
            if (AppConf.DEBUG)
                Log.e(TAG, "isAlreadySubmitted:" + e1.toString());
            isExist = false;
        }
        return isExist;
    }

    //****************************************************************
    //********************** General CRUD Methods ********************
    //****************************************************************

    // Deleting single entry
    public void deleteEntry(TaskDb task, String TABLE_NAME) {
        // Works on any table with a taskId column, which among these tables means table_tasks and
        // table_forms; rows are matched by the task's server id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_TASK_ID + " = ?",
                new String[]{String.valueOf(task.getTaskId())});
        db.close();
    }

    // Getting entries count
    public int getEntriesCount(String TABLE_NAME) {
        // Counts by loading every row of the table into a cursor; the table name is concatenated,
        // so it must be one of the table constants.
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        // return count
        return count;
    }

    //****************************************************************
    //********************** Helper Methods **************************
    //****************************************************************

    public int getDatabaseVersion(Context context) {
        // Uses a second helper on the same file, which creates or upgrades the database if needed,
        // then returns the version stored in the file.
        DatabaseHandler db = new DatabaseHandler(context);
        int dbVersion = db.getReadableDatabase().getVersion();
        db.close();
        return dbVersion;
    }

    /**
     * Checks only that the database file exists at the app's database path, not that any
     * particular table exists.
     */
    public boolean checkIfTableExists(Context context) {
        File database = context.getDatabasePath(DATABASE_NAME);
        if (!database.exists()) {
            if (AppConf.DEBUG)
                Log.i("Database", "Not Found");
            return false;

        } else {
            if (AppConf.DEBUG)
                Log.i("Database", "Found");
            return true;

        }
    }

    /**
     * Produces the text written into createdAt and modifiedAt by most inserts and updates; returns
     * null if formatting fails.
     */
    private String getCurrentTime() {
        String current_time = null;
        try {
            // Month abbreviation, day, the literal "th,", year, two spaces, then 12-hour time with
            // an AM/PM marker, always in US locale; the literal suffix is the same for every day,
            // and deleteDataTime must be given text in exactly this shape.
            SimpleDateFormat sdf2 = new SimpleDateFormat(
                    "MMM d'th,' yyyy  h:mm a", Locale.US);
            Date d1 = new Date();
            current_time = sdf2.format(d1);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());
        }
        return current_time;
    }

    // Deleting Data by modification timestamp
    public void deleteDataTime(String tableName, String[] time) {
        // time must hold one string equal to a stored modifiedAt value; the match is exact text,
        // so only rows modified within the same formatted minute are removed.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, MODIFIED_AT + "= ?", time);
        // Closing database connection
        db.close();
    }

    // Deleting records up to the given id
    public void deleteDataRecords(String tableName, String[] records) {
        // records holds one id; every row with id at or below it is deleted, e.g. {"10"} removes
        // ids 1 through 10. The table must have an id column, which table_list_item and
        // table_object_instance also have without autoincrement.
        SQLiteDatabase db = this.getWritableDatabase();
        // The bound text is converted to a number because id has INTEGER affinity, so "9" compares
        // as 9 and not as text.
        db.delete(tableName, KEY_ID + "<= ?", records);
        // Closing database connection
        db.close();
    }

    //****************************************************************
    //****************** Profile Table Related Methods ***************
    //****************************************************************

    public Profile getRecentProfile(boolean sentData) {

        // sentData true returns the newest profile with status 'sent', false the newest with
        // status 'unsent'; null when none exists.
        SQLiteDatabase db = this.getReadableDatabase();
        Profile profile = null;
        String lastUpdatedTime = null;
        String data = null;

        // ORDER BY ID DESC LIMIT 1 picks the highest local id, i.e. the most recently inserted
        // profile with that status.
        String selectQuery = "SELECT * FROM " + TABLE_PROFILE + " WHERE status = 'sent' ORDER BY ID DESC LIMIT 1;"; // returns data with 'sent' status
        if (!sentData)
            selectQuery = "SELECT * FROM " + TABLE_PROFILE + " WHERE status = 'unsent' ORDER BY ID DESC LIMIT 1;"; // returns more recent data with 'unsent' status
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
        } else {
            // The cursor holds at most one row, so the last row is also the first.
            cursor.moveToLast(); // Move the pointer to the last item
            lastUpdatedTime = cursor.getString(cursor
                    .getColumnIndex(CREATED_AT));
            data = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_DATA));
            String schema = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_SCHEMA));

            String status = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_STATUS));

            long id = cursor.getLong(cursor
                    .getColumnIndex(KEY_ID));

            profile = new Profile(id, data, status);

            // The schema is set before the date is parsed, so when createdAt cannot be parsed the
            // profile is still returned with its schema and without a created date.
            try {
                profile.setFormSchema(schema);
                profile.setCreated(DateFormatter.getDate(lastUpdatedTime));
            } catch (DateConversionException e) {
                if (AppConf.DEBUG)
                    Log.e(TAG, e.getMessage());
            }

            cursor.close();
            db.close();
        }

        return profile;
    }

    public Profile getRecentProfile() {

        // Unlike the boolean overload this ignores status and takes whatever row the cursor
        // returns last; null when the table is empty.
        SQLiteDatabase db = this.getReadableDatabase();
        Profile profile = null;
        String lastUpdatedTime = null;
        String data = null;

        // No ORDER BY is given, so "last" follows the order SQLite returns rows in.
        String selectQuery = "SELECT  * FROM " + TABLE_PROFILE;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
        } else {
            cursor.moveToLast(); // Move the pointer to the last item
            lastUpdatedTime = cursor.getString(cursor
                    .getColumnIndex(CREATED_AT));
            data = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_DATA));
            String schema = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_SCHEMA));

            String status = cursor.getString(cursor
                    .getColumnIndex(KEY_PROFILE_STATUS));

            long id = cursor.getLong(cursor
                    .getColumnIndex(KEY_ID));

            profile = new Profile(id, data, status);

            try {
                profile.setFormSchema(schema);
                profile.setCreated(DateFormatter.getDate(lastUpdatedTime));
            } catch (DateConversionException e) {
                if (AppConf.DEBUG)
                    Log.e(TAG, e.getMessage());
            }

            cursor.close();
            db.close();
        }

        return profile;

    }

    /**
     * Returns the same Profile with its row id set from the insert: the new id, or -1 when SQLite
     * rejects the row; when an exception occurs the row id is left as it was.
     */
    public Profile insertProfile(Profile profile) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_PROFILE_STATUS, profile.getStatus());
            values.put(KEY_PROFILE_DATA, profile.getDataInString());
            // Both timestamps use DateFormatter rather than getCurrentTime, matching the
            // DateFormatter.getDate parse in getRecentProfile.
            values.put(CREATED_AT, DateFormatter.getStringDate(new Date()));
            values.put(MODIFIED_AT, DateFormatter.getStringDate(new Date()));
            values.put(KEY_PROFILE_SCHEMA, profile.getSFormSchema());

            // Inserting Row
            long id = db.insert(TABLE_PROFILE, null, values);
            profile.setRowId(id);
            db.close(); // Closing database connection
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("PROFILE", "DataBase: insertProfile");
        }
        return profile;
    }

    /**
     * Updates status, modifiedAt and data of the row with the profile's row id and returns the
     * number of rows changed; the stored schema and createdAt are not touched.
     */
    public int updateProfile(Profile profile) {
        SQLiteDatabase db = this.getWritableDatabase();
        int i = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_PROFILE_STATUS, profile.getStatus());
        values.put(MODIFIED_AT, DateFormatter.getStringDate(new Date()));
        values.put(KEY_PROFILE_DATA, profile.getDataInString());

        // Updating row
        i = db.update(TABLE_PROFILE, values, KEY_ID + " = ?",
                new String[]{String.valueOf(profile.getRowId())});

        db.close();
        return i;
    }

    /**
     * id is the local row id and formID the template id, both concatenated into the selection.
     * When no row matches this returns an empty FormDb rather than null; when reading a row fails
     * it returns the partly filled object.
     */
    public FormDb getFormByID(Integer id, Integer formID) {
        SQLiteDatabase db = this.getReadableDatabase();
        FormDb form = null;
        try {
            Cursor cursor = db
                    .query(TABLE_FORMS, null, "id=" + id + " AND formId=" + formID,
                            null, null, null, null);
            // The form object is created before the cursor is checked for rows, which is why a
            // miss yields an empty form.
            if (cursor != null) {
                form = new FormDb();
                // If several rows matched, each pass overwrites the same object, so the last row
                // wins.
                if (cursor.moveToFirst()) {
                    do {
                        form.setId(
                                cursor
                                        .getInt(cursor
                                                .getColumnIndex(KEY_ID)));
                        form.setFormId(cursor.getInt(cursor
                                .getColumnIndex(KEY_FORM_ID)));
                        form.setTaskId(cursor.getInt(cursor
                                .getColumnIndex(KEY_TASK_ID)));
                        form.setName(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_NAME)));
                        form.setData(enc.getDecryptedData(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_DATA))));
                        form.setStatus(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_STATUS)));
                        // The only full-form reader that restores hidden controls; a null or
                        // malformed stored value throws here and leaves the form partly filled.
                        JSONArray hiddenControls = new JSONArray(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_HIDDEN_CONTROLS)));
                        form.setHiddenControls(hiddenControls);
                        form.setTimestamp(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_TIMESTAMP)));
                        boolean isFormPrinted = false; //earlier we didn't have this key

                        // Same printed-flag handling as getAllForms: "" and null both give false.
                        if (!"".equals(cursor.getString(cursor
                                .getColumnIndex(KEY_IS_FORM_PRINTED)))) {
                            isFormPrinted = Boolean.parseBoolean(cursor.getString(cursor
                                    .getColumnIndex(KEY_IS_FORM_PRINTED)));
                        }
                        form.setFormPrinted(isFormPrinted); // set column printed (added in Database VERSION 3)
                    } while (cursor.moveToNext()); // Move the cursor to the next item
                }
                cursor.close();
                // Returning inside try still runs the finally block, which closes the handle.
                return form;
            } else {
                form = null;
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getFormByID", e.toString());
        } finally {
            db.close();
        }
        return form;
    }

    /**
     * Finds a form by its task's server id; returns null when none matches or reading fails, and
     * the last matching row when several do. Hidden controls are not read.
     */
    public FormDb getFormByTaskID(int taskID) {
        SQLiteDatabase db = this.getReadableDatabase();
        FormDb form = null;
        try {
            Cursor cursor = db
                    .query(TABLE_FORMS, null, "taskId=" + taskID,
                            null, null, null, null);
            if (cursor != null) {
                form = new FormDb();
                if (cursor.moveToFirst()) {
                    do {
                        form.setId(
                                cursor
                                        .getInt(cursor
                                                .getColumnIndex(KEY_ID)));
                        form.setFormId(cursor.getInt(cursor
                                .getColumnIndex(KEY_FORM_ID)));
                        form.setTaskId(cursor.getInt(cursor
                                .getColumnIndex(KEY_TASK_ID)));
                        form.setName(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_NAME)));
                        form.setData(enc.getDecryptedData(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_DATA))));
                        form.setStatus(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_STATUS)));
                        form.setTimestamp(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_TIMESTAMP)));
                        boolean isFormPrinted = false; //earlier we didn't have this key

                        if (!"".equals(cursor.getString(cursor
                                .getColumnIndex(KEY_IS_FORM_PRINTED)))) {
                            isFormPrinted = Boolean.parseBoolean(cursor.getString(cursor
                                    .getColumnIndex(KEY_IS_FORM_PRINTED)));
                        }
                        form.setFormPrinted(isFormPrinted); // set column printed (added in Database VERSION 3)
                    } while (cursor.moveToNext()); // Move the cursor to the next item
                } else {
                    // Unlike getFormByID, a miss turns the prepared object back into null.
                    form = null;
                }
                cursor.close();
                db.close();
                return form;
            } else {
                form = null;
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("FormbyTask", "Error :" + e.toString());
        }
        return null;
    }


    /**
     * formid is compared with the local id column, not formId, and taskid with taskId; returns
     * null on a miss or a failure. The printed flag and hidden controls are not read.
     */
    public FormDb getForm(String formid, String taskid) {
        SQLiteDatabase db = this.getReadableDatabase();
        FormDb form = null;
        try {
            Cursor cursor = db
                    .query(TABLE_FORMS, null, KEY_ID + "=? AND " + KEY_TASK_ID + "=?",
                            new String[]{String.valueOf(formid), String.valueOf(taskid)}, null, null, null);
            if (cursor != null) {
                form = new FormDb();
                if (cursor.moveToFirst()) {
                    do {
                        form.setId(
                                cursor
                                        .getInt(cursor
                                                .getColumnIndex(KEY_ID)));
                        form.setFormId(cursor.getInt(cursor
                                .getColumnIndex(KEY_FORM_ID)));
                        form.setTaskId(cursor.getInt(cursor
                                .getColumnIndex(KEY_TASK_ID)));
                        form.setName(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_NAME)));
                        form.setData(enc.getDecryptedData(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_DATA))));
                        form.setStatus(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_STATUS)));
                        form.setTimestamp(cursor.getString(cursor
                                .getColumnIndex(KEY_FORM_TIMESTAMP)));
                    } while (cursor.moveToNext()); // Move the cursor to the next item
                } else {
                    form = null;
                }
                cursor.close();
                db.close();
                return form;
            } else {
                form = null;
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "DatabaseHandler/addSubForm: " + e.toString());
        }
        return null;
    }

    /**
     * Returns the data column decrypted, the form data given to addForm or updateForm. Returns ""
     * when no row matches.
     */
    public String getFormData(String formid, String taskid) {

        // The return inside try runs the finally close as well; with several matches the data of
        // the last row is returned.
        SQLiteDatabase db = this.getReadableDatabase();
        String res = "";
        try {
            // Matches the local id together with taskId, the same pair getForm uses.
            String query = "SELECT data FROM " + TABLE_FORMS + " WHERE id" + " = ? AND " + KEY_TASK_ID + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(formid), String.valueOf(taskid)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                res = enc.getDecryptedData(cursor.getString(0));
                cursor.moveToNext();
            }
            return res;
        } catch (Exception e1) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "Databasehandler/getSubForm" + e1.toString());
        } finally {
            db.close();
        }
        return res;
    }

    /**
     * Only a non-empty netID is written, to the form with this local id; a null netID throws
     * inside the try and is only logged.
     */
    public void setFormNetID(String formid, String netID) {
        // open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            if (!netID.equals("")) {
                values.put(KEY_NET_ID, netID);
                // Updating row
                int i = db.update(TABLE_FORMS, values, KEY_ID + " = ?", new String[]{String.valueOf(formid)});
                if (AppConf.DEBUG)
                    Log.d("SUBFORM", "rows affected" + i);
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("SUBFORM", "DatabaseHandler/setStatusSubForm " + e.toString());
        } finally {
            db.close();
        }
    }

    /**
     * Returns "" when no row matches and null when the row exists but netID was never set, since
     * addForm does not write that column.
     */
    public String getFormNetID(String formid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String res = "";
        try {
            String query = "SELECT netID FROM " + TABLE_FORMS + " WHERE id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(formid)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                res = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return res;
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("FormbyTask", "Error :" + e.toString());
        }

        return res;

    }

    // subForm
    // Adding new SubForm on SQL
    public String addSubForm(String subFormData) {
        // A new sub-form starts as "unsent" with an empty netID; the returned text is the new row
        // id, "-1" if SQLite rejected the row, or "" if an exception occurred.
        String res = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FORM_DATA, subFormData); // subform data
            values.put(KEY_NET_ID, ""); // network identification netid
            values.put(KEY_FORM_STATUS, "unsent"); // Form status
            // Inserting Row
            long id = db.insert(TABLE_SUB_FORM, null, values);
            // The id goes back to callers as text and is the entryId the other sub-form methods
            // take.
            res = "" + id;
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "DatabaseHandler/addSubForm: " + e.toString());
        }
        return res;
    }

    /**
     * Replaces the payload and resets netID to "" and status to "unsent", so an edited sub-form is
     * treated as not yet sent.
     */
    public String updateSubform(String subFormData, String entryId) {
        String res = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FORM_DATA, subFormData); // subform data
            values.put(KEY_NET_ID, ""); // network identification netid
            values.put(KEY_FORM_STATUS, "unsent"); // Form status
            // update returns the number of rows changed, so the result is "1" for a known entry
            // and "0" for an unknown one, not a row id.
            long id = db.update(TABLE_SUB_FORM, values, KEY_ID + " = ?", new String[]{entryId});
            res = "" + id;
            db.close();  // Closing database connection
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "DatabaseHandler/updateSubform: " + e.toString());
        }
        return res;
    }

    /**
     * Removes the sub-form row with this local id; an unknown id deletes nothing.
     */
    public void deleteSubForm(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int i = db.delete(TABLE_SUB_FORM, KEY_ID + " = ?", new String[]{id});
            if (AppConf.DEBUG)
                Log.i("SUBFORM", i + " entry deleted");
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.i("SUBFORM", "DatabaseHandler/deleteSubForm" + e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
    }

    /**
     * Returns the raw stored payload, since sub-forms are not encrypted, or "" when no entry
     * matches.
     */
    public String getSubForm(String entryID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String res = "";
        try {
            String query = "SELECT data FROM " + TABLE_SUB_FORM + " WHERE id" + " = ? ";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entryID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                res = cursor.getString(0);
                cursor.moveToNext();
            }
            return res;
        } catch (Exception e1) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "Databasehandler/getSubForm" + e1.toString());
        } finally {
            db.close();
        }
        return res;
    }

    /**
     * True only when the stored status is "sent"; "unsent", any other text, an unknown entry or a
     * failure all give false.
     */
    public boolean getStatusSubForm(String entryId) {
        boolean status = false;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String query = "SELECT status FROM " + TABLE_SUB_FORM + " WHERE id" + " = ? ";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entryId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String auxStatus = cursor.getString(0);
                if (auxStatus.equals("sent")) {
                    status = true;
                } else if (auxStatus.equals("unsent")) {
                    status = false;
                }
                cursor.moveToNext();
            }
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("SUBFORM", "DatabaseHandler/getStatusSubForm: " + e.toString());
        }
        return status;

    }

    /**
     * Only true is written: passing false leaves the stored status unchanged, and updateSubform is
     * the path that sets "unsent" again.
     */
    public void setStatusSubForm(boolean stat, String entryid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            if (stat) {
                values.put(KEY_FORM_STATUS, "sent");
                // Updating row
                int i = db.update(TABLE_SUB_FORM, values, KEY_ID + " = ?", new String[]{String.valueOf(entryid)});
                if (AppConf.DEBUG)
                    Log.d("SUBFORM", "rows affected" + i);
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("SUBFORM", "DatabaseHandler/setStatusSubForm " + e.toString());
        } finally {
            db.close();
        }
    }

    /**
     * Writes the network id of a sub-form; an empty netID is ignored so a stored id is never
     * cleared here.
     */
    public void setNetID(String entryid, String netID) {
        // open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (!netID.equals("")) {
                values.put(KEY_NET_ID, netID);
                // Updating row
                int i = db.update(TABLE_SUB_FORM, values, KEY_ID + " = ?", new String[]{String.valueOf(entryid)});
                if (AppConf.DEBUG)
                    Log.d("SUBFORM", "rows affected" + i);
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("SUBFORM", "DatabaseHandler/setStatusSubForm " + e.toString());
        } finally {
            db.close();
        }
    }

    /**
     * Returns "" for an unknown entry and the stored text otherwise, which addSubForm and
     * updateSubform set to "".
     */
    public String getNetID(String entryID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String res = "";
        try {
            String query = "SELECT netID FROM " + TABLE_SUB_FORM + " WHERE id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entryID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                res = cursor.getString(0);
                cursor.moveToNext();
            }
            return res;
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("SUBFORM", "DatabaseHandler/setStatusSubForm " + e.toString());
        } finally {
            db.close();
        }
        return res;
    }

    /**
     * Runs the given SQL text as is and renders every row as "column: value" lines followed by
     * three blank lines; returns "Empty Result" when no row comes back.
     */
    @SuppressLint("NewApi")
    public String anyQuery(String query) {
        String res = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() != 0) {
            // Position -1 makes the first moveToNext land on row 0, so the loop reads every row.
            cursor.moveToPosition(-1);// Before the first item, so the loop reads every row
            // fetching all data
            while (cursor.moveToNext()) {
                int colCount = cursor.getColumnCount();
                for (int i = 0; i < colCount; i++) {
                    int type = cursor.getType(i);

                    // Cursor.getType returns 1 for integers, 2 for floats and 3 for strings; null
                    // (0) and blob (4) columns fall through and are left out. Example: a row with
                    // id 3 and status "sent" renders as "id: 3\nstatus: sent\n" plus the row
                    // separator.
                    switch (type) {
                        case 1:// integer column
                            res += cursor.getColumnName(i) + ": "
                                    + cursor.getInt(i) + "\n";
                            break;
                        case 2:// float column
                            res += cursor.getColumnName(i) + ": "
                                    + cursor.getFloat(i) + "\n";
                            break;
                        case 3:// string column
                            res += cursor.getColumnName(i) + ": "
                                    + cursor.getString(i) + "\n";
                            break;
                    }
                }
                res += "\n\n\n";
            }
            db.close();
            return res;
        } else {
            cursor.close();
            db.close();
            return "Empty Result";
        }

    }

    //****************************************************************
    //****************** Metalist Table Related Methods *****************
    //****************************************************************

    public void insertMetaTable(MetaListDb metaListDB) {
        // Inserts one meta list row as given; callers check existMetaList first because the table
        // has no key to reject a duplicate listId.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_METALIST_ID, metaListDB.getListId());
            // Lower-casing here means lookups by name must use lower case as well; getName
            // returning null throws and the insert is skipped with a log.
            values.put(KEY_METALIST_NAME, metaListDB.getName()
                    .toLowerCase());
            values.put(KEY_METALIST_VERSION, metaListDB.getVersion());
            values.put(KEY_METALIST_UPDATEDON, metaListDB.getUpdatedOn());
            // Inserting Row
            long i = db.insert(TABLE_META_LIST, null, values);

            if (AppConf.DEBUG)
                Log.i(TAG, "Insert Succeeded : " + i);

            if (AppConf.DEBUG)
                Log.i("LIST", "Insert MetaList Succeeded : " + i);

        } catch (Exception e) {
            // Error in between database transaction
            if (AppConf.DEBUG)
                Log.e(TAG, "insertMetaTable " + e);

            if (AppConf.DEBUG)
                Log.e("LIST", "insertMetaTable " + e);
        } finally {
            // Closing database connection
            db.close();
        }
    }



    /**
     * Renders each meta list row as its first two columns, listId and listName in creation order,
     * separated by a space and ended with a newline; "" for an empty table.
     */
    public String retriveMetaListAll() {
        String list = "";
        try {
            String query = "SELECT * FROM " + TABLE_META_LIST;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list = list + cursor.getString(0);
                list = list + " " + cursor.getString(1);
                list = list + "\n";
                cursor.moveToNext();
            }
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "retriveMetaListAll" + e.toString());
        }
        return list;
    }

    // Method to Check whether MetaList Exist or not in Database

    public boolean existMetaList(MetaListDb metaListDB) {
        // A null metaListDB is only logged; getListId then throws inside the try, so the method
        // returns false instead of failing.
        boolean exist = false;
        if (metaListDB == null) {
            if (AppConf.DEBUG)
                Log.e("LIST", "existMetaList metalist is null");
        }

        int i = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String query = "SELECT count() FROM " + TABLE_META_LIST + " WHERE "
                    + KEY_METALIST_ID + " = ?";
            // Any positive count means the listId is stored, however many duplicate rows exist.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(metaListDB.getListId())});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                i = cursor.getInt(0);
            }
            cursor.close();

            exist = (i > 0);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "existMetaList " + e);

            if (AppConf.DEBUG)
                Log.e("LIST", "existMetaList " + e);
        } finally {
            db.close();
        }

        return exist;
    }

    public void updateMetalistTable(String Categories, MetaListDb metalistdb) {
    }

    public void deleteMetalistTable(String Categories) {
    }

    public void updateTableList(ListItemDb listitemdb) {
    }


    //****************************************************************
    //***************** Items Table Related Methods ******************
    //****************************************************************

    // Inserts the metalist of the given list if it is not stored yet

    public void insertTableList(ListItemDb listItemDb) {
        // The existence check and the insert run under this object's lock, so two threads calling
        // this method on the same handler cannot both find the list absent and insert it twice;
        // other methods do not take the lock.
        synchronized (this) {
            try {
                boolean isMetaListExist = existMetaList(listItemDb.metalist);
                if (!isMetaListExist) {
                    insertMetaTable(listItemDb.metalist);
                }
            } catch (Exception e) {
                if (AppConf.DEBUG) {
                    Log.e(TAG, "insertTableList " + e);
                }
                if (AppConf.DEBUG) {
                    Log.e("LIST", "insertTableList " + e);
                }
            }

        }
    }

    /**
     * Applies a batch of list items in one transaction: deleted items are removed with their
     * attributes, unknown codes are inserted, and known codes update the row and rebuild its
     * attributes.
     */
    private void insertListItems(ListItemDb listitemdb) {
        // Read before the write handle is opened because getExistingListItemKeys closes the
        // database in its finally block, which would close a handle opened earlier.
        HashSet<String> existingListItemsKeys = getExistingListItemKeys(listitemdb.metalist.getListId());//returns unique keys of items of old list
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Write-ahead logging is switched on before beginTransaction, since the mode cannot
            // change while a transaction is open.
            db.enableWriteAheadLogging();
            ArrayList<Items> dblist = listitemdb.getItemDB();
            // All items are written in one transaction, so a failure rolls back every change made
            // since the last yield point.
            db.beginTransaction();
            for (int i = 0; i < dblist.size(); i++) {
                Items item = dblist.get(i);

                String code = "";
                // Null code and value are stored as "", so an item with no code is matched against
                // a stored "" code on the next sync.
                if (item.getCode() == null)
                    code = "";
                else
                    code = item.getCode();
                String value = "";
                if (item.getValue() == null)
                    value = "";
                else
                    value = item.getValue();

                Integer id = item.getID();
                Integer listID = item.getListID();
                boolean IsDeleted = item.getIsDeleted();


                ContentValues values = new ContentValues();
                values.put(KEY_ITEM_ID, id);
                values.put(KEY_ITEM_LISTID, listID);
                values.put(KEY_ITEM_CODE, code);
                values.put(KEY_ITEM_VALUE, value);
                // Example: with stored codes {"A","B"}, an item with code "B" and id 12 updates
                // row 12 and replaces its attributes, code "C" with id 13 is inserted with its
                // attributes, and any item marked deleted has its row and attributes removed by
                // id.
                if (!item.getIsDeleted()) {//not Deleted
                    // Presence is judged by code within this list, while the update and delete
                    // paths below match by item id alone.
                    if (!existingListItemsKeys.contains(code)) {
                        // Inserting Row against Attribute
                        long k = db.insert(TABLE_LIST, null, values);
                        if (AppConf.DEBUG)
                            Log.i("LIST",
                                    "Database lists Insert " + k);
                        insertInAttributeTable(item, db);
                    } else { // item already exist so update
                        // Update and delete go by item id, not by code, so the incoming item must
                        // carry the id the stored row has.
                        db.update(TABLE_LIST, values, KEY_ITEM_ID + " = ?",
                                new String[]{String.valueOf(id)});

                        // Old attribute rows are deleted before inserting the new set, so an
                        // attribute dropped at the source disappears here as well.
                        db.delete(TABLE_ATTRIBUTE, ATTRIBUTE_ITEM_ID + " = ?",
                                new String[]{String.valueOf(item.getID())});
                        insertInAttributeTable(item, db);
                    }
                } else {// item marked as deleted
                    // A deleted item removes its list row and every attribute row with that item
                    // id.
                    db.delete(TABLE_LIST, KEY_ITEM_ID + " = ?", new String[]{String.valueOf(id)});
                    db.delete(TABLE_ATTRIBUTE, ATTRIBUTE_ITEM_ID + " = ?", new String[]{String.valueOf(id)});
                }
                // Lets other threads waiting on the database run; the work done so far is
                // committed at that point and a new transaction begins, so a later failure cannot
                // roll back yielded items.
                db.yieldIfContendedSafely();
            }
            // Reached only when every item was processed; on an exception endTransaction rolls
            // back the uncommitted part.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Error in between data
            // transaction
            if (AppConf.DEBUG)
                Log.e(TAG, "insertListItems " + e);
            if (AppConf.DEBUG)
                Log.e("LIST", "insertListItems " + e);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    // Method For Getting Attributes of an Item
    public HashMap<String, String> getItemAttributes(String ID) {
        // Returns an empty map when the item has no attributes; duplicate keys for one item keep
        // the value of the last row read.
        HashMap<String, String> attMap = new HashMap<String, String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ATTRIBUTE, new String[]{ATTRIBUTE_KEY,
                        ATTRIBUTE_VALUE}, ATTRIBUTE_ITEM_ID + " = ?",
                new String[]{ID}, null, null,
                null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            String key = cursor.getString(cursor
                    .getColumnIndex(ATTRIBUTE_KEY));
            String value = cursor.getString(cursor
                    .getColumnIndex(ATTRIBUTE_VALUE));

            attMap.put(key, value);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return attMap;
    }

    /**
     * Uses the caller's handle and never closes it, since it runs inside insertListItems'
     * transaction; a failure is logged and does not abort the caller's loop.
     */
    private void insertInAttributeTable(Items item, SQLiteDatabase db) {

        {
            try {

                HashMap<String, String> attribute_map = item
                        .getAttributes();
                // One attribute row is inserted per key of the item's map.
                Set<String> set_keys = attribute_map.keySet();

                for (String key : set_keys) {
                    ContentValues values = new ContentValues();
                    values.put(ATTRIBUTE_ITEM_ID, item.getID());
                    values.put(ATTRIBUTE_KEY, key);
                    values.put(ATTRIBUTE_VALUE,
                            attribute_map.get(key));
                    db.insert(TABLE_ATTRIBUTE, null, values);
                }
            } catch (Exception e) {
                if (AppConf.DEBUG)
                    Log.e("LIST",
                            "DatabaseHandler/insertInAttributeTable" + e.toString());

            }

        }

    }

    // For retrieving Whole list

    public String retriveListAll() {
        // Renders every list item row with all its columns space-separated, one row per line; ""
        // when empty or on failure.
        SQLiteDatabase db = null;
        String list = "";
        try {
            String query = "SELECT * FROM " + TABLE_LIST;
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    list = list + "  " + cursor.getString(i);
                list = list + "\n";
                cursor.moveToNext();
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("LIST", e.toString());
        } finally {
            db.close();
        }
        return list;
    }

    public void updateTableListbyCat(ListItemDb listitemdb) {
    }

    public void updateTableListbyRefCat(ListItemDb listitemdb) {
    }

    public void updateTableListbyValCat(ListItemDb listitemdb) {
    }

    public void upadateTableListbyMultipleConditions(ListItemDb listitemdb,
                                                     HashMap<String, String> multipleConditions) {
    }

    /**
     * Returns the updatedOn of the last row the unordered SELECT yields, which is not necessarily
     * the latest timestamp; "" when the table is empty.
     */
    public String getMostUpdatedListTimeStamp() {
        String time = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        List<String> timestamp = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String timeQuery = "SELECT updatedOn FROM " + TABLE_META_LIST;
            Cursor res = db.rawQuery(timeQuery, null);
            res.moveToPosition(-1);
            // The loop keeps only the value of the final row.
            while (res.moveToNext()) {
                time = res.getString(0);
            }
            res.close();
            db.close();
            return time;
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("LIST", "Getting updated last time" + e.toString());
        }
        return time;
    }

    /**
     * Uses the caller's handle and closes only its cursor, so the caller's database stays open;
     * true when a list item with this id exists in any list.
     */
    public boolean itemExist(int ID, SQLiteDatabase db) {
        boolean exist = false;
        int i = 0;
        Cursor cursor = null;
        try {
            String query = "SELECT count() FROM " + TABLE_LIST + " WHERE "
                    + KEY_ITEM_ID + " = " + String.valueOf(ID);
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                i = cursor.getInt(0);
            }
            if (AppConf.DEBUG)
                Log.i("LISTITEMEXIST", "itemExist :i=" + i);

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("LIST", "itemExist :" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        exist = (i > 0);
        return exist;
    }

    /**
     * Returns the item_value of list rows whose id column equals Categories; a null map or an
     * empty Categories gives an empty list, and the attribute entries do not enter the query.
     */
    public List<String> getListbyAttributes(Map<String, String> Attributes,
                                            String Categories) {

        SQLiteDatabase db = this.getReadableDatabase();
        List<String> list = new ArrayList<String>();
        ArrayList<String> Keys = new ArrayList<String>();

        if (Attributes != null) {

            if (!Categories.equalsIgnoreCase("")) {

                try {
                    Set<String> set = Attributes.keySet();

                    Iterator itr = set.iterator();
                    while (itr.hasNext()) {
                        Keys.add(itr.next().toString());
                    }

                    String query = "SELECT item_value FROM " + TABLE_LIST
                            + " WHERE " + KEY_ITEM_ID + " = ? ";

                    Cursor res = db.rawQuery(query, new String[]{Categories});

                    res.moveToFirst();
                    while (!res.isAfterLast()) {
                        list.add(res.getString(0));
                        res.moveToNext();
                    }

                    db.close();
                } catch (Exception e) {
                    if (AppConf.DEBUG)
                        Log.e(TAG, "Getting list against Attributes");
                    if (AppConf.DEBUG)
                        Log.e("LIST", "Getting list against Attributes");
                }

                return list;
            }
        }
        return list;
    }

    /**
     * A null argument is only logged; the NullPointerException that follows is caught and nothing
     * is written.
     */
    public void prepareListUpdate(ListItemDb listitemdb) {
        if (listitemdb == null) {
            if (AppConf.DEBUG)
                Log.i("LIST", "prepareListUpdate: list null");
        }


        try {
            // Updates the meta row when the list is stored, otherwise inserts it, and always
            // applies the items afterwards; each step opens and closes its own handle.
            boolean isMetaListExist = existMetaList(listitemdb.metalist);
            if (isMetaListExist) {
                updateMetaList(listitemdb.metalist);
            } else {
                insertTableList(listitemdb);
            }

            // Runs after the meta row is settled, so the list row exists in table_meta_list by the
            // time items are written.
            insertListItems(listitemdb);

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "Prepare List Update" + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "Prepare List Update: error:" + e.toString());
        }

    }

    /**
     * A null argument is only logged; the later NullPointerException is caught by the inner
     * handler, which still closes the handle.
     */
    public void updateMetaList(MetaListDb metaListDB) {
        if (metaListDB == null) {
            if (AppConf.DEBUG)
                Log.i("LIST", "updateMetaList: Parameter null");
        }
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put(KEY_METALIST_NAME, metaListDB.getName()
                        .toLowerCase());
                values.put(KEY_METALIST_VERSION, metaListDB.getVersion());
                values.put(KEY_METALIST_UPDATEDON, metaListDB.getUpdatedOn());
                // Updating row
                db.update(TABLE_META_LIST, values, KEY_METALIST_ID + " = ?",
                        new String[]{String.valueOf(metaListDB.getListId())});
                if (AppConf.DEBUG)
                    Log.d("DatabaseHandler", "updateMetaList SUCCESS");

            } catch (Exception e) {
                // Error in between database transaction
                if (AppConf.DEBUG)
                    Log.e("DatabaseHandler", "updateMetaList " + e);

                if (AppConf.DEBUG)
                    Log.e("LIST", "updateMetaList " + e);
            } finally {
                // Closing database connection
                db.close();
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler", "update Meta List : " + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "update Meta List : " + e.toString());
        }
    }

    /**
     * Matches Categories against the id column of list items, not item_listid, so it removes items
     * by item id; attribute rows are left in place.
     */
    public void deleteListForUpdate(String Categories) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int rowDeleted = db.delete(TABLE_LIST, KEY_ITEM_ID + "=?",
                    new String[]{String.valueOf(Categories)});
            if (AppConf.DEBUG)
                Log.i(TAG, rowDeleted + " items Deleted");
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "deleteList For Update : " + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "deleteList For Update : " + e.toString());
        }

    }

    /**
     * Removes every meta row with this listId; its items and attributes are not touched.
     */
    public void deleteMetaListForUpdate(MetaListDb metaListDB) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int rowDeleted = db.delete(TABLE_META_LIST, KEY_METALIST_ID + "=?",
                    new String[]{String.valueOf(metaListDB.getListId())});
            if (AppConf.DEBUG)
                Log.i(TAG, rowDeleted + " items Deleted");
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "deleteList For Update : " + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "deleteList For Update : " + e.toString());
        }

    }

    /**
     * Returns 0 when the list is not stored; with duplicate rows the last one read wins.
     */
    public int getMetalistVersion(MetaListDb metaListDB) {
        int version = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String query = "SELECT listVersion FROM " + TABLE_META_LIST
                    + " WHERE " + KEY_METALIST_ID + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(metaListDB.getListId())});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                version = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            // Error in between database transaction
            if (AppConf.DEBUG)
                Log.e(TAG, "getMetalistVersion" + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "getMetalistVersion" + e.toString());
        }
        return version;
    }

    /**
     * Returns the stored lower-case name, or "" when the list is not stored.
     */
    public String getMetalistName(MetaListDb metaListDB) {
        String Name = "";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String query = "SELECT listName FROM " + TABLE_META_LIST
                    + " WHERE " + KEY_METALIST_ID + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(metaListDB.getListId())});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Name = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            // Error in between database transaction
            if (AppConf.DEBUG)
                Log.e(TAG, "getMetalistVersion" + e.toString());

            if (AppConf.DEBUG)
                Log.e("LIST", "getMetalistVersion" + e.toString());
        }
        return Name;
    }

    // finds list ID by its Name

    public int listExist(String listName) {
        // Exact match on the stored lower-case name, so listExist("Cities") finds nothing for a
        // list saved as "Cities"; returns 0 when absent and the last listId read when the name
        // repeats.
        int ID = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT listId FROM " + TABLE_META_LIST + " WHERE "
                    + KEY_METALIST_NAME + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(listName)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ID = cursor.getInt(0);
                cursor.moveToNext();
                if (AppConf.DEBUG)
                    Log.i("LIST", "Exist List i = " + ID);
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            // Error in between database transaction
            if (AppConf.DEBUG)
                Log.e(TAG, "Exist Categories" + e);
            if (AppConf.DEBUG)
                Log.e("LIST", "Exist Categories" + e);
        }
        return ID;
    }

    // for getting multiple valued List for spinner or stuff
    public List<String> getListValues(int ListID) {
        // Returns every non-null item value of the list in cursor order; ListID is an int
        // concatenated into the SQL.
        if (AppConf.DEBUG)
            Log.i("Sequence", "Get List Values");
        List<String> list = new ArrayList<String>();
        // Rows whose value is null are skipped, so the list can be shorter than the number of
        // items.
        String query = "SELECT item_value FROM " + TABLE_LIST
                + " WHERE item_listid = " + ListID;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(query, null);

            res.moveToFirst();
            while (!res.isAfterLast()) {
                String value = res.getString(0);
                if (value != null) {
                    list.add(value);
                }
                res.moveToNext();
            }
            res.close();
            db.close();
        }

        catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "getListValues: " + e);
            if (AppConf.DEBUG)
                Log.e("LIST", "getListValues: " + e);
        }
        return list;
    }


    // for getting multiple valued List for spinner or stuff

    public List<String> getListValues(int ListID, String attributeName, String attributeValue) {
        // Returns values of items in the list having an attribute whose key and value both match
        // ignoring ASCII case; an item with two matching attribute rows appears twice.
        if (AppConf.DEBUG)
            Log.i("Sequence", "Get List Values");
        List<String> list = new ArrayList<String>();
        // The inner join keeps only items with at least one attribute row satisfying both
        // conditions.
        String query = "SELECT l.item_value FROM "
                + TABLE_LIST
                + " l INNER JOIN "
                + TABLE_ATTRIBUTE
                + " a ON " + "l.id = a.item_id WHERE l.item_listid = " + ListID + " AND a.attr_key = ? COLLATE NOCASE "
                + " AND a.attr_value = ? COLLATE NOCASE";

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(attributeName), String.valueOf(attributeValue)});

            res.moveToFirst();
            while (!res.isAfterLast()) {
                String value = res.getString(0);
                if (value != null) {
                    list.add(value);
                }
                res.moveToNext();
            }
            res.close();
            db.close();
        }

        catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "getListValues: " + e);
            if (AppConf.DEBUG)
                Log.e("LIST", "getListValues: " + e);
        }
        return list;
    }

    /**
     * Requires every key/value pair to match: each pair adds one EXISTS subquery. Example: {color:
     * red, size: L} gives "WHERE EXISTS(...) AND EXISTS(...)" with arguments [color, red, size,
     * L]. An empty map leaves the statement ending in "WHERE ", the query fails and an empty list
     * is returned.
     */
    public List<String> getListValues(int ListID, Map<String, String> att_value) {
        List<String> list = new ArrayList<String>();
        String query;
        try {
            query = "SELECT l.item_value FROM "
                    + TABLE_LIST + " l WHERE ";
            Set<String> keyset = att_value.keySet();
            String subquery = "";
            List<String> args = new ArrayList<String>();
            int count = 1;
            for (String i : keyset) {
                String attributeName = i;
                String attributeValue = att_value.get(i);
                // Each subquery checks the same list item l, so all pairs must hold for one item
                // rather than across different items.
                String subq = " EXISTS (SELECT 1 FROM " + TABLE_ATTRIBUTE + " a "
                        + "WHERE l.id = a.item_id AND l.item_listid = "
                        + ListID
                        + " AND a.attr_key = ? COLLATE NOCASE "
                        + " AND a.attr_value = ? COLLATE NOCASE) ";
                args.add(String.valueOf(attributeName));
                args.add(String.valueOf(attributeValue));

                subquery += subq;
                // " AND " goes between subqueries only, so none trails after the last pair.
                if (count < keyset.size())
                    subquery += " AND ";
                count++;
            }

            query += subquery;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor res = db.rawQuery(query, args.toArray(new String[0]));

                res.moveToFirst();
                while (!res.isAfterLast()) {
                    String value = res.getString(0);
                    if (value != null) {
                        list.add(value);
                    }
                    res.moveToNext();
                }
                res.close();
                db.close();
            } catch (Exception e) {
                if (AppConf.DEBUG)
                    Log.e(TAG, "getListValues: " + e);
                if (AppConf.DEBUG)
                    Log.e("LIST", "getListValues: " + e);
            }
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Finds the attribute value for the item whose value equals item exactly within the list; the
     * key compares ignoring case. Returns "" when nothing matches and the last value read when
     * several do.
     */
    public String getAttributeValue(int ListID, String item, String attributeName) {
        if (AppConf.DEBUG)
            Log.i("Sequence", "Get List Values");
        List<String> list = new ArrayList<String>();
        String query = "SELECT a.attr_value FROM "
                + TABLE_LIST
                + " l INNER JOIN "
                + TABLE_ATTRIBUTE
                + " a ON " + "l.id = a.item_id WHERE l.item_listid = " + ListID + " AND l.item_value = ?"
                + " AND a.attr_key = ? COLLATE NOCASE";
        String value = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(item), String.valueOf(attributeName)});

            res.moveToFirst();
            // Each row overwrites the previous value, so the final row decides the result.
            while (!res.isAfterLast()) {
                value = res.getString(0);
                res.moveToNext();
            }
            res.close();
            db.close();
        }

        catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "getListValues: " + e);
            if (AppConf.DEBUG)
                Log.e("LIST", "getListValues: " + e);
        }
        return value;
    }

    // returns the item code of the item with the given value in a list
    public String getCodeForValue(int listID, String value) {
        // Reverse lookup from display value to item code within one list; "" when absent, and the
        // last non-null code when the value appears more than once.
        String prescriptionID = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT item_code FROM " + TABLE_LIST + " WHERE "
                    + KEY_ITEM_VALUE + " = ? AND item_listid = " + listID;
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(value)});

            res.moveToFirst();
            while (!res.isAfterLast()) {
                String val = res.getString(0);
                if (val != null) {
                    prescriptionID = val;
                }
                res.moveToNext();
            }
            res.close();
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "getCodeForValue()" + e.toString());
            if (AppConf.DEBUG)
                Log.e("LIST", "getCodeForValue()" + e.toString());
        }
        return prescriptionID;
    }

    /**
     * Lookup from item code to display value within one list; "" when absent, and the last
     * non-null value when the code repeats.
     */
    public String getValueFromCode(int listID, String prescriptionID) {
        String value = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT item_value FROM " + TABLE_LIST + " WHERE "
                    + KEY_ITEM_CODE + " = ? AND item_listid = " + listID;
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(prescriptionID)});

            res.moveToFirst();
            while (!res.isAfterLast()) {
                String prescName = res.getString(0);
                if (prescName != null) {
                    value = prescName;
                }
                res.moveToNext();
            }
            res.close();
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TAG, "getValueFromCode()" + e.toString());
            if (AppConf.DEBUG)
                Log.e("LIST", "getValueFromCode()" + e.toString());
        }
        return value;
    }

    // Returns unique item codes of a list
    public HashSet<String> getExistingListItemKeys(String ListID) {
        // Gathers the distinct non-null item codes of a list; closes the database in finally,
        // which is why insertListItems calls it before opening its own handle.
        HashSet<String> existingKeys = new HashSet<String>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT item_code FROM " + TABLE_LIST + " WHERE "
                    + KEY_ITEM_LISTID + " = ?";
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(ListID)});

            res.moveToFirst();
            while (!res.isAfterLast()) {
                String itemKey = res.getString(res
                        .getColumnIndex(KEY_ITEM_CODE));
                if (itemKey != null) {
                    existingKeys.add(itemKey);
                }
                res.moveToNext();
            }
            res.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TAG getExistingListItemKeys", e.toString());
            if (AppConf.DEBUG)
                Log.e("LIST getExistingListItemKeys", e.toString());
        } finally {
            db.close();
        }
        return existingKeys;
    }

    /**
     * ***************************************************** ****** OBJECT Table methods ******
     * *****************************************************
     */

    public long addObject(ObjectTypeDB object) { // adding new object type
        // (unique) in
        // database
        Long i = 0L;
        // Returns the new sr key, -1 when SQLite rejects the row, or 0 when an exception occurs;
        // there is no check for an existing type with the same id.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues value = new ContentValues();
            value.put(KEY_ID, object.getID());
            value.put(KEY_OBJECTTYPE_NAME, object.getName());
            value.put(KEY_DETAIL, object.getDetail());
            value.put(KEY_OBJECT_VERSION, object.getVersion());
            value.put(KEY_OBJECT_DES1, object.getDescriptionFormat1());
            value.put(KEY_OBJECT_DES2, object.getDescriptionFormat2());
            value.put(KEY_OBJECT_TITLEFORMAT, object.getTitleFormat());
            value.put(KEY_OBJECT_ISDELETED, "" + object.isDeleted());
            value.put(KEY_OBJECT_PLUGIN, object.getPluginsettings());
            value.put(KEY_OBJECTTYPE_FORMTYPE_ID, object.getFormTypeId());
            // A later put of the same key replaces the earlier one, so canEdit ends up as the text
            // from the last put and plugin settings and formTypeId keep their single values.
            value.put(KEY_OBJECTTYPE_CANEDIT, object.isCanEdit());
            value.put(KEY_OBJECT_PLUGIN, object.getPluginsettings());
            value.put(KEY_OBJECTTYPE_FORMTYPE_ID, object.getFormTypeId());
            // Stored as "true"/"false" text, the form the readers parse with Boolean.parseBoolean.
            value.put(KEY_OBJECTTYPE_CANEDIT, "" + object.isCanEdit());

            i = db.insert(TABLE_OBJECTTYPE, null, value);
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "DatabaseHandler/addObject:error " + e.toString());
        }
        return i;
    }


    /**
     * Counts types by the server id text; false when none matches or the query fails.
     */
    public boolean existObjectType(String ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        int i = 0;
        String existQuery = "SELECT count() FROM " + TABLE_OBJECTTYPE
                + " WHERE " + KEY_ID + " = ? ";
        if (AppConf.DEBUG)
            Log.d("OBJECTTYPE", "existQuery: " + existQuery);
        try {
            Cursor cursor = db.rawQuery(existQuery, new String[]{String.valueOf(ID)});

            cursor.moveToFirst();
            i = cursor.getInt(0);
            cursor.close();
            db.close();
        } catch (Exception e1) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "Databasehandler/existObjectType:" + e1.toString());
        }
        return i > 0;
    }

    /**
     * Rewrites all columns of every type row whose id matches, including id itself; an unknown id
     * changes nothing and adds no row.
     */
    public void updateObjectType(ObjectTypeDB object) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues value = new ContentValues();
            value.put(KEY_ID, object.getID());
            value.put(KEY_OBJECTTYPE_NAME, object.getName());
            value.put(KEY_DETAIL, object.getDetail());
            value.put(KEY_OBJECT_VERSION, object.getVersion());
            value.put(KEY_OBJECT_DES1, object.getDescriptionFormat1());
            value.put(KEY_OBJECT_DES2, object.getDescriptionFormat2());
            value.put(KEY_OBJECT_TITLEFORMAT, object.getTitleFormat());
            value.put(KEY_OBJECT_ISDELETED, "" + object.isDeleted());
            value.put(KEY_OBJECT_PLUGIN, object.getPluginsettings());
            value.put(KEY_OBJECTTYPE_FORMTYPE_ID, object.getFormTypeId());
            value.put(KEY_OBJECTTYPE_CANEDIT, "" + object.isCanEdit());
            // Updating row
            long r = db.update(TABLE_OBJECTTYPE, value, KEY_ID + " = ?", new String[]{String.valueOf(object.getID())});
            if (AppConf.DEBUG)
                Log.d("OBJECTTYPE", r + " rows updated");
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("OBJECTTYPE", "Databasehandler/updateObjectType :" + e.toString());
        }
    }

    /**
     * Returns the stored version, or 0 when the type is absent.
     */
    public int getObjectTypeVersion(String ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT version FROM " + TABLE_OBJECTTYPE + " WHERE "
                + KEY_ID + " = ?";
        int version = 0;
        try {
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                version = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "Databasehandler/getObjectTypeVersion: " + e.toString());
        }
        return version;

    }

    // get all Object type ID
    public List<Integer> getObjectTypeID() {

        // Parses each stored id text as an int; a non-numeric id throws NumberFormatException,
        // which is not caught here.
        List<Integer> listIds = new ArrayList<Integer>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_OBJECTTYPE, new String[]{KEY_ID}, null,
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String ID = cursor.getString(0);
            Integer id = Integer.parseInt(ID);
            listIds.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return listIds;

    }

    /**
     * Deletes the type row by its id text; its instances in table_object_instance remain until
     * deleteAllObjectInstances removes them.
     */
    public void deleteObjectType(ObjectTypeDB object) {
        SQLiteDatabase db = this.getWritableDatabase();
        int r = db.delete(TABLE_OBJECTTYPE, KEY_ID + " = ?",
                new String[]{object.getID()});

        db.close();
        if (AppConf.DEBUG)
            Log.d("OBJECTTYPE", "deleting ObjectType with id = " + object.getID() + " return r = " + r);
    }

    /**
     * Same deletion keyed by an Integer, converted to its decimal text to match the TEXT id
     * column.
     */
    public void deleteObjectType(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int r = db.delete(TABLE_OBJECTTYPE, KEY_ID + " = ?", new String[]{String.valueOf(id.intValue())});

        db.close();
        if (AppConf.DEBUG)
            Log.d("OBJECTTYPE", "deleting ObjectType with id = " + id + " return r = " + r);
    }

    /**
     * Same deletion for a MetaObjectType, matching the TEXT id column.
     */
    public void deleteObjectType(MetaObjectType object) {
        SQLiteDatabase db = this.getWritableDatabase();
        int r = db.delete(TABLE_OBJECTTYPE, KEY_ID + " = ?",
                new String[]{object.getID()});

        db.close();
        if (AppConf.DEBUG)
            Log.d("OBJECTTYPE", "deleting ObjectType with id = " + object.getID() + " return r = " + r);
    }

    /**
     * Returns lightweight descriptors of every type; on failure the descriptors built so far are
     * returned.
     */
    public List<MetaObjectType> getObjectTypeMetaList() {
        List<MetaObjectType> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Positions 0 to 7 follow this projection's order, which the getString and getInt
            // calls below depend on; canEdit and formTypeId are read by name.
            Cursor res = db.query(TABLE_OBJECTTYPE, new String[]{KEY_ID,
                            KEY_OBJECTTYPE_NAME, KEY_OBJECT_TITLEFORMAT, KEY_OBJECT_DES1, KEY_OBJECT_DES2, KEY_OBJECT_VERSION,
                            KEY_OBJECT_ISDELETED, KEY_OBJECT_PLUGIN, KEY_OBJECTTYPE_FORMTYPE_ID, KEY_OBJECTTYPE_CANEDIT}, null,
                    null, null, null, null);

            res.moveToFirst();
            while (!res.isAfterLast()) {
                MetaObjectType obj = new MetaObjectType();
                obj.setID(res.getString(0));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(0));
                obj.setName(res.getString(1));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(1));
                obj.setTitleFormat(res.getString(2));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(2));
                obj.setDesc1(res.getString(3));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(3));
                obj.setDesc2(res.getString(4));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(4));
                obj.setVersion(res.getInt(5));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getInt(5) + "");
                // "true" in any case gives true; null and other text give false.
                obj.setDeleted(Boolean.parseBoolean(res.getString(6)));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(6) + "");
                obj.setPluginsettings(res.getString(7));
                if (AppConf.DEBUG)
                    Log.i("OBJECTTYPE", res.getString(7) + "");
                // true or false
                boolean canEdit = Boolean.parseBoolean(res.getString(res.getColumnIndex(KEY_OBJECTTYPE_CANEDIT)));
                obj.setCanEdit(canEdit);
                obj.setObjectformTypeId(res.getInt(res.getColumnIndex(KEY_OBJECTTYPE_FORMTYPE_ID)));
                list.add(obj);
                res.moveToNext();
            }
            res.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "Databasehandler/getObjectTypeMetaList(): " + e.toString());
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Returns null when no type has this id, because reading from the empty cursor throws and the
     * catch leaves the default.
     */
    public ObjectTypeDB getObjectType(String objectTypeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectTypeDB objectTypeDB = null;
        try {
            Cursor cursor = db.query(TABLE_OBJECTTYPE, null, "id=?",
                    new String[]{objectTypeId}, null, null, null);
            cursor.moveToFirst();

            String objectTypeName = cursor.getString(cursor.getColumnIndex(KEY_OBJECTTYPE_NAME));
            String ojbectTypeTitleFormat = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_TITLEFORMAT));
            String objectTypeDetail = cursor.getString(cursor.getColumnIndex(KEY_DETAIL));
            String objectTypeDesc1 = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1));
            String objectTypeDesc2 = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2));
            Boolean objectTypeIsDeleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_ISDELETED)));
            String objectTypePluginSettings = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_PLUGIN));
            int objectTypeVersion = cursor.getInt(cursor.getColumnIndex(KEY_OBJECT_VERSION));
            // The canEdit column text is parsed to a boolean and passed to the constructor in that
            // position.
            boolean objectTypeDisableEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTTYPE_CANEDIT)));
            int objectTypeFormType = cursor.getInt(cursor.getColumnIndex(KEY_OBJECTTYPE_FORMTYPE_ID));

            objectTypeDB = new ObjectTypeDB(objectTypeId, objectTypeName, objectTypeDetail, ojbectTypeTitleFormat, objectTypeDesc1, objectTypeDesc2, objectTypeVersion,
                    objectTypeIsDeleted, objectTypePluginSettings, objectTypeDisableEdit, objectTypeFormType);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getObjectType", e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
        return objectTypeDB;
    }

    /**
     * Builds a full ObjectTypeDB for every row; on failure the types built so far are returned.
     */
    public List<ObjectTypeDB> getAllObjectTypes() {
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectTypeDB objectTypeDB;
        List<ObjectTypeDB> objectTypes = new ArrayList<ObjectTypeDB>();
        try {
            Cursor cursor = db.query(TABLE_OBJECTTYPE, null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String objectTypeId = cursor.getString(cursor.getColumnIndex(KEY_ID));
                String objectTypeName = cursor.getString(cursor.getColumnIndex(KEY_OBJECTTYPE_NAME));
                String ojbectTypeTitleFormat = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_TITLEFORMAT));
                String objectTypeDetail = cursor.getString(cursor.getColumnIndex(KEY_DETAIL));
                String objectTypeDesc1 = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1));
                String objectTypeDesc2 = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2));
                Boolean objectTypeIsDeleted = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_ISDELETED)));
                String objectTypePluginSettings = cursor.getString(cursor.getColumnIndex(KEY_OBJECT_PLUGIN));
                int objectTypeVersion = cursor.getInt(cursor.getColumnIndex(KEY_OBJECT_VERSION));
                boolean objectTypeDisableEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTTYPE_CANEDIT)));
                int objectTypeFormType = cursor.getInt(cursor.getColumnIndex(KEY_OBJECTTYPE_FORMTYPE_ID));

                objectTypeDB = new ObjectTypeDB(objectTypeId, objectTypeName, objectTypeDetail, ojbectTypeTitleFormat, objectTypeDesc1, objectTypeDesc2, objectTypeVersion,
                        objectTypeIsDeleted, objectTypePluginSettings, objectTypeDisableEdit, objectTypeFormType);
                objectTypes.add(objectTypeDB);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getObjectType", e.toString());
        } finally {
            // Closing database connection
            db.close();
        }
        return objectTypes;
    }

    // Returns object type ID by providing name
    public String getObjectTypeIDByName(String name) {
        // Normalizes the requested name against stored names by comparing them without spaces and
        // ignoring case, then queries with the stored spelling. Example: "work order" against a
        // stored "WorkOrder" gives r and o both "workorder" after lower-casing, so the query uses
        // "WorkOrder". Returns "" when nothing matches.
        String res = "";
        try {
            List<String> objecttypedbnamelist = getAllObjectTypeName();
            if (objecttypedbnamelist != null) {
                for (String objecttypedbname : objecttypedbnamelist) {
                    String r = objecttypedbname.replace(" ", "");
                    String o = name.replace(" ", "");
                    // When several stored names match, the last one in the list wins.
                    if (r.equalsIgnoreCase(o)) {
                        name = objecttypedbname;
                    }
                }
            }
            SQLiteDatabase db = this.getReadableDatabase();
            // LIKE without wildcards compares ignoring ASCII case, but a % or _ in the name acts
            // as a wildcard.
            String query = "SELECT id FROM " + TABLE_OBJECTTYPE + " WHERE "
                    + KEY_OBJECTTYPE_NAME + " LIKE ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
            cursor.moveToFirst();
            res = cursor.getString(cursor.getColumnIndex(KEY_ID));
            cursor.close();
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "Databasehandler/getObjectTypeIDByName(): " + e.toString());
        }
        return res;
    }

    /**
     * Returns every object type name in cursor order, including nulls; empty on failure.
     */
    public List<String> getAllObjectTypeName() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT objectName FROM " + TABLE_OBJECTTYPE;
        List<String> list = new ArrayList<String>();
        try {
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(0);
                list.add(name);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTTYPE", "Databasehandler/getAllObjectTypeName : " + e.toString());
        } finally {

            db.close();
        }
        return list;
    }

    /**
     * ***************************************************** ****** OBJECTTINSTANCE Table Related methods
     * ******
     * *****************************************************
     */

    public void insertAllObjectInstances(List<ObjectDetailClass> objectInstancesList, String typeId) {
        // Applies a batch of instances for one type in a single transaction: deleted ones are
        // removed, unknown ids inserted, known ids updated.
        SQLiteDatabase db = null;
        try {
            // Read before opening the write handle because getAllObjectInstance closes the
            // database in its finally block.
            HashSet<String> existingObjectInstancesIDs = getAllExistingObjectInstancesIds(typeId);
            db = this.getWritableDatabase();
            // Write-ahead logging is switched on before beginTransaction, since it cannot change
            // inside a transaction.
            db.enableWriteAheadLogging();
            db.beginTransaction();
            for (ObjectDetailClass objInstance : objectInstancesList) {
                ContentValues values = new ContentValues();
                values.put(KEY_ID, objInstance.getID());
                values.put(KEY_OBJECTINSTANCE_TYPEID, objInstance.getTypeID());
                values.put(KEY_OBJECTINSTANCE_TITLE, objInstance.getTitle());
                values.put(KEY_OBJECTINSTANCE_BODY, objInstance.getBody());
                values.put(KEY_OBJECT_DES1, objInstance.getDescription1());
                values.put(KEY_OBJECT_DES2, objInstance.getDescription2());
                values.put(KEY_OBJECTINSTANCE_KEY, objInstance.getKey());
                values.put(KEY_OBJECTINSTANCE_CANEDIT, "" + objInstance.isCanEdit());

                // Presence is judged within typeId only, while the update and delete calls match
                // on id alone; ids are compared as decimal text, as getAllObjectInstance builds
                // them with "" + getInt.
                if (!objInstance.isDeleted()) {
                    // Insert Row if it is New, Or Update it
                    if (!existingObjectInstancesIDs.contains(objInstance.getID())) {
                        long k = db.insert(TABLE_OBJECTINSTANCE, null, values);
                        if (AppConf.DEBUG)
                            Log.d("OBJECTDETAIL", "Inserted OBJECTDETAIL :ID :"
                                    + k);
                    } else {
                        long i = db.update(TABLE_OBJECTINSTANCE, values, KEY_ID
                                + " = ?", new String[]{objInstance.getID()});
                        if (AppConf.DEBUG)
                            Log.d("OBJECTDETAIL", "Rows affected :" + i);
                    }
                } else if (objInstance.isDeleted()) {
                    db.delete(TABLE_OBJECTINSTANCE,
                            KEY_ID + "=?",
                            new String[]{objInstance.getID()});
                    if (AppConf.DEBUG)
                        Log.i("OBJECTTYPE", " Object instance Deleted: "
                                + objInstance.getID());
                }
                // Yields to waiting threads by committing the work so far, so a later failure
                // keeps the rows already yielded.
                db.yieldIfContendedSafely();
            }
            // Reached only when the whole list was processed; otherwise endTransaction rolls back
            // the part not yet committed.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler insertAllObjectInstances", e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * True when any instance of any type carries this id; false when none does or the query fails.
     */
    public boolean existObjectInstance(String ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        int i = 0;

        try {
            String existQuery = "SELECT COUNT() FROM " + TABLE_OBJECTINSTANCE
                    + " WHERE " + KEY_ID + " = ?";
            Cursor cursor = db.rawQuery(existQuery, new String[]{String.valueOf(ID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                i = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            if (AppConf.DEBUG)
                Log.i("OBJECTDETAIL", "ExistCount: " + i);
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/existObjectInstance:" + e.toString());
        } finally {
            db.close();
        }
        return i > 0;
    }

    /**
     * Removes every instance whose typeid equals objectTypeId; the type row itself stays.
     */
    public void deleteAllObjectInstances(String objectTypeId) {
        SQLiteDatabase db = null;
        try {

            db = this.getWritableDatabase();
            int rowsaffected = db.delete(TABLE_OBJECTINSTANCE,
                    KEY_OBJECTINSTANCE_TYPEID + " = ?", new String[]{objectTypeId});
            if (AppConf.DEBUG)
                Log.d("DatabaseHandler Instances deleted ", rowsaffected + "");
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.d("OBJECTDETAIL", "Databasehandler/deleteObjectInstance " + e.toString());
        } finally {
            db.close();
        }
    }


    /**
     * Reads every instance of every type, wrapping each in an ObjectDetailDb with the stored
     * context; on failure the instances built so far are returned.
     */
    public List<ObjectDetailDb> getAllObjectInstance() {
        ObjectDetailDb o;
        List<ObjectDetailDb> list = new ArrayList<ObjectDetailDb>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_OBJECTINSTANCE, null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ObjectDetailClass objclass = new ObjectDetailClass();
                // Positions 0 to 5 follow the creation order id, typeid, title, body and both
                // descriptions; key and canEdit are read by name.
                objclass.setID("" + cursor.getInt(0));
                objclass.setTypeID(cursor.getString(1));
                objclass.setTitle(cursor.getString(2));
                objclass.setBody(cursor.getString(3));
                objclass.setDescription1(cursor.getString(4));
                objclass.setDescription2(cursor.getString(5));
                objclass.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
                // true or false
                boolean canEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_CANEDIT)));
                objclass.setCanEdit(canEdit);
                // The cursor advances before wrapping, which is harmless because objclass already
                // holds this row's values.
                cursor.moveToNext();
                o = new ObjectDetailDb(objclass, context);

                list.add(o);
            }
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getAllObjectInstance:" + e.toString());

        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Same reading as the no-argument version, limited to one type; on failure returns the
     * instances read so far.
     */
    public List<ObjectDetailDb> getAllObjectInstance(String typeID) {
        ObjectDetailDb o;
        List<ObjectDetailDb> list = new ArrayList<ObjectDetailDb>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_OBJECTINSTANCE, null,
                    KEY_OBJECTINSTANCE_TYPEID + " = ? ", new String[]{typeID},
                    null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ObjectDetailClass objclass = new ObjectDetailClass();
                objclass.setID("" + cursor.getInt(0));
                objclass.setTypeID(cursor.getString(1));
                objclass.setTitle(cursor.getString(2));
                objclass.setBody(cursor.getString(3));
                objclass.setDescription1(cursor.getString(4));
                objclass.setDescription2(cursor.getString(5));
                objclass.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
                // true or false
                boolean canEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_CANEDIT)));
                objclass.setCanEdit(canEdit);

                cursor.moveToNext();
                o = new ObjectDetailDb(objclass, context);
                list.add(o);
            }

            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getAllObjectInstance:" + e.toString());
            return list;
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Collects the ids of one type's instances as text, in the "" + getInt form that
     * insertAllObjectInstances compares against.
     */
    public HashSet<String> getAllExistingObjectInstancesIds(String objectTypeId) {
        HashSet<String> list_id = new HashSet<String>();
        List<ObjectDetailDb> objectInstance = getAllObjectInstance(objectTypeId);
        for (ObjectDetailDb objectDetailDb : objectInstance) {
            list_id.add(objectDetailDb.getID());
        }
        return list_id;
    }

    /**
     * Returns null when no instance has this id, since reading the empty cursor throws and the
     * catch keeps the default; with several matches the first row is used.
     */
    public ObjectDetailDb getObjectInstance(String ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectDetailDb object = null;
        try {
            Cursor cursor = db.query(TABLE_OBJECTINSTANCE, null,
                    KEY_ID + " =?", new String[]{ID}, null, null, null);
            cursor.moveToFirst();
            ObjectDetailClass o = new ObjectDetailClass();
            o.setID("" + cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            o.setTypeID(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TYPEID)));
            o.setTitle(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TITLE)));
            o.setBody(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_BODY)));
            o.setDescription1(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1)));
            o.setDescription2(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2)));
            o.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
            // true or false
            boolean canEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_CANEDIT)));
            o.setCanEdit(canEdit);

            object = new ObjectDetailDb(o, context);
            db.close();

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getObjectInstance:" + e.toString());
        }
        return object;

    }

    /**
     * Matches type and id together; returns null when nothing matches or reading fails.
     */
    public ObjectDetailDb getObjectInstanceByType_ID(String typeID, String ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectDetailDb object = null;
        try {
            String selection = KEY_OBJECTINSTANCE_TYPEID + "= ? AND " + KEY_ID
                    + "= ?";
            Cursor cursor = db.query(TABLE_OBJECTINSTANCE, null,
                    selection, new String[]{typeID, ID}, null, null, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                ObjectDetailClass o = new ObjectDetailClass();
                o.setID("" + cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                o.setTypeID(cursor
                        .getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TYPEID)));
                o.setTitle(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TITLE)));
                o.setBody(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_BODY)));
                o.setDescription1(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1)));
                o.setDescription2(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2)));
                // true or false
                boolean canEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_CANEDIT)));
                o.setCanEdit(canEdit);
                o.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
                object = new ObjectDetailDb(o, context);

            }
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getObjectInstance:" + e.toString());
            return object;
        } finally {
            db.close();
        }
        return object;
    }

    /**
     * Title is compared with LIKE, so the match ignores ASCII case and treats % and _ as
     * wildcards; the first match is returned, null when none.
     */
    public ObjectDetailDb getObjectInstance(String Typeid, String Title) {
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectDetailDb object = null;
        try {
            String query = "SELECT * FROM " + TABLE_OBJECTINSTANCE + " WHERE "
                    + KEY_OBJECTINSTANCE_TYPEID + "= ? "
                    + "AND " + KEY_OBJECTINSTANCE_TITLE + " LIKE ?";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(Typeid), String.valueOf(Title)});
            cursor.moveToFirst();
            ObjectDetailClass o = new ObjectDetailClass();
            o.setID("" + cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            o.setTypeID(cursor
                    .getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TYPEID)));
            o.setTitle(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TITLE)));
            o.setBody(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_BODY)));
            o.setDescription1(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1)));
            o.setDescription2(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2)));
            o.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
            // true or false
            boolean canEdit = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_CANEDIT)));
            o.setCanEdit(canEdit);
            object = new ObjectDetailDb(o, context);

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getObjectInstance:" + e.toString());
            return object;
        } finally {
            db.close();
        }
        return object;
    }

    /**
     * Strips every double quote so a JSON-quoted key such as "\"A12\"" matches a stored A12;
     * returns the last matching instance or null, and canEdit is not read here.
     */
    public ObjectDetailDb getObjectInstanceBy_KEY(String Typeid, String KEY) {

        // strip the quotes of the JSON string form
        String s = KEY.replace("\"", "");
        SQLiteDatabase db = this.getReadableDatabase();
        ObjectDetailDb object = null;
        try {
            Cursor cursor = db.query(TABLE_OBJECTINSTANCE, null,
                    KEY_OBJECTINSTANCE_TYPEID + " = ? AND " + KEY_OBJECTINSTANCE_KEY
                            + " = ?", new String[]{Typeid, s}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ObjectDetailClass o = new ObjectDetailClass();
                o.setID("" + cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                o.setTypeID(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TYPEID)));
                o.setTitle(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_TITLE)));
                o.setBody(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_BODY)));
                o.setDescription1(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES1)));
                o.setDescription2(cursor.getString(cursor.getColumnIndex(KEY_OBJECT_DES2)));
                o.setKey(cursor.getString(cursor.getColumnIndex(KEY_OBJECTINSTANCE_KEY)));
                object = new ObjectDetailDb(o, context);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("OBJECTDETAIL", "Databasehandler/getObjectInstance:" + e.toString());
            return object;
        } finally {
            db.close();
        }
        return object;
    }

    /**
     * *****************************************************
     * *************** TaskSchema Methods ****************
     * *****************************************************
     */

    // adding new TaskSchema
    public void addTaskSchema(TaskSchemaDb taskSchemaDb) {
        // Inserts unconditionally, storing data, details, plugin settings and rules as given
        // without the Encryptor.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_TASK_TYPE_ID, taskSchemaDb.getTaskTypeId());
            values.put(KEY_TASK_VERSION, taskSchemaDb.getTaskTypeVersion());
            values.put(KEY_TASK_NAME, taskSchemaDb.getTaskTypeName());
            values.put(KEY_TASK_DATA, taskSchemaDb.getTaskTypeData());
            values.put(KEY_TASK_DETAILS, taskSchemaDb.getTaskTypeDetails());
            values.put(KEY_TASK_PLUGIN_SETTINGS,
                    taskSchemaDb.getTaskTypePluginSettings());
            values.put(KEY_TASK_TYPE_TIMESTAMP, taskSchemaDb.getTaskTypeTimestamp());

            values.put(KEY_TASK_TYPE_RULES, taskSchemaDb.getTaskTypeRules());
            values.put(MODIFIED_AT, getCurrentTime());
            values.put(CREATED_AT, getCurrentTime());
            // Inserting Row
            db.insert(TABLE_TASKSCHEMAS, null, values);
            db.close(); // Closing database connection
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler addTaskSchema", e.toString());
        }
    }

    // updating Task Schema
    public void updateTaskSchema(TaskSchemaDb taskSchemaDb) {
        // Rewrites the type's fields for every row with this taskTypeId; when none matches nothing
        // is written, since there is no insert fallback as in updateTask, and modifiedAt is left
        // unchanged.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_TASK_VERSION, taskSchemaDb.getTaskTypeVersion());
            values.put(KEY_TASK_NAME, taskSchemaDb.getTaskTypeName());
            values.put(KEY_TASK_DATA, taskSchemaDb.getTaskTypeData());
            values.put(KEY_TASK_DETAILS, taskSchemaDb.getTaskTypeDetails());
            values.put(KEY_TASK_PLUGIN_SETTINGS, taskSchemaDb.getTaskTypePluginSettings());
            values.put(KEY_TASK_TYPE_TIMESTAMP, taskSchemaDb.getTaskTypeTimestamp());

            values.put(KEY_TASK_TYPE_RULES, taskSchemaDb.getTaskTypeRules());
            String taskID = taskSchemaDb.getTaskTypeId() + "";
            String whereClause = KEY_TASK_TYPE_ID + "=?";
            String[] whereArgs = {taskID};
            // Updating row
            db.update(TABLE_TASKSCHEMAS, values, whereClause, whereArgs);
            db.close(); // Closing database connection
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler updateTaskSchema", e.toString());
        }

    }

    // Get all Exisiting Task schemas
    public Map<Integer, TaskSchemaDb> getAllTaskSchemas() {
        // Returns the schemas keyed by taskTypeId; if the id was stored twice, the row read later
        // replaces the earlier one in the map.
        Map<Integer, TaskSchemaDb> taskSchemaMap = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            // open the database for reading
            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_TASKSCHEMAS, null, null, null, null, null, null);
            cursor.moveToFirst(); // Move the pointer to the first item
            while (!cursor.isAfterLast()) {
                int taskTypeId = cursor.getInt(cursor.getColumnIndex(KEY_TASK_TYPE_ID));

                int taskTypeVersion = cursor.getInt(cursor.getColumnIndex(KEY_TASK_VERSION));

                String taskTypeName = cursor.getString(cursor.getColumnIndex(KEY_TASK_NAME));

                String taskTypeData = cursor.getString(cursor.getColumnIndex(KEY_TASK_DATA));

                String taskTypeDetails = cursor.getString(cursor.getColumnIndex(KEY_TASK_DETAILS));

                String taskTypePluginSettings = cursor.getString(cursor.getColumnIndex(KEY_TASK_PLUGIN_SETTINGS));

                String taskTypetimestamp = cursor.getString(cursor.getColumnIndex(KEY_TASK_TYPE_TIMESTAMP));

                String taskTypeRules = cursor.getString(cursor.getColumnIndex(KEY_TASK_TYPE_RULES));
                TaskSchemaDb taskSchemaDb = new TaskSchemaDb(taskTypeId, taskTypeVersion, taskTypeName, taskTypeData,
                        taskTypeDetails, taskTypePluginSettings, taskTypeRules, taskTypetimestamp);

                taskSchemaMap.put(taskTypeId, taskSchemaDb);
                cursor.moveToNext(); // Move the cursor to the next
                // item
            }
            // close the cursor
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getAllTaskSchema", e.toString());
        } finally {
            // close the database connection
            db.close();
        }
        return taskSchemaMap;
    }

    // Getting most updated task type timestamp
    public String getMostRecentTaskTypeTimestamp() {
        // Returns "" when the table is empty or the query fails.
        String timestamp = "";
        // open the database for reading
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // The newest inserted row is taken by MAX(id); updateTaskSchema rewrites timestamps
            // without changing ids, so this is that row's current value rather than the largest
            // timestamp stored.
            String selectQuery = "SELECT " + KEY_TASK_TYPE_TIMESTAMP + " FROM " + TABLE_TASKSCHEMAS + " WHERE ID = " + "(SELECT MAX(id) FROM " + TABLE_TASKSCHEMAS + ")";
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst(); // Move the pointer to the first item
            if (cursor.getCount() != 0) {
                timestamp = cursor.getString(cursor.getColumnIndex(KEY_TASK_TYPE_TIMESTAMP));
            }
            // close the cursor
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getMostRecentTaskTypeTimestamp", e.toString());
        } finally {
            // close the database connection
            db.close();
        }
        return timestamp;
    }

    // Getting single task type through TaskSchemaID
    public TaskSchemaDb getTaskSchema(int taskTypeId) {
        // open the database for reading
        TaskSchemaDb taskSchemaDb = null;
        // Returns null when no schema has this taskTypeId; the first matching row is used
        // otherwise.
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_TASKSCHEMAS, null, KEY_TASK_TYPE_ID + "=?",
                    new String[]{"" + taskTypeId}, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                int taskTypeVersion = cursor.getInt(cursor.getColumnIndex(KEY_TASK_VERSION));

                String taskTypeName = cursor.getString(cursor.getColumnIndex(KEY_TASK_NAME));

                String taskTypeData = cursor.getString(cursor.getColumnIndex(KEY_TASK_DATA));

                String taskTypeDetails = cursor.getString(cursor.getColumnIndex(KEY_TASK_DETAILS));

                String taskTypePluginSettings = cursor.getString(cursor.getColumnIndex(KEY_TASK_PLUGIN_SETTINGS));

                String taskTypetimestamp = cursor.getString(cursor
                        .getColumnIndex(KEY_TASK_TYPE_TIMESTAMP));

                // column added for TaskSchema version = 4
                String taskTypeRules = cursor.getString(cursor.getColumnIndex(KEY_TASK_TYPE_RULES));
                taskSchemaDb = new TaskSchemaDb(taskTypeId, taskTypeVersion,
                        taskTypeName, taskTypeData, taskTypeDetails,
                        taskTypePluginSettings, taskTypeRules, taskTypetimestamp);
            }
            cursor.close();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler getTaskSchema", e.toString());
        } finally {
            db.close();
        }
        return taskSchemaDb;
    }


    // Checking whether Task type exist or not
    public boolean isTaskTypeExist(int tasktypeid) {
        // open the database for reading
        SQLiteDatabase db = null;
        // The return in try still closes the handle through finally; any failure yields false.
        try {
            db = this.getReadableDatabase();
            // The quoted id is converted to a number before comparing because taskTypeId has
            // INTEGER affinity, so '12' matches 12.
            String query = "SELECT count() FROM " + TABLE_TASKSCHEMAS + " WHERE "
                    + KEY_TASK_TYPE_ID + " ='" + tasktypeid + "'";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            int i = cursor.getInt(0);
            boolean exist;
            if (i > 0)
                exist = true;
            else
                exist = false;
            cursor.close();
            return exist;
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("DatabaseHandler isTaskTypeExist", e.toString());
        } finally {
            // close the database connection
            db.close();
        }
        return false;
    }
}
