/*
 * Runs as a sticky Android service that keeps the device's local database in step with the server.
 * Bound clients call the AIDL stub from onBind, and the SERVICE_REFRESHALL broadcast triggers a
 * full sync. Each request becomes a Thread subclass handed to a shared 12-thread pool through
 * executeThread. Every worker locks on FormUploaderService.class, so profile, task, form, list and
 * object-type jobs run one at a time even though the pool has many threads. Workers download with
 * NetworkManager, store results through DatabaseHandler and report progress to UI receivers by
 * broadcast. Per-type "last update" times live in the private "sync" preferences and bound the
 * next download.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.domain.DataList;
import com.cynolin.mobiliteam.core.domain.DataListItem;
import com.cynolin.mobiliteam.core.domain.ObjectDetailClass;
import com.cynolin.mobiliteam.core.domain.ObjectTypeClass;
import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.parsers.DataAdaptor;
import com.cynolin.mobiliteam.core.parsers.DataAdaptorFactory;
import com.cynolin.mobiliteam.core.parsers.JsonAdapter;
import com.cynolin.mobiliteam.core.parsers.JsonParserDataList;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.parsers.ObjectDetailParser;
import com.cynolin.mobiliteam.core.parsers.TaskTypeJsonAdapter;
import com.cynolin.mobiliteam.core.urls.UrlRepository;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.DateFormatter;
import com.cynolin.mobiliteam.lib_communication.NetworkManager;
import com.cynolin.mobiliteam.lib_communication.R;
import com.cynolin.mobiliteam.lib_communication.exception.CommException;
import com.cynolin.mobiliteam.lib_hardware.LocationFinderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.Items;
import com.cynolin.mobiliteam.lib_persistence.utils.ListItemDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskDb;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskSchemaDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes its work only through the bound stub and broadcast receivers; its fields are shared by
 * the receiver callbacks and the worker threads without further locking.
 */
public class FormUploaderService extends Service {

    /**
     * Broadcast actions sent by this service; receivers elsewhere in the app match on these exact
     * strings.
     */
    public static final String ACTION_UPDATE_FORMSCHEMA = "ACTION_UPDATE_FORMSCHEMA";
    public static final String ACTION_UPDATE_OBJECT = "ACTION_UPDATE_OBJECT";
    public static final String ACTION_CHECK_FORMSCHEMAS = "ACTION_CHECK_FORMSCHEMAS";
    public static final String ACTION_UPDATE_FORM_STATUS = "ACTION_UPDATE_FORM_STATUS";
    public static final String ACTION_SERVICE_STATUS = "ACTION_SERVICE_STATUS";
    public static final String ACTION_SERVICE_STATUS_FIRST = "ACTION_SERVICE_STATUS_FIRST";
    public static final String ACTION_UPDATE_TASKS = "ACTION_UPDATE_TASKS";
    public static final String ACTION_UPDATE_LIST = "ACTION_UPDATE_LIST";
    public static final String ACTION_PRINT_DATA = "ACTION_PRINT_DATA";

    /**
     * Points at the service itself, so NetworkManager, DatabaseHandler and Toast calls use the
     * service context.
     */
    private final Context mContext = this;
    private final String TAG = getClass().getName();


    /**
     * Filled in onCreate from the package info; it stays null if that lookup fails, and
     * getHeaderMap then sends a null AppVersion.
     */
    private String appVersion;

    /**
     * Last location reported by the location broadcast; each stays 0.0 until the first broadcast
     * arrives, and getHeaderMap sends these values.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double altitude = 0.0;

    /**
     * Set by installNetworkStateListener in onCreate; onDestroy unregisters it only when it is
     * non-null.
     */
    private BroadcastReceiver networkStateReceiver;

    /**
     * Guards syncAll against overlapping full syncs. It is set true when the sync thread starts
     * and cleared when its pool finishes.
     */
    private boolean isSyncInProgress = false;
    /**
     * Shared by syncAll and executeThread, so every job queued during a full sync lands in the
     * pool that syncAll then waits on.
     */
    private ExecutorService syncExecutor;
    /**
     * Opened lazily by getSyncTime; setSyncTime writes nothing while this is still null.
     */
    private SharedPreferences syncSharedPrefrence;

    /**
     * Status texts sent with ACTION_SERVICE_STATUS so the UI can show which sync step is running.
     */
    private static final String DOWNLOAD_FORM = "Downloading Forms";
    private static final String DOWNLOAD_PROFILE = "Downloading Profile";
    private static final String DOWNLOAD_TASK = "Downloading Tasks";
    private static final String DOWNLOAD_OBJECTTYPE = "Downloading Objects";
    private static final String DOWNLOAD_LIST = "Fetching Contents";
    private static final String SUBMITTING_PROFILE = "Submitting Profile";
    private static final String SUBMITTING_FORM = "Submitting Forms";

    /**
     * Prefix for the status text that sendLastSync builds after a worker finishes.
     */
    private static final String LAST_SYNCH = "Last Synced at";

    /**
     * UPDATE_OBJECT_INSTANCE is the action broadcast once object instances are stored; it carries
     * the same text as UPDATE_OBJECT.
     */
    private static String UPDATE_OBJECT = "ACTION_UPDATE_OBJECTS_LIST";
    private static String UPDATE_OBJECT_INSTANCE = "ACTION_UPDATE_OBJECTS_LIST";
    private static String PARSING_LIST = "Parsing Content";
    private static String SAVING_LIST = "Saving List ";

    /**
     * Action broadcast by syncAll after every queued job in its pool has finished.
     */
    public static String REFRESHALL = "REFRESHALL";

    /**
     * Written by retriveList and read by retriveListItem, so the list-item step depends on the
     * list step having run first in the same thread.
     */
    private List<DataList> list_datalist;
    /**
     * Holds the "listitem" sync time read at the start of retriveListItem.
     */
    String timestamp;

    /**
     * Set through the bound stub. While objectEditMode is true, sendFormDataToSever sends every
     * form as a PUT against objectInstanceId instead of a POST for a task.
     */
    private boolean objectEditMode = false;
    private String objectInstanceId = "";

    /**
     * Each start request restarts LocationFinderService when it is not running and an app activity
     * is on top. START_STICKY asks the system to recreate this service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConf.DEBUG) {Log.d("UPGRADE","onStartCommand() called");}

        if (!isMyServiceRunning(LocationFinderService.class) )
        {
            if (!isApplicationSentToBackground()) {
                if (AppConf.DEBUG) {Log.i("GPS", "Location Service Restarting");}
                startService(new Intent(getApplicationContext(), LocationFinderService.class));
            }
        }
        return START_STICKY;

    }

    /**
     * Registers all three receivers before anything else can use them. onDestroy unregisters the
     * same three, so the registrations here must stay paired with that method.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        installNetworkStateListener();
        if (AppConf.DEBUG) {Log.d("UPGRADE","onCreate() called");}
        // Location updates arrive on this private action string and feed
        // locationBroadcastReceiver.
        registerReceiver(locationBroadcastReceiver, new IntentFilter("com.cynolin.mobiliteam.updatelocation"));
        registerReceiver(getRefreshAllBroadCast, new IntentFilter("SERVICE_REFRESHALL"));


            // A missing package name only logs; appVersion then stays null.
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                if (AppConf.DEBUG) {Log.v(TAG, e.getMessage());}
            }

    }



    /**
     * Unregisters the receivers registered in onCreate. It does not stop syncExecutor, so running
     * jobs carry on after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(networkStateReceiver!=null) {
            unregisterReceiver(networkStateReceiver);
        }
        if(locationBroadcastReceiver!=null) {
            unregisterReceiver(locationBroadcastReceiver);
        }

        if(getRefreshAllBroadCast!=null){
            unregisterReceiver(getRefreshAllBroadCast);
        }

    }

    /**
     * Returns a new AIDL stub on every bind. Its methods run on binder threads and only queue or
     * start work, so callers return before any network traffic is done.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new IFormUploaderService.Stub() {

            @Override
            public void submitForms() throws RemoteException {
                // Started directly rather than through executeThread, so this upload runs outside
                // syncExecutor. It still waits for the class lock shared by the other workers.
                UploadFormsTask formTask = new UploadFormsTask();
                formTask.start();

            }

            @Override
            public void getTaskList() throws RemoteException {
                retriveTasksAndSchema();
            }

            @Override
            public void getProfile() throws RemoteException {
                retriveProfileFromServer();
            }

            @Override
            public void submitProfile() throws RemoteException {

                ProfileToServerTask profileTask = new ProfileToServerTask();
                profileTask.start();
            }

            @Override
            public void refreshAll() throws RemoteException {
               // Full sync; it shows a toast instead when one is already running.
               syncAll();
            }

            @Override
            public void updateList() throws RemoteException {
                // An empty filter asks for every list and lets retriveList advance the "list" sync
                // time.
                refreshList("");

            }

            @Override
            public void upgrade() throws RemoteException {

                getUpgrade();

            }

            @Override
            public void updateObject() throws RemoteException {
                if(AppConf.DEBUG) {Log.d("LOADING","updateObject");}
                getUpdateObject();

            }

            @Override
            public void refreshgps() throws RemoteException {
                syncGps();
            }

            @Override
            public void firstTimeFetchProcess() throws RemoteException {
                // The profile list is fetched by name. retriveList always requests it with an
                // empty LastUpdate and leaves the "list" sync time untouched.
                retriveProfileFromServer();
                refreshList("MemberProfileListCollection");
            }



            @Override
            public void setObjectEditModeAndId(boolean edit, String objInstId) throws RemoteException {
                // These values persist until the next call, so every later form upload uses the
                // same mode and object instance.
                objectEditMode = edit;
                objectInstanceId = objInstId;
            }


        };
    }


    /**
     * Runs the full sync on a new thread. That thread creates a fresh pool, queues every job into
     * it through the helper methods and waits for the pool to drain. It then broadcasts
     * REFRESHALL. Because the jobs all take the same class lock, they run one after another in
     * whatever order the pool picks them up.
     */
    private void syncAll(){
        try {
        if(AppConf.DEBUG) {Log.d("REFRESH", "Started");}
            if(AppConf.DEBUG) {Log.d("LOADING", "Refresh Started");}

        Thread refresh = new Thread() {
            @Override
            public void run() {
                try {
                // Replaces the shared pool before any job is queued, so executeThread finds a live
                // pool and every job of this sync goes into it.
                syncExecutor = Executors.newFixedThreadPool(12);

                    retriveProfileFromServer();
                    retriveTasksAndSchema();
                    // Uses submitForm, which queues UploadFormsTask on the pool, rather than the
                    // stub's direct thread start, so the upload is counted in the wait below.
                    submitForm();
                    getUpdateObject();
                    refreshList("");
                    syncGps();
                    getUpgrade();

                    // shutdown stops new jobs from entering this pool. Any executeThread call made
                    // after this point gets a new pool that is not waited on here.
                    syncExecutor.shutdown();
                    // Blocks this thread without any practical time limit until every queued job
                    // has finished.
                    boolean areThreadsCompleted = syncExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                    // awaitTermination returns true once the pool is empty, which clears the flag
                    // so the next syncAll can start.
                    isSyncInProgress = !areThreadsCompleted;
                    System.out.println("All threads finished their work "+areThreadsCompleted);

                    Intent intent = new Intent();
                    intent.setAction(REFRESHALL);
                    sendBroadcast(intent);

                 } catch (Exception e) {
                    if(AppConf.DEBUG) {Log.e(TAG + " refreshAll",e.toString());}
                }
            }
        };

        // The flag is checked and set on the calling thread, while the sync thread clears it. A
        // second request during a sync only gets the toast.
        if(!isSyncInProgress) {
            refresh.start();
            isSyncInProgress = true;
        }
        else
            Toast.makeText(mContext, "Sync already in progress",Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e(TAG + " refreshAll",e.toString());}
        }
    }

    /**
     * Same restart rule as onStartCommand. The location service is started only when it is not
     * already running and the app is in the foreground.
     */
    private void syncGps(){
        try {
            if (AppConf.DEBUG) {  Log.d("GPS", "FormUploaderService/RefreshGPS ");}

            if (!isMyServiceRunning(LocationFinderService.class)) {
                if (!isApplicationSentToBackground()) {
                    if (AppConf.DEBUG) {Log.i("GPS", "Location Service Restarting");}
                    startService(new Intent(getApplicationContext(), LocationFinderService.class));

                } else {
                    if (AppConf.DEBUG) {Log.d("GPS", "FormUploaderService Application is in background");}
                }
            } else {
                if(AppConf.DEBUG) { Log.d("GPS", "FormUploaderService: Service already running");}
            }
        } catch (Exception e) {
            if (AppConf.DEBUG){Log.e((TAG + " syncGps"), e.toString());}
        }

    }

    // Handles the broadcast message sent by the GPS service. Pulls the coordinates from
    // the intent extras and stores them in the default shared preferences.
    private BroadcastReceiver locationBroadcastReceiver = new BroadcastReceiver() {
        // Extras that are missing fall back to 0. The values update the fields used by
        // getHeaderMap and are also written as strings to the default shared preferences.
        @Override
        public void onReceive(Context mContext, Intent intent) {
            latitude = intent.getDoubleExtra("latitude", 0);
            longitude = intent.getDoubleExtra("longitude", 0);
            altitude = intent.getDoubleExtra("altitude", 0);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("latitude", String.valueOf(latitude));
            editor.putString("longitude", String.valueOf(longitude));
            editor.putString("altitude", String.valueOf(altitude));

            // commit writes synchronously on the receiving thread, so the values are stored before
            // onReceive returns.
            editor.commit();
        }
    };

    /**
     * Listens for connectivity changes. Each broadcast reads the NetworkInfo from the
     * "networkInfo" extra and routes CONNECTED to onNetworkUp and every other state to
     * onNetworkDown.
     */
    private void installNetworkStateListener() {
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Relies on the broadcast carrying a "networkInfo" parcelable. A broadcast without
                // it throws inside onReceive.
                NetworkInfo info = (NetworkInfo) intent.getExtras().getParcelable("networkInfo");
                NetworkInfo.State state = info.getState();
                if(AppConf.DEBUG) {Log.d("InternalBroadcastReceiver", info.toString() + " " + state.toString());}

                if (state == NetworkInfo.State.CONNECTED) {
                    onNetworkUp();
                } else {
                    onNetworkDown();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkStateReceiver, intentFilter);
    }

    /**
     * Called from the receiver on every CONNECTED broadcast; it starts no sync of its own.
     */
    public void onNetworkUp() {
    }

    private void onNetworkDown() {
        if(AppConf.DEBUG) {Log.i(TAG, "network down");}
    }

    /**
     * Queues a pass over all unsent forms on the shared pool.
     */
    private void submitForm() {
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","submitForm");}

            executeThread(new UploadFormsTask());
        } catch (Exception e) {
            if (AppConf.DEBUG){Log.e(TAG, "Exception occured while submitForm " + e.getMessage());}
        }
    }

   /**
    * Queues the form-schema, task and task-type download.
    */
   private void retriveTasksAndSchema() {
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","retriveTasksAndSchema");}
            executeThread(new InputService());

        } catch (Exception e) {
            if (AppConf.DEBUG){Log.e(TAG, "Exception occured while retriveTasksAndSchema " + e.getMessage());}
        }
    }

    /**
     * Queues the profile download.
     */
    private void retriveProfileFromServer() {
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","retriveProfileFromServer");}
            executeThread(new ProfileFromServerTask());

        } catch (Exception e) {
            if (AppConf.DEBUG){Log.e(TAG, "Exception occured while retriveProfileFromServer " + e.getMessage());}
        }
    }

    /**
     * Queues the profile upload on the pool; the bound stub starts its own ProfileToServerTask
     * thread directly instead.
     */
    private void submitProfileToServer() {
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","submitProfileToServer");}
            executeThread(new ProfileToServerTask());

        } catch (Exception e) {
            if (AppConf.DEBUG){Log.e(TAG, "Exception occured while submitProfileToServer " + e.getMessage());}
        }
    }

    /**
     * Uploads one stored form. The data first passes through submitSubForm, fileUploadValidation
     * and cleanUp, in that order. An empty result from that chain means nothing is sent and the
     * form stays unsent. A "200" reply marks the form sent and broadcasts the status. Any other
     * reply broadcasts "unsent".
     */
    private void sendFormDataToSever(FormDb formDb) {

        try {

            DatabaseHandler dbHandler = new DatabaseHandler(mContext);
            String memberId = dbHandler.getSettings("MemberID");
            // A MemberID that is not an integer throws here, and the catch below ends the attempt
            // before any network call.
            int mmemberId = Integer.parseInt(memberId);

            NetworkManager networkTask = new NetworkManager(mContext);
            String uploadUrl = createUploadUrl();

            String formdata = formDb.getData();
            // Sub-forms must be resolved first. The replacement net IDs are written into the
            // parent's JSON before file fields and JSONDATA wrappers are rewritten.
            formdata = submitSubForm(formdata);
            formdata = fileUploadValidation(formdata);
            formdata = cleanUp(formdata);

            Map<String, String> response;

            // submitSubForm returns "" when a sub-form could not be sent. fileUploadValidation and
            // cleanUp also return "" on that input, so the whole upload is skipped.
            if(!formdata.equals("")){

                // Normal mode posts the form against its form type and task.
                if(!objectEditMode) {
                    uploadUrl = uploadUrl + "&FormTypeID=" + formDb.getFormId() + "&TaskId=" + formDb.getTaskId();
                    response = networkTask.httpPostAndGetResponse(uploadUrl, formdata);
                } else {

                    // Edit mode updates an existing object instance with a PUT. The form data must
                    // then be valid JSON to build the body.
                    uploadUrl = uploadUrl + "&FormTypeID=" + formDb.getFormId()+"&ObjectInstanceID="+objectInstanceId;

                    JSONObject formDataJson = new JSONObject(formdata);
                    response = networkTask.httpPUT(formDataJson, uploadUrl);

                }
                if (AppConf.DEBUG) {Log.d("FormUploadUrl", "FormUploadUrl in sendFormDataToSever in FormUploadService = " + uploadUrl);}
                if (AppConf.DEBUG) {Log.i("URLS",uploadUrl);}
                if(AppConf.DEBUG)  {Log.d("FormData", formdata);}
                if(AppConf.DEBUG)  {Log.d("ACKFORM", "Form data to sublit in sendFormDataToServer in FormUploadService = "+ formDb.getData());}

                // NetworkManager reports the HTTP status as the "responseCode" string, and on
                // success "responseMessage" carries the server's ID for the new form.
                String responseCode = response.get("responseCode");

                String responseMessage = "";
                if (response.get("responseMessage")!= null && !response.get("responseMessage").equals("") && response.get("responseMessage")!= null) {
                    responseMessage = response.get("responseMessage");

                }

                final String STATUS_CODE_OK = "200";
                Intent intent = new Intent();
                // The form-type ID is sent under both "formId" and "formSchemaId", next to the
                // task ID, for the status receivers.
                intent.putExtra("formId",formDb.getFormId());

                intent.putExtra("taskId",formDb.getTaskId());

                intent.putExtra("formSchemaId",formDb.getFormId());

                intent.setAction(ACTION_UPDATE_FORM_STATUS);

                // Stays "unsent" unless the reply code is exactly "200".
                String formStatus = "unsent";
                if (AppConf.DEBUG) {Log.d("ACKFORM", "Response Code: " + responseCode + " Form Id:" + formDb.getFormId() + " NetID: " + responseMessage);}
                if (AppConf.DEBUG) {Log.e("statusCode",responseCode);}

                if (responseCode != null && responseCode.equals(STATUS_CODE_OK)) {
                    formStatus = "sent";
                    formDb.setStatus(formStatus);
                    intent.putExtra("formstatus", formStatus);

                    // Stores the status first, which also marks a linked task "done", and then
                    // tells the UI so the listeners read the new state.
                    updateFormStatusDb(formDb);
                    sendBroadcast(intent);

                    Intent refreshtaskIntent = new Intent();

                    // Built here but sent only when the form's schema enables printing. It carries
                    // the FormDb itself as the "formdb" extra.
                    Intent print = new Intent(ACTION_PRINT_DATA);
                    print.putExtra("formdb", formDb);

                    // Asks task screens to reload from the database now that the linked task may
                    // be done.
                    refreshtaskIntent.setAction("TASK_REFRESH_FROM_DB");
                    mContext.sendBroadcast(refreshtaskIntent);

                    // Records the server's reply message as this form's net ID.
                    updateNetID(""+formDb.getId(),responseMessage);
                    // a form whose type enables printing goes to the printer
                    if (new JSONObject(new DatabaseHandler(mContext).getFormSchema(formDb.getFormId()).getDetails()).optBoolean("EnablePrint"))
                        sendBroadcast(print.setPackage(getPackageName()));

                    if(AppConf.DEBUG) {Log.i(TAG, "Data submitted successfully : ");}
                    if(AppConf.DEBUG) {Log.i("FormData", "Data submitted successfully : ");}

                } else {

                    // Any non-200 reply, including a missing code, leaves the stored status as it
                    // was and broadcasts "unsent".
                    if(AppConf.DEBUG) {Log.i(TAG, "Data not submitted successfully : ");}
                    if(AppConf.DEBUG) {Log.i("FormData", "Data not submitted successfully : ");}
                    intent.putExtra("formstatus", formStatus);
                    sendBroadcast(intent);

                }

            }


        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e(TAG, "SendFormDataToServer" + e.getMessage());}
        }
    }

    /**
     * Stores the server-assigned ID for a local form row, keyed by the row ID as a string.
     */
    public void updateNetID(String formid,String netID){
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        dbHandler.setFormNetID(formid,netID);
    }

    /**
     * Replaces every field whose value contains "FILEUPLOAD" with a JSON array of uploaded file
     * IDs, for example the string "[12,13]". Other fields are copied unchanged. When no field had
     * files, the input string itself is kept. CR and LF characters are then removed. Unparseable
     * input returns "".
     */
    public String fileUploadValidation(String controlValues){
        String result = "";
        JSONObject newjson = new JSONObject();
        List<String> keys = new ArrayList<String>();
        List<String> Values = new ArrayList<String>();
        List<Integer> listFileID = new ArrayList<Integer>();

        try {
            JSONObject parent = new JSONObject(controlValues);
            Iterator<String> iterator = parent.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }

            for(String k:keys){
                String val =  parent.getString(k) ;

                // The match is a plain substring test, so any value containing the word is treated
                // as an upload descriptor and must parse as a JSON object for doUpload.
                if(val.contains("FILEUPLOAD"))
                {
                    Values.add(val);
                    // Uploads happen synchronously here. The returned IDs follow the order of the
                    // "FileUrl" entries.
                    List<Integer> iduploaded = doUpload(val);

                    StringBuilder sb = new StringBuilder();
                    JSONArray rry = new JSONArray();
                    for(int i : iduploaded){
                        rry.put(i);
                        sb.append(i+"");
                    }
                    // The ID array is stored as a string, not a nested array, so the server
                    // receives a string-valued field.
                    newjson.put(k, rry.toString());
                } else {
                    newjson.put(k, val);
                }

            }


            // Values only records which fields held files; a non-empty list means the rebuilt JSON
            // is used.
            if (Values.size()>0){
                result = newjson.toString();
                if(AppConf.DEBUG) {Log.d("FILEUPLOAD", "result/newjson"+result);}
            }
            else{
                result=controlValues;
            }

            // Line breaks are removed from the serialized JSON as well as from the original text.
            // Any inside values are stripped too.
            if(result.contains("\r\n")){
                result=result.replace("\r\n", "");
                if(AppConf.DEBUG) {Log.d("SEEOFF","replaced");}
            }
            if(result.contains("\n")){
                result=result.replace("\n", "");
            }
            if(result.contains("\r")){
                result=result.replace("\r", "");
            }

            return result;
        } catch (JSONException e) {
            if(AppConf.DEBUG) {e.printStackTrace();}

        }
        return result;
    }

    /**
     * Reads the "FileUrl" of each object in the "FILEUPLOAD" array and uploads them in one
     * FileUploadRunnable.runMe call, returning the IDs it gives back. The result is null when the
     * key is missing or the JSON cannot be read.
     */
    public List<Integer> doUpload(String uls){
        List<Integer> arrayid=null;
        try {
            JSONObject jobj = new JSONObject(uls);

            if(jobj.has("FILEUPLOAD")){
                JSONArray jarray = jobj.getJSONArray("FILEUPLOAD");

                final int length = jarray.length();
                String[] links = new String[length];
                for (int i = 0; i < length; i++) {
                    // Every element must be an object with a "FileUrl" string; otherwise the
                    // JSONException ends the whole upload.
                    links[i] = jarray.getJSONObject(i).getString("FileUrl");
                    if(AppConf.DEBUG) {Log.d("FILEUPLOAD",links[i]);}
                }
                FileUploadRunnable fileUpload = new FileUploadRunnable(links,mContext);
                arrayid = fileUpload.runMe();
                if(AppConf.DEBUG) {Log.d("FILEUPLOAD","id size = "+arrayid.size());}
                return arrayid;
            }

        } catch (JSONException e) {
            if(AppConf.DEBUG) {Log.e("FILEUPLOAD","doUpload"+e.toString());}
        }
        return arrayid;
    }

    /**
     * Rewrites each field that contains "SUBFORMDATA" into a JSON array of the server IDs of its
     * sub-forms. Sub-forms already sent reuse their stored net ID; the others are uploaded here
     * and marked sent. Other fields are copied. The result is "" if any sub-form upload fails or
     * any parsing fails, which stops the parent upload.
     */
    public String submitSubForm(String controlValues) {
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        JSONArray arrayResult = new JSONArray();
        JSONObject newjson = new JSONObject();
        List<String> keys = new ArrayList<String>();

        List<String> formtype = new ArrayList<>();
        List<String> formvalues = new ArrayList<>();


        try {
            JSONObject parent = new JSONObject(controlValues);
            Iterator<String> iterator = parent.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }


            for (String k : keys) {
                String val = parent.getString(k);
                // Such a value is an object with a "formType" and a "SUBFORMDATA" array of
                // references.
                if (val.contains("SUBFORMDATA")) {
                    // Each sub-form field gets only its own net IDs.
                    arrayResult = new JSONArray();

                    JSONObject obj = new JSONObject(val);
                    List<String> array = new ArrayList<>();

                    // The array holds strings shaped like "<prefix>.<localId>"; only the part
                    // after the first dot is used as the local sub-form ID.
                    JSONArray array1 = (JSONArray) obj.get("SUBFORMDATA");
                    JSONArray newarray = new JSONArray();

                    String formType = obj.getString("formType");
                    String formID="";
                    for(int j=0;j<array1.length();j++){

                        formID = array1.getString(j);

                        // Sub-forms already sent reuse their net ID, the others are submitted first
                        String[] split = formID.split("\\.");
                        // References without a dot are skipped and add nothing to the array. For
                        // example, ["s.15","s.16"], where 15 was sent as 900 and 16 now returns
                        // 901, gives ["900","901"].
                        if (split.length > 1) {
                            formID = split[1];

                            // A sub-form already sent is never uploaded again; its stored net ID
                            // is reused.
                            if (dbHandler.getStatusSubForm(formID)) {
                                String netID = dbHandler.getNetID(formID);
                                arrayResult.put(netID);
                            } else {
                                // The stored sub-form data goes through the same file-upload and
                                // JSONDATA steps as a parent form before it is sent.
                                String formdata = dbHandler.getSubForm(formID);

                                String formData = fileUploadValidation(formdata);
                                formData = cleanUp(formData);

                                Map<String, String> formmap = getControlvalueMap(new JSONObject(formData));
                                String res = submittSubForm(formmap, formType);

                                // The net ID and the sent flag are stored only after a non-empty
                                // reply, so a failed sub-form is retried on the next pass.
                                if(res != null && !res.equals("")){
                                    newarray.put(formData);
                                    arrayResult.put(res);
                                    dbHandler.setNetID(formID,res);
                                    dbHandler.setStatusSubForm(true,formID);
                                } else {
                                    // Stops at the first failed sub-form. Sub-forms sent earlier
                                    // in this pass keep their sent state and are reused next time.
                                    return "";
                                }

                            }
                        }



                    }
                    // Stored as the array's string form, so the parent field becomes a string such
                    // as "[\"900\"]".
                    newjson.put(k, arrayResult.toString());
                } else {
                    newjson.put(k, val);
                }

            }


        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("SUBFORM", "Error"+e.toString());}
            // A form whose sub-forms could not all be read is not sent half built.
            return "";
        }

        return newjson.toString();

    }

    /**
     * Posts one sub-form with TaskId 0 and the given form type. It returns the "ID" from a JSON
     * reply, or the whole reply text when there is no "ID" key. Any exception, including a reply
     * that is not JSON, gives "".
     */
    public String submittSubForm(Map<String,String> map,String formType){
        String result="";
        try{
            JSONObject obj = new JSONObject();
            Set<String> keys = map.keySet();
            for(String key:keys){
                obj.put(key, map.get(key));
            }

            String formdata = obj.toString();


            NetworkManager networkTask = new NetworkManager(mContext);
            String uploadUrl = createUploadUrl();
            // Sub-forms are never tied to a task, so TaskId is always 0 here.
            uploadUrl = uploadUrl +"&FormTypeID="+formType+"&TaskId="+0;

            if (AppConf.DEBUG) {Log.i("URLS",uploadUrl);}
            String responsemessage = networkTask.httpPost(uploadUrl, formdata,true);

            // The reply must be a JSON object; any other text throws and the method returns "".
            JSONObject json = new JSONObject(responsemessage);
            if(json.has("ID")){
                responsemessage = json.getString("ID");
            }
            return responsemessage;
        } catch (Exception e){
            if (AppConf.DEBUG) {Log.e("SUBFORM", "FormUploaderService/submittSubForm "+e.toString());}
        }
        return result;
    }

    /**
     * Unwraps fields whose value contains "JSONDATA": such a value is parsed as an object and
     * replaced by its "JSONDATA" string. For example, {"f":"{\"JSONDATA\":\"abc\"}"} becomes
     * {"f":"abc"}. Other fields are copied, and unparseable input gives "".
     */
    public  String cleanUp(String formdata){
        String result="";
        try {
            JSONObject newjson = new JSONObject();
            JSONObject oldjson = new JSONObject(formdata);
            Iterator itr = oldjson.keys();
            List<String> keys = new ArrayList<String>();
            while (itr.hasNext()) {
                keys.add(itr.next().toString());
            }


            for (String k : keys) {
                String data = oldjson.getString(k);
                if (data.contains("JSONDATA")) {
                    String val = new JSONObject(data).getString("JSONDATA");
                    newjson.put(k, val);
                } else {
                    newjson.put(k, oldjson.getString(k));
                }
            }

            result = newjson.toString();
            return result;
        } catch (JSONException e) {
            if(AppConf.DEBUG) {e.printStackTrace();}
        }
        return result;
    }

    /**
     * String.matches must match the whole input, so this is true only for exactly one digit
     * character: "7" gives true, "12" gives false.
     */
    public boolean isNumeric(String str)
    {
        return str.matches("\\d");  //match a single digit
    }

    /**
     * Turns an array of JSON object strings into one key-to-string map per element. An element
     * whose text is not valid JSON is logged and left out.
     */
    private List<HashMap<String,String>> getControlvalueMap(JSONArray array ){
        List<HashMap<String,String>> maplist = new ArrayList<HashMap<String,String>>();
        for(int i=0;i<array.length();i++){

            try {
                HashMap<String,String> map = new HashMap<String,String>() ;
                String obj = (String) array.get(i);
                JSONObject jobj = new JSONObject(obj);
                Iterator<String> iter = jobj.keys();
                while(iter.hasNext()){
                    String key = iter.next().toString();
                    String value = jobj.getString(key);
                    map.put(key, value);
                }
                maplist.add(map);
            } catch (JSONException e) {
                if(AppConf.DEBUG) {e.printStackTrace();}
            }

        }
        return maplist;
    }

    /**
     * Flattens one JSON object into a map of its values as strings. On an error it returns the
     * entries gathered so far.
     */
    private Map<String,String> getControlvalueMap(JSONObject json ){
        Map<String,String> map = new HashMap<String,String>() ;
        try
        {
            Iterator<String> iter = json.keys();
            while(iter.hasNext()){
                String key = iter.next().toString();
                String value = json.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e("SUBFORM","FormUploaderService/getControlvalueMap"+e.toString());}
        }
        return map;

    }


    /**
     * Used to update the status of the form and status of the task
     * once form is successfully submitted
     * Status will set to sent.
     * @param formDb
     */
    private void updateFormStatusDb(FormDb formDb) {
        DatabaseHandler dbHandler = new DatabaseHandler(this);
        int formId = formDb.getId();
        dbHandler.updateFormStatus(formId, formDb.getStatus());

        // A task ID of 0 means the form belongs to no task, so no task status changes.
        int taskID = formDb.getTaskId();

        // Updating status of task once the form is sent
        if (taskID != 0 && formDb.getStatus().equals("sent")) {
            dbHandler.updateTaskStatus(taskID, "done");
        }

    }

    /**
     * Downloads tasks changed since the stored "task" sync time, saves them, tells task listeners
     * and then advances that time. The time is advanced only when saving succeeds, so a failed
     * batch is requested again.
     */
    private void downloadActionUpdateTasks() {
        sendServiceUpdate(DOWNLOAD_TASK);

        if (AppConf.DEBUG) {Log.d("ACKProblem", " in downloadActionUpdateTasks ");}

        // Builds the query with only the MemberID; the LastUpdate time is appended by hand below.
        Map<String,String> paramsMap = getSmallHeaderMap();

		String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_TASKS", "", paramsMap, 1);

		try {

            // The value is empty until the first successful task sync, so the first request
            // carries an empty LastUpdate.
            final String timestamp = getSyncTime("task");
			downloadurl = downloadurl + "&LastUpdate="+timestamp;
            NetworkManager networkManager = new NetworkManager(mContext);
            String result = networkManager.downloadTextNew(downloadurl);

			if(AppConf.DEBUG) {Log.i("TaskDownloadURL","Download Task URL : "+downloadurl);}
			if (AppConf.DEBUG) {Log.d("TaskDownload", " Response : " + result);}

            // Tasks that could not be saved are fetched again by the next sync.
            if (!saveTaskListData(result))
                return;

			// Notifying listeners about downloaded tasks
			if (!(result.trim().equals("[]"))) {
				// The raw reply text travels with ACTION_UPDATE_TASKS, but only when the reply is
				// not an empty JSON array.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("download_data", result);
				broadcastIntent.setAction(ACTION_UPDATE_TASKS);
				sendBroadcast(broadcastIntent);
			}

            // Stamped with the device's current time after saving, not with a time from the
            // server.
            setSyncTime("task");
		} catch (CommException e) {
			if(AppConf.DEBUG) {Log.e(TAG,"Exception occured while downloading URL_GET_TASKS URL : " + downloadurl, e);}
		}

	}
    /**
     * Stores a task reply and alerts the user about new tasks. All tasks are inserted first, then
     * those flagged "IsDeleted" are removed by ID. It returns false on any error, which keeps the
     * task sync time where it was. A null reply saves nothing and returns true.
     */
    private boolean saveTaskListData(String data){

        DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
        JsonParser_Tasks jsonParser = new JsonParser_Tasks();
        try {
            if (data!=null) {
                List<JSONObject> taskObjList = jsonParser.getTaskObjects(data);
                if (AppConf.DEBUG) {Log.i("TASK","FromUploaderService/SaveTaskToDB:"+taskObjList.size());}
                // insertTasksList returns the tasks it treats as new; only these count toward
                // notifications.
                List<TaskDb> newtasksList = dbHandler.insertTasksList(taskObjList);
                for (JSONObject taskJsonObj : taskObjList) {
                    if (taskJsonObj.getBoolean("IsDeleted")) {
                        dbHandler.deleteTask(taskJsonObj.getString("ID"));
                    }
                }
                // Starts from the number of new tasks and subtracts each one that arrived already
                // deleted. For example, three new with one deleted gives 2.
                int taskcount = newtasksList.size();
                for (TaskDb newTaskDb : newtasksList) {
                    if (!(new JSONObject(newTaskDb.getData())).getBoolean("IsDeleted")) {

                        // A single new task while the app is in the background gets its own
                        // notification built from the task's data.
                        if (isApplicationSentToBackground() && newtasksList.size() == 1) {
                            showNotification("New Task", "Click to view", "task", newTaskDb);
                        }
                    } else {
                        --taskcount;
                    }

                }

                // Two or more new tasks in the background share one summary notification. With the
                // count of 2 from the example, it reads "2 task recieved.".
                if (isApplicationSentToBackground() && taskcount > 1) {
                    showNotification("Multiple Task", taskcount + " task recieved.", "task", null);
                }

                // In the foreground, a toast is shown instead. It is posted to the main looper
                // because this code runs on a pool thread.
                if(!isApplicationSentToBackground() && taskcount>=1) {
                    final int receivedCount = taskcount;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext,receivedCount+" task received",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("TASK","FormUploaderService: "+e.toString());}
            return false;
        }
        return true;
    }

	/**
	 * Downloads task types changed since the newest stored task-type time and inserts or updates
	 * each by its ID. Every entry needs the four parts taskTypeDetails, taskTypeData,
	 * PluginSettings and Rules from the adapter. Any error stops the remaining entries.
	 */
	private void downloadTaskSchema() {
		try {
            DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
			String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_TASKTYPE", "", getSmallHeaderMap(), 1);
            // Unlike tasks, this time comes from the stored task types rather than the "sync"
            // preferences.
            downloadurl = downloadurl + "&LastUpdate=" + dbHandler.getMostRecentTaskTypeTimestamp();
            NetworkManager networkManager = new NetworkManager(mContext);

            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}

            String result = networkManager.downloadTextNew(downloadurl);
            if(AppConf.DEBUG) {Log.i("SYNCCHECK","TaskSchema: "+result.length());}

			TaskTypeJsonAdapter taskTypeJsonAdapter = new TaskTypeJsonAdapter();
            JSONArray taskTypeServerJson = new JSONArray(result);
            // The adapter splits each server task type into named parts; the Details part supplies
            // ID, Version, Name and CreatedOn.
            List<Map<String, JSONObject>> taskTypeClientMapList = taskTypeJsonAdapter.adapt(taskTypeServerJson);
            for (Map<String, JSONObject> taskTypeClientMap : taskTypeClientMapList) {
                JSONObject taskTypeDetailsObj = taskTypeClientMap.get("taskTypeDetails");
                JSONObject taskTypeDataObj = taskTypeClientMap.get("taskTypeData");
                JSONObject taskTypePluginSettingsObj = taskTypeClientMap.get("PluginSettings");
                JSONObject taskTypeRulesObj = taskTypeClientMap.get("Rules");

                TaskSchemaDb taskSchemaDb = new TaskSchemaDb(taskTypeDetailsObj.getInt("ID"), taskTypeDetailsObj.getInt("Version"),
                                                                taskTypeDetailsObj.getString("Name"),taskTypeDataObj.toString(),taskTypeDetailsObj.toString(),
                                                                taskTypePluginSettingsObj.toString(),taskTypeRulesObj.toString(), taskTypeDetailsObj.getString("CreatedOn"));
                // Chooses between update and insert by ID, so a task type received twice stays a
                // single row.
                if (dbHandler.isTaskTypeExist(taskTypeDetailsObj.getInt("ID"))) {
                    dbHandler.updateTaskSchema(taskSchemaDb);
                } else {
                    dbHandler.addTaskSchema(taskSchemaDb);
                }

            }

		}  catch (Exception e) {
			if (AppConf.DEBUG){Log.e(TAG + " downloadTaskSchema", e.toString());}
		}

	}

	/**
	 * Fetches the full list of form types with their versions, with no LastUpdate, and hands it to
	 * checkVersionUpgradation.
	 */
	private void downloadFormSchemaVersion() {
        sendServiceUpdate(DOWNLOAD_FORM);
		String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_FORMTYPE", "", getSmallHeaderMap(), 1);

		try {
            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}
            NetworkManager networkManager = new NetworkManager(mContext);

            String result = networkManager.downloadTextNew(downloadurl);
            if(AppConf.DEBUG) {Log.i("SYNCCHECK","FormSchemaVersion: "+result.length());}

			if (AppConf.DEBUG) {Log.d("FORMSCHEMADOWNLOAD", "" + result);}
			if (AppConf.DEBUG) {Log.d("FormSchemaDownloadURL", downloadurl);}
			// Parse JSON formschemasCheckUpdate and check for version upgradation
			checkVersionUpgradation(result);

		} catch (CommException e) {
			if(AppConf.DEBUG) {Log.e(TAG, "Exception occured while downloading URL_GET_FORMTYPE URL : " + downloadurl, e);}
		}

	}

	/*
	 * Checks the version upgradation and if upgradation found updates the
	 * database
	 */
	private void checkVersionUpgradation(String data) {

		// Compares the server's form list with the stored schemas. Newer versions are refetched
		// and schemas missing from the list are deleted. At most one ACTION_UPDATE_FORMSCHEMA is
		// sent.
		DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
		boolean isDataChanged = false;
		// A null reply or the literal text "error" changes nothing.
		if ((data != null) && !("error".equals(data))) {
			JSONArray schemasCheckArray;
			try {
                schemasCheckArray = new JSONArray(data);
                int schemaCheckCount = schemasCheckArray.length();
				List<Integer> formIdsFromSever = new ArrayList<>();
				for (int i = 0; i < schemaCheckCount; i++) {

                    JSONObject schemaCheckObject = schemasCheckArray.getJSONObject(i);

                    // Each entry must have integer "FormID" and "Version" fields; a missing one
                    // throws and stops the rest of the pass.
                    int formId = schemaCheckObject.getInt("FormID");
                    if(AppConf.DEBUG) {Log.i("UploadImg", "Check Version:FormID :" + formId);}
                    int formVersion = schemaCheckObject.getInt("Version");
                    int dbFormVersion = dbHandler.checkFormSchemaVersion(formId);

                    // Only a strictly higher server version triggers a download. For example, a
                    // local v2 with server v3 refetches, while v3 against v3 does not.
                    if (formVersion > dbFormVersion) {
                        String sformId = String.valueOf(formId);
                        updateFormSchema(sformId);
                        if (!isDataChanged) {
                            isDataChanged = true;
                        }
                    }
                    formIdsFromSever.add(formId);

				}

				// Runs after the whole list is read, so a schema is deleted only when its ID
				// appeared nowhere in the reply. For example, a local form 5 absent from a reply
				// listing 1 and 2 is removed.
				List<FormSchemaDb> formSchemas = dbHandler.getAllFormSchemas();
				for(FormSchemaDb formSchema: formSchemas){

					if(!formIdsFromSever.contains(formSchema.getFormId())){
						dbHandler.deleteRowFormSchema(formSchema);
						if (!isDataChanged) {
							isDataChanged = true;
						}
						if (AppConf.DEBUG) {Log.i(TAG, "Form Deleted from database : Id : " + formSchema.getFormId() + " Name " + formSchema.getName() + " Version : " + formSchema.getVersion());}
					}
				}

				// One broadcast covers every update and deletion of this pass.
				if (isDataChanged) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_UPDATE_FORMSCHEMA);
					sendBroadcast(broadcastIntent);
				}

			} catch (JSONException e) {
				if(AppConf.DEBUG) {e.printStackTrace();}
			}

		}

	}

	/*
	 * Updates the database with recent Form downloaded
	 */
	private void updateFormSchema(String sformId) {

        // The ID parameter turns the list URL into a request for a single form type's full schema.
        Map<String,String> paramsMap = getSmallHeaderMap();
        paramsMap.put("ID", sformId);

        String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_FORMTYPE", "", paramsMap, 1);
        try {

            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}
            NetworkManager networkManager = new NetworkManager(mContext);

            String result = networkManager.downloadTextNew(downloadurl);
            if (AppConf.DEBUG) {Log.d("FormSchemaUrl", downloadurl);}
			if (AppConf.DEBUG) {Log.d("FORMSCHEMADOWNLOAD", result);}

			// A null reply is only logged, and the stored schema stays as it was.
			if (result!=null) {
				updateFormSchemaDb(result);
                if(AppConf.DEBUG) {Log.i("SYNCCHECK","UpdateFormSchema: "+result.length());}
				if (AppConf.DEBUG) {Log.i("UploadImg", "updateFormSchema: Result :" + result);}
			} else {
				if (AppConf.DEBUG) {Log.e(TAG, "Exception occured while downloading URL_GET_FORMTYPE URL : " + downloadurl);}
			}
		} catch (CommException e) {

			if (AppConf.DEBUG){Log.e(TAG,"Exception occured while downloading URL_GET_FORMTYPE URL : " + downloadurl + " Error : "+e.getMessage());}
		}

	}

	// Get most recent tasktimestamp
	private String getMostRecentTaskTimestamp() {
		// Returns the newest task timestamp in the database; retriveObject uses it as the
		// object-type LastUpdate.
		DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
		return dbHandler.getMostRecentTaskTimestamp();
	}

    /**
     * Full query parameters: the last known location, the MemberID and the app version. Each call
     * builds a new map, so callers may add keys.
     */
    private Map<String,String> getHeaderMap() {
        String slatitude, slongitude, saltitude, memberId;
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        memberId = dbHandler.getSettings("MemberID");
        slatitude = String.valueOf(latitude);
        slongitude = String.valueOf(longitude);
        saltitude = String.valueOf(altitude);

        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("latitude",slatitude);
        paramsMap.put("longitude", slongitude);
        paramsMap.put("altitude", saltitude);
        paramsMap.put("MemberID", memberId);
        paramsMap.put("AppVersion", appVersion);

        return paramsMap;
    }

    /**
     * Only the MemberID. Each call returns a new map, so adding "ID" or "ObjectTypeID" does not
     * affect other callers.
     */
    private Map<String, String> getSmallHeaderMap(){
        String memberId;
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        memberId = dbHandler.getSettings("MemberID");
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("MemberID", memberId);

        return paramsMap;
    }

	/*
	 * Generates URL for form upload with parameters retrived from database
	 */
	private String createUploadUrl() {

        // Base address for form and sub-form uploads; callers append FormTypeID and the other
        // parameters with "&".
        String url = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_POST_FORM", "", getSmallHeaderMap(), 1);

        return url;
	}

	/*
	 * Parse JSON data to get JSON Schema and insert into database
	 */
    private void updateFormSchemaDb(String data) {

		if (AppConf.DEBUG) {Log.i("UploadImg", "updateFormSchemaDb inside DATA : " + data);}

		DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
        JsonAdapter jsonAdapter = new JsonAdapter();
		try {
            // The adapter gets the parsed server object; a null map from it means nothing is
            // stored.
            JSONObject serverJson = new JSONObject(data);
            Map<String,JSONObject> clientJsonMap = jsonAdapter.adapt(serverJson);
            if (clientJsonMap!=null) {

                JSONObject formDataObject = clientJsonMap.get("formData");
                if(AppConf.DEBUG) {Log.i("UploadImg","FUS/updateFormSchemaDb/formDataObject :"+formDataObject);}
                JSONObject formDetailsObject = clientJsonMap.get("formDetails");
                if(AppConf.DEBUG) {Log.i("UploadImg","FUS/updateFormSchemaDb/formDetailObject :"+formDetailsObject);}
                int formId = formDetailsObject.getInt("ID");
                String formName = formDetailsObject.getString("Name");
                if(AppConf.DEBUG) {Log.i("UploadImg", "FUS/upadateFormSchemaDb/formName :" + formName);}
                int formVersion = formDetailsObject.getInt("Version");

				String help = "";
				String hint = "";
				boolean subform = false;
                // Help, Hint and isSubForm are read from the server's own PluginSettings rather
                // than from the adapted parts; each missing one falls back to "" or false.
                if(serverJson.has("PluginSettings")){
                    JSONObject pluginsettings = serverJson.getJSONObject("PluginSettings");
                    if (pluginsettings.has("Help")) {help = pluginsettings.getString("Help");}else {help="";}
                    if (pluginsettings.has("Hint")) {hint = pluginsettings.getString("Hint");} else {hint="";}
                    if (pluginsettings.has("isSubForm")) {subform = pluginsettings.getBoolean("isSubForm");} else {subform=false;}
                }

				dbHandler.updateFormSchema(new FormSchemaDb(formId, formVersion, formName, formDataObject.toString(), formDetailsObject.toString(),help,hint,subform ));

                Intent intent = new Intent();
                intent.setAction(ACTION_UPDATE_FORM_STATUS);
                sendBroadcast(intent);
            }
		} catch (JSONException e) {
			if (AppConf.DEBUG) Log.e(TAG,"Error while updateFormSchemaDb ",e);
		}


	}

    /**
     * Returns the schema entry's "defaultvalue", or null when the entry has none.
     */
    protected String getDefault(JSONObject obj) {
        final String SCHEMA_KEY_DEFAULT = "defaultvalue";
        try {
            return obj.getString(SCHEMA_KEY_DEFAULT);
        }
        catch (JSONException e) {
            return null;
        }
    }




    /**
     * Sets every field of the profile to its schema default. It walks the top-level names of the
     * adapted schema and skips the "meta" entry. A field that cannot be converted is logged and
     * the rest continue. A name whose value is not a JSON object throws and ends the walk.
     */
    public void generateData(Profile newprofile, String data) {

        String dataSchema = data;

        try {
            final String SCHEMA_KEY_META = "meta";
            JSONObject schema = new JSONObject(dataSchema);
            JSONArray names = schema.names();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                if (!name.equals(SCHEMA_KEY_META)) {
                    JSONObject property = schema.getJSONObject(name);
                    String defaultValue = getDefault(property);

                    // The default may be null when the schema entry has none; setFieldValue
                    // receives it as is.
                    try {
                        newprofile.setFieldValue(name, defaultValue);
                    } catch (DataConversionException e) {
                        if(AppConf.DEBUG) {Log.e(TAG, e.getMessage());}
                    }

                }
            }

        } catch (JSONException e) {

            if(AppConf.DEBUG) {Log.e(TAG, e.getMessage());}
        }

    }





    /*
	 * Method to extract MobileNumber,HintQuestion and HintAnswer..then save it
	 * in the settings of the database and in the profile
	 */
    private void savedataInSharePreference(Profile aprofile, JSONObject formSchema) {

        // Writes Mobile, HintQuestion and HintAnswer into the database settings and copies the
        // hint pair onto the profile. All three values are read before anything is written, so a
        // missing key leaves both the settings and the profile unchanged.
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        try {
            String mobileNumber = formSchema.getString("Mobile");
            String hintQuestion = formSchema.getString("HintQuestion");
            String hintAnswer = formSchema.getString("HintAnswer");

            dbHandler.updateSettings("Mobile", formSchema.getString("Mobile"));
            dbHandler.updateSettings("HintQuestion", formSchema.getString("HintQuestion"));
            dbHandler.updateSettings("HintAnswer", formSchema.getString("HintAnswer"));

            aprofile.setHintQuestion(hintQuestion);
            aprofile.setHintAnswer(hintAnswer);

        } catch (JSONException e) {
            if(AppConf.DEBUG) {e.printStackTrace();}
        }
    }


    /**
     * Broadcasts "Last Synced at" with the current time minus the year. The format "MMM d',' yyyy
     * h:mm a" places the comma right before a space and the four-digit year. The six characters
     * from the comma are cut out, so "<month> <day>, <year>  <time>" becomes "<month> <day>
     * <time>".
     */
    public void sendLastSync(){
        String lastSync = getCurrentTime();
        int comma = lastSync.indexOf(",");
        String yr_text = lastSync.substring(comma, comma + 6);
        // replace removes every copy of the comma-plus-year text, not only the first.
        lastSync = LAST_SYNCH + " " + lastSync.replace(yr_text, "");

        sendServiceUpdate(lastSync);
    }

    /**
     * Every progress message goes out as ACTION_SERVICE_STATUS with the text in the "status"
     * extra.
     */
    private void sendServiceUpdate(String status){

        if(AppConf.DEBUG) {Log.i(TAG, "Status Message : "+status);}
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SERVICE_STATUS);
        broadcastIntent.putExtra("status", status);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Formats with Locale.US so month names and AM/PM do not depend on the device language, which
     * keeps the comma position that sendLastSync relies on.
     */
    private String getCurrentTime(){
        String current_time = null;
        try {
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d',' yyyy  h:mm a", Locale.US);
            current_time = sdf2.format(new Date());
        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e(TAG,e.toString());}
        }
        return current_time;
    }

    /**
     * Queues a list download and the list-item download that follows it.
     */
    private void refreshList(String filter){
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","refreshList");}
            executeThread(new refreshListThread(filter));
        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e(TAG,e.toString());}
        }
    }

    //LIST
    public void retriveList(String filter) {

        try {
            if(AppConf.DEBUG) {Log.d("LOADING","fetchListUpdate");}

            DatabaseHandler dHandler = new DatabaseHandler(getApplicationContext());

            String timestamp = "";
            // The profile list is always requested in full, whatever was synced before.
            if(filter.equalsIgnoreCase("MemberProfileListCollection")){
                timestamp = "";
            } else {
                timestamp = getSyncTime("list");
            }

            Map<String,String> paramsMap = getSmallHeaderMap();
            String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_LIST", "", paramsMap, 1);
            // getSyncTime returns "" for a type never synced, so this epoch fallback applies only
            // when a null value comes back.
            if(timestamp==null)
                timestamp=DateFormatter.getStringDate(new Date(0));
            downloadurl = downloadurl + "&LastUpdate="+timestamp+"&Filter="+filter;

            if (AppConf.DEBUG) {Log.d("LIST", "Downlod URL: " + downloadurl);}
            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}
            NetworkManager networkManager = new NetworkManager(mContext);
            String result = networkManager.downloadTextNew(downloadurl);

            if(AppConf.DEBUG) {Log.i("SYNCCHECK","List: "+result.length());}
            if (AppConf.DEBUG) {Log.d("LIST", " Response : " + result);}

            // Replaces the shared list even when the reply holds no lists; retriveListItem then
            // has nothing to fetch.
            list_datalist = new JsonParserDataList().parseList(result);

            for(DataList dataListObj : list_datalist) {
                ListItemDb listItemDb = new ListItemDb(dataListObj);

                if (!dHandler.existMetaList(listItemDb.metalist)) {
                    dHandler.insertMetaTable(listItemDb.metalist);
                }
            }

            // A filtered fetch covers only part of the lists, so it must not move the shared
            // "list" time forward.
            if(filter.equalsIgnoreCase("")){
                setSyncTime("list");
            }

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("LIST","FormUploaderService/retriveList"+e.toString());}
        }

    }

    /**
     * For each list in list_datalist, downloads its items, attaches them to that DataList and
     * stores them through prepareListUpdate. The lists are processed one after another on the
     * calling thread. A failure on one list is logged and the loop moves on.
     */
    public void retriveListItem() {
        try {
            if(AppConf.DEBUG) {Log.d("LOADING","fetchListUpdate");}
            DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
            // Stored in the field; the null fallback below applies only when getSyncTime returned
            // null.
            timestamp = getSyncTime("listitem");
            Map<String,String> paramsMap = getSmallHeaderMap();

            if(timestamp==null)
                timestamp=DateFormatter.getStringDate(new Date(0));

            // A pool sized to the number of lists. When there are none, it is never created and
            // the shutdown block below is skipped.
            ExecutorService listService = null;
            if(list_datalist.size()>0) {
                listService = Executors.newFixedThreadPool(list_datalist.size());
            }

            for(final DataList dlist: list_datalist) {
                // list items are requested without a last-update time
                String timestamp = null;
                try {
                    DatabaseHandler dHandler = new DatabaseHandler(mContext);

                    // The list ID goes on the query line together with the LastUpdate value.
                    final String listid = dlist.getID();
                    final String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_LISTITEM", "", paramsMap, 1) + "&LastUpdate="+timestamp+"&ListID="+listid ;

                    if (AppConf.DEBUG) {Log.d("LIST", "Downlod URL: " + downloadurl);}
                    if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}
                    NetworkManager networkManager = new NetworkManager(mContext);

                    long downloadTime = System.currentTimeMillis();
                    final String result = networkManager.downloadTextNew(downloadurl);
                    downloadTime = System.currentTimeMillis() - downloadTime;
                    if(AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" DownLoadTime time "+downloadTime+"ms");}

                    // Empty replies ("", "null" or "[]") mean the list had no items to send, so it
                    // is left untouched.
                    if(result==null || result.equals("null") || result.equals("[]") || result.equals(""))
                        continue;

                            if(AppConf.DEBUG) {Log.i("SYNCCHECK","ListItem: "+result.length()+"of "+list_datalist.size());}
                            if (AppConf.DEBUG) {Log.d("LISTITEM", " Response : " + result);}
                            long parse1Time = System.currentTimeMillis();
                            // Timings of the download, the parse, the attach and the save steps
                            // are logged per list for debugging.
                            List<DataListItem> datalistitem = new JsonParserDataList().parseListItem(result);
                            parse1Time = System.currentTimeMillis()- parse1Time ;
                            if (AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" parsing phase1 time "+parse1Time+"ms");}

                            if (AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" Count - "+datalistitem.size());}
                            long parse2Time = System.currentTimeMillis();
                            dlist.setDataItem(datalistitem);
                            parse2Time = System.currentTimeMillis() - parse2Time ;
                            if (AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" parsing phase2 time "+parse2Time+"ms");}

                            long saveTime = System.currentTimeMillis();
                            ListItemDb dbList = new ListItemDb(dlist);
                            // Saves the list together with its new items in one prepareListUpdate
                            // call.
                            dHandler.prepareListUpdate(dbList);
                            saveTime = System.currentTimeMillis() - saveTime ;
                            if (AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" saving list item time "+saveTime+"ms");}
                            long totalTime = downloadTime+parse1Time+parse2Time+saveTime ;
                            if (AppConf.DEBUG) {Log.i("ListItemParsingCheck","ListID-"+listid+" Total Time "+totalTime+"ms");}

                } catch (Exception e) {
                    if(AppConf.DEBUG) {Log.e(TAG+" listitem thread",e.toString());}
                }
            }
            // The "listitem" time advances only when there was at least one list and
            // awaitTermination reports completion.
            if(list_datalist.size()>0) {
                listService.shutdown();
                boolean areAllItemsProcessed = listService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                if (areAllItemsProcessed) {
                    if (AppConf.DEBUG) {Log.i(TAG, "List item sync threads finished : " + areAllItemsProcessed);}
                    setSyncTime("listitem");
                }
            }

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("LISTITEM","FormUploaderService/retriveListItem: "+e.toString());}
        }
    }

    /**
     * Downloads all changed lists through fetchListUpdate and saves them unless the reply is an
     * empty object or an empty array.
     */
    public void getListUpdate() {

        try {

            String result = fetchListUpdate();

            if (AppConf.DEBUG) {Log.i("LOADING","Into Get List Update: result="+result);}

            if(!(result.equalsIgnoreCase("{}")) && !(result.equalsIgnoreCase("[]"))) {
                long savingTime = System.currentTimeMillis();
                saveList(result);
                savingTime = System.currentTimeMillis() - savingTime ;
            }else{
                if(AppConf.DEBUG) {Log.e("LOADING","No New List Update");}
                if(AppConf.DEBUG) {Log.e("LIST","No New List Update");}
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SERVICE_STATUS_FIRST);
            }

        } catch (Exception e) {

            if(AppConf.DEBUG) {Log.e(TAG, "Error In getListUpdate: " + e);}

        }
    }

    /**
     * Downloads the lists changed since the "list" sync time, advances that time straight after
     * the download and broadcasts the raw text as ACTION_UPDATE_LIST. It returns "" if anything
     * fails.
     */
    public String fetchListUpdate() {

        String result = "";

        try {
            if(AppConf.DEBUG) {Log.d("LOADING","fetchListUpdate");}
            DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
            String timestamp = getSyncTime("list");
            Map<String,String> paramsMap = getSmallHeaderMap();
            String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_LIST", "", paramsMap, 1);
            if(timestamp==null)
                timestamp = DateFormatter.getStringDate(new Date(0));
            downloadurl = downloadurl + "&LastUpdate="+timestamp ;
            if (AppConf.DEBUG) {Log.d("LIST", "Downlod URL: " + downloadurl);}
            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}

            NetworkManager networkManager = new NetworkManager(mContext);
            result = networkManager.downloadTextNew(downloadurl);
            if (AppConf.DEBUG) {Log.d("LIST", " Response : " + result);}
            // The time moves forward before the reply is saved, so a failure in saveList is not
            // fetched again by the next incremental request.
            setSyncTime("list");

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("download_data", result);
            broadcastIntent.setAction(ACTION_UPDATE_LIST);
            sendBroadcast(broadcastIntent);

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("LIST", "Into List Update: " + e.toString());}
        }

        if (AppConf.DEBUG) { Log.i("LIST","Into Get List Update: Str=" + result);}

        return result;
    }

    /**
     * Parses a full list reply and stores each list with its items. A status message naming each
     * list is sent before it is saved. A parse error stops the remaining lists.
     */
    public void saveList(String result) {
        if(AppConf.DEBUG) {Log.i("LIST","Saving List");}
        DatabaseHandler dHandler = new DatabaseHandler(getApplicationContext());
        List<DataList> datalistArray = new ArrayList<DataList>();

        try {
            JsonParserDataList jp = new JsonParserDataList();
            sendServiceUpdate(PARSING_LIST);
            datalistArray = jp.getDataListArray(result);
            if(AppConf.DEBUG) {Log.i(TAG,"Count of datalisArray :"+datalistArray.size());}
            if(AppConf.DEBUG) {Log.i("LOADING",""+datalistArray.size());}
            ListItemDb listDb;

            for (int i = 0; i < datalistArray.size(); i++) {
                if (AppConf.DEBUG) {Log.e("LIST", "saveList(): Datalist: " + datalistArray.get(i).getName());}
                listDb = new ListItemDb(datalistArray.get(i));
                // SAVING_LIST already ends with a space, so the status text has two spaces before
                // the list name.
                sendServiceUpdate(SAVING_LIST + " " + datalistArray.get(i).getName());
                dHandler.prepareListUpdate(listDb);
            }



        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("LIST", " saveList  Error:" + e.toString());}
            if (AppConf.DEBUG) {Log.e("LOADING", " saveList  Error:" + e.toString());}
        }
    }

    /**
     * Logs each stored item of a list and then the item count, in debug builds only.
     */
    public void printlist(ListItemDb list) {

        int i = 0;

        while (i < list.getItemDB().size()) {

            final Items item = (Items) list.getItemDB().get(i);
            if(AppConf.DEBUG) {Log.d("SPLIST","Value: " + item.getValue() + ", ID: " + item.getID()
                    + ", IsDeleted: " + item.getIsDeleted() + ", List ID: "+ item.getListID());}
            i++;
        }
        if(AppConf.DEBUG) {Log.d("SPLIST",""+list.getItemDB().size());}
    }

    /**
     * Queues the app-upgrade check on the shared pool.
     */
    public void getUpgrade() {
        try{
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","getUpdrade");}
            if(AppConf.DEBUG) {Log.d("UPGRADE", "getUpgrade() called");}
            UpdateService updateService = new UpdateService(mContext);
            // UpdateService is passed to the Thread constructor, so it is a Runnable, and the pool
            // calls its run method through this wrapper.
            executeThread(new Thread(new UpdateService(mContext)));

        }  catch (Exception e) {

            if(AppConf.DEBUG) {Log.e("UPGRADE","ERROR Form Uploader:" + e.toString());}

        }
    }

    /**
     * Queues the object-type and object-instance download.
     */
    public void getUpdateObject() {
        try {
            if(AppConf.DEBUG) {Log.d("SERVICEMETHOD","getUpdateObject");}
            if(AppConf.DEBUG) {Log.i("OBJECTTYPE", "Updateing Object Type");}
            executeThread(new UpdateObjectTypeThread());
        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("OBJECTTYPE", "FormUploaderService/getupdateObject: error" + e.toString());}
        }

    }

    /**
     * Checks object types one by one against stored versions. Types that are missing or older are
     * fetched in full and stored unless deleted. Types with an equal version are fetched again
     * only to detect deletion. ACTION_UPDATE_OBJECT is broadcast for new types and deletions.
     */
    public void retriveObject(){
        try {
            sendServiceUpdate(DOWNLOAD_OBJECTTYPE);
            NetworkManager networkManager = new NetworkManager(mContext);
            DatabaseHandler dbHandler = new DatabaseHandler(mContext);

            Map<String, String> paramsMap = getSmallHeaderMap();

            String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_OBJECTTYPE", "", paramsMap, 1);
            // The LastUpdate here comes from the newest stored task, not from an object sync time.
            String timestamp = getMostRecentTaskTimestamp();
            if(timestamp==null)
                timestamp=DateFormatter.getStringDate(new Date(0));
            downloadurl = downloadurl + "&LastUpdate="+timestamp ;
            if (AppConf.DEBUG) {Log.i("OBJECTTYPE", "Download URL: " + downloadurl);}
            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}

            String result = networkManager.downloadTextNew(downloadurl);
            if(AppConf.DEBUG) {Log.i("SYNCCHECK","ObjectType: "+result.length());}
            if (AppConf.DEBUG) {Log.d("OBJECTTYPE", "NeworkResult: " + result);}

            List<Integer> objectIDList = getAllObjectTypeIDs(result);

            JSONArray array = new JSONArray(result);

            // Every element must be a JSON object; an "ID" or "Version" that is absent leaves ""
            // or 0.
            for(int k=0;k<array.length();k++){
                int version = 0;
                int dbversion = 0;

                JSONObject obj = (JSONObject) array.get(k);
                String ID = "" ;
                if(obj.has("ID"))
                    ID = obj.getString("ID");
                if(obj.has("Version"))
                    version = obj.getInt("Version");
                // With no stored type, dbversion stays 0, and the next test treats the type as
                // new.
                if(!ID.equals("")) {
                    if (dbHandler.existObjectType(ID))
                        dbversion = dbHandler.getObjectTypeVersion(ID);
                }

                // For example, a stored v2 against a server v3, or a type not stored at all, is
                // downloaded in full.
                if(dbversion < version || dbversion==0) {
                    // paramsMap is reused, so each iteration overwrites the previous "ID" before
                    // the single-type URL is built.
                    paramsMap.put("ID",ID);

                    String downloadurl1 = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_OBJECTTYPE", "", paramsMap, 1);

                    if (AppConf.DEBUG) {Log.i("OBJECTTYPE", "Download URL: " + downloadurl1);}
                    String resultobject = networkManager.downloadTextNew(downloadurl1);
                    if (AppConf.DEBUG) {Log.d("OBJECTTYPE", "NeworkResult: " + resultobject);}

                    ObjectTypeClass objclass = new ObjectTypeClass(resultobject);

                    ObjectTypeDB objdb = new ObjectTypeDB(objclass.getID(),objclass.getName(),objclass.getDetail(),objclass.getTitleFormat(),
                            objclass.getDescriptionFormat1(), objclass.getDescriptionFormat2(),objclass.getVersion(),objclass.isDeleted()
                            ,objclass.getPluginsettings(), objclass.isCanEdit(),objclass.getFormTypeId());

                    // A type that arrives deleted is neither added nor updated here.
                    if (!objclass.isDeleted()) {

                        if (dbHandler.existObjectType(objdb.getID())) {
                            dbHandler.updateObjectType(objdb);
                        } else {
                            dbHandler.addObject(objdb);
                            sendBroadcast(new Intent(ACTION_UPDATE_OBJECT));
                        }
                    }

                } else if (dbversion == version) {
                    // Equal versions are fetched again only to learn whether the type has been
                    // deleted; if it has, it is removed.
                    paramsMap.put("ID",ID);

                    String downloadurl1 = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_OBJECTTYPE", "", paramsMap, 1);

                    if (AppConf.DEBUG) {Log.i("OBJECTTYPE", "Download URL: " + downloadurl1);}
                    String resultobject = networkManager.downloadTextNew(downloadurl1);
                    if (AppConf.DEBUG) {Log.d("OBJECTTYPE", "NeworkResult: " + resultobject);}

                    ObjectTypeClass objclass = new ObjectTypeClass(resultobject);

                    ObjectTypeDB objdb = new ObjectTypeDB(objclass.getID(),objclass.getName(),objclass.getDetail(),objclass.getTitleFormat(),
                            objclass.getDescriptionFormat1(), objclass.getDescriptionFormat2(),objclass.getVersion(),objclass.isDeleted()
                            ,objclass.getPluginsettings(), objclass.isCanEdit(),objclass.getFormTypeId());

                    if (dbHandler.existObjectType(objdb.getID()) && objclass.isDeleted()) {
                        dbHandler.deleteObjectType(objdb);
                        if (AppConf.DEBUG) {Log.i("OBJECTTYPE", " Object Deleted: " + objdb.getID());}
                        sendBroadcast(new Intent(ACTION_UPDATE_OBJECT));
                    }
                }
            }

            sendLastSync();

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("OBJECTTYPE", "FormUploaderService/retriveObject: error" + e.toString());}
        }
    }

    /**
     * Collects every object type built by the latest retriveObjectType pass, deleted ones
     * included.
     */
    private List<ObjectTypeDB> listobjecttype;
    /**
     * Downloads object types changed since the "object" sync time. Live types are inserted or
     * updated. Deleted types are removed along with all their instances. ACTION_UPDATE_OBJECT is
     * broadcast for each change.
     */
    public void retriveObjectType(){

        listobjecttype = new ArrayList<ObjectTypeDB>();

        try {

            sendServiceUpdate(DOWNLOAD_OBJECTTYPE);

            NetworkManager networkManager = new NetworkManager(mContext);
            DatabaseHandler dbHandler = new DatabaseHandler(mContext);

            Map<String,String> paramsMap = getSmallHeaderMap();

            String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_OBJECTTYPE", "", paramsMap, 1);
            // On a first run this is "", so the server receives an empty LastUpdate.
            String timestamp = getSyncTime("object");
            downloadurl = downloadurl + "&LastUpdate="+timestamp ;
            if (AppConf.DEBUG) {Log.i("OBJECTTYPE", "Download URL: " + downloadurl);}
            if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}

            String result = networkManager.downloadTextNew(downloadurl);

            if (AppConf.DEBUG) {Log.i("OBJECTTYPE", "result: " + result);}
            // An empty reply still counts as a successful sync and moves the "object" time
            // forward.
            if(result.equals("null") || result.equals("[]") || result.equals("")) {
                setSyncTime("object");
                return;
            }

            List<Integer> objectTypeIdFromJSON = new ArrayList<Integer>();

            JSONArray array = new JSONArray(result);
            for(int i=0;i<array.length();i++){
                JSONObject obj = (JSONObject) array.get(i);
                String strobj = obj.toString();
                ObjectTypeClass objclass = new ObjectTypeClass(strobj);
                ObjectTypeDB objdb = new ObjectTypeDB(objclass.getID(),objclass.getName(),objclass.getDetail(),objclass.getTitleFormat(),
                        objclass.getDescriptionFormat1(), objclass.getDescriptionFormat2(),objclass.getVersion(),objclass.isDeleted()
                        ,objclass.getPluginsettings(), objclass.isCanEdit(),objclass.getFormTypeId());

                listobjecttype.add(objdb);

                // A type ID that is not numeric throws here and skips the rest of the pass,
                // leaving the sync time unchanged.
                objectTypeIdFromJSON.add(Integer.parseInt(objclass.getID()));


                if (!objclass.isDeleted()) {

                    if (dbHandler.existObjectType(objdb.getID()))
                    {
                        dbHandler.updateObjectType(objdb);
                        sendBroadcast(new Intent(ACTION_UPDATE_OBJECT));
                    } else {
                        dbHandler.addObject(objdb);
                        sendBroadcast(new Intent(ACTION_UPDATE_OBJECT));
                    }
                } else if(objclass.isDeleted()) {
                        // Instances are removed together with their type, so no instance is left
                        // pointing at a deleted type.
                        dbHandler.deleteObjectType(objdb);
                        dbHandler.deleteAllObjectInstances(objdb.getID());
                        sendBroadcast(new Intent(ACTION_UPDATE_OBJECT));
                        if (AppConf.DEBUG) {Log.i("OBJECTTYPE", " Object Deleted: " + objdb.getID());}
                    }

            }
            // Advanced only once every type is saved, so a failed pass is fetched again.
            setSyncTime("object");

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("OBJECTTYPE", "FormUploaderService/retriveObjectType: error" + e.toString());}
        }

    }

    /**
     * Collects the integer IDs of every type in a reply. Every element must carry a numeric "ID"
     * for this to return a full list.
     */
    private List<Integer> getAllObjectTypeIDs(String result){
        List<Integer> list_ObjectTypes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(result);

            for(int k=0;k<array.length();k++){

                JSONObject obj = (JSONObject) array.get(k);
                String ID = "" ;
                if(obj.has("ID"))
                    ID = obj.getString("ID");
                list_ObjectTypes.add(Integer.parseInt(ID));
            }

        } catch (JSONException e) {
            if(AppConf.DEBUG) {e.printStackTrace();}
        }
        return list_ObjectTypes;
    }

    /**
     * For every stored object type, downloads the instances changed since the "objectinstance"
     * sync time and inserts them under that type. It then advances the time and broadcasts
     * UPDATE_OBJECT_INSTANCE. An error on any type ends the whole pass, and the time is not
     * advanced.
     */
    public void retriveObjectDetail(){
        try {

            DatabaseHandler dbHandler = new DatabaseHandler(mContext);
            // Instances can change on the server while their type does not, so every stored type
            // is asked for.
            List<ObjectTypeDB> objectTypes = dbHandler.getAllObjectTypes();
            for (ObjectTypeDB obj : objectTypes) {

                String typeID = obj.getID();

                NetworkManager networkManager = new NetworkManager(mContext);
                Map<String,String> paramsMap = getSmallHeaderMap();
                // The type is chosen through the header map, which is rebuilt for each type so the
                // keys do not carry over.
                paramsMap.put("ObjectTypeID",typeID);
                // All types read the same stored time, because it is written only after the loop.
                final String timestamp = getSyncTime("objectinstance");
                String downloadurl = UrlRepository.getInstance(getApplicationContext()).getEncodedUrl("URL_GET_OBJECTINSTANCE", "", paramsMap, 1);
                if (AppConf.DEBUG) {Log.i("URLS",downloadurl);}

                String urlwithtime = downloadurl + "&LastUpdate="+timestamp;

                final String result = networkManager.downloadTextNew(urlwithtime);
                if(AppConf.DEBUG) {Log.i("SYNCCHECK","ObjectInstance: "+result.length()+" of "+objectTypes.size());}
                // A null, "null" or empty reply skips this type; other types are still fetched.
                if (result==null || result.equals("null") || result.equals("")){
                    continue;
                }

                if(AppConf.DEBUG) {Log.i("OBJECTDETAIL", "Response for ID "+typeID+" : " + result);}
                ObjectDetailParser parser = new ObjectDetailParser(result);
                List<ObjectDetailClass> objclasslist = parser.getObjectClass();

                // The parsed instances are stored under the type they were requested for.
                dbHandler.insertAllObjectInstances(objclasslist, typeID);
            }

            setSyncTime("objectinstance");
            Intent update_object = new Intent(UPDATE_OBJECT_INSTANCE);
            sendBroadcast(update_object);

        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("OBJECTDETAIL","FormUploaderService/"+e);}
        }
    }

    /**
     * Only the "task" type builds a notification. The title and text come from the task's Title
     * and its Description1 and Description2 joined together. The title and msg arguments are used
     * when the task is missing or those fields are empty.
     */
    public void showNotification(String title,String msg,String type,Object obj){
        if (AppConf.DEBUG) {Log.i("NOTIFICATION","Notification Called");}


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = R.drawable.logo_small;
        long when = System.currentTimeMillis();

        if(type.equals("task")){

            Context context = getApplicationContext();
            CharSequence contentTitle = "";
            CharSequence contentText = "";

            try {
                // obj is null for the summary notification, so only the passed title and message
                // appear.
                if(obj != null) {
                    TaskDb Task = (TaskDb) obj;

                    JSONObject json = new JSONObject(Task.getData());
                    if (json.has("Title")) {
                        contentTitle = json.getString("Title");
                    }

                    if (json.has("Description1")) {
                        contentText = json.getString("Description1");
                    }
                    if (json.has("Description2")) {
                        contentText += json.getString("Description2");

                    }
                }

                if(contentTitle.equals(""))
                    contentTitle = title;
                if(contentText.equals(""))
                    contentText = msg;

                String packageName = context.getPackageName();
                // Tapping the notification opens the app's launcher activity.
                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent that uses request code
                // 0.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .build();

                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Every notification uses ID 0, so a new one replaces the previous one instead of
                // stacking.
                mNotificationManager.notify(0, notification);
            } catch (Exception e) {
                if (AppConf.DEBUG) {Log.e("NOTIFICATION","Form Uploader Service"+e.toString());}
            }

        }


    }

    /**
     * Compares the package of the top running activity with this app's package. An empty task list
     * is treated as foreground, so the result is false.
     */
    private boolean isApplicationSentToBackground() {
        ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if(AppConf.DEBUG) {Log.d("GPS", "No. of Task Running: " + tasks.size());}
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return !topActivity.getPackageName().equals(getBaseContext().getPackageName());
        }
        return false;
    }

    /**
     * Scans all running services for the given class name; the comparison is by fully qualified
     * name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(AppConf.DEBUG) {Log.i("SERVICE","MyService.class.getName() = "+serviceClass.getName());}
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if(AppConf.DEBUG) {Log.i("SERVICE","service.getClassName() = "+service.service.getClassName());}
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only broadcasts REPORT_PROBLEM with the URL and status code; showing anything is up to the
     * receiver.
     */
    public void showErrorDialog(String url, String statuscode){

        try {
                Intent broadcastReportError = new Intent();
                broadcastReportError.setAction("REPORT_PROBLEM");
                broadcastReportError.putExtra("url", url);
                broadcastReportError.putExtra("statuscode", statuscode);
                mContext.sendBroadcast(broadcastReportError);
        } catch (Exception e) {
            if (AppConf.DEBUG) {Log.e("NetworkManager","showErrorDialog: error :"+e.toString());}
        }

    }


    /**
     * Returns the stored time text for a sync type, or "" when that type was never synced. The
     * first call opens the "sync" preferences that setSyncTime needs.
     */
    public String getSyncTime(String type){

        if(syncSharedPrefrence==null){
            syncSharedPrefrence = getSharedPreferences("sync", MODE_PRIVATE);
        }
        Date curDate = new Date();

        String time = DateFormatter.getStringDate(curDate);
        String result = syncSharedPrefrence.getString(type, "");
        if(AppConf.DEBUG) Log.d("LastUpdateShared",type+" last:" + result );

        return result;
    }

    /**
     * Stores the current device time, formatted by DateFormatter, as the new sync time for the
     * type. It writes nothing until getSyncTime has opened the preferences, so each sync step
     * reads its time before setting it.
     */
    public void setSyncTime(String type){

        if(syncSharedPrefrence!=null){
            SharedPreferences.Editor editor = syncSharedPrefrence.edit();
            Date curDate = new Date();
            String time = DateFormatter.getStringDate(curDate);
            if(AppConf.DEBUG) Log.d("LastUpdateShared",type+" New:" + time );
            editor.putString(type,time);
            editor.commit();

        }
    }

    /**
     * Lets other components start a full sync by broadcasting "SERVICE_REFRESHALL".
     */
    BroadcastReceiver getRefreshAllBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AppConf.DEBUG) {Log.i("SERVICE_REFRESHALL","FormUploaderService/getRefreshAllBroadCast");}
            syncAll();
        }
    };

    /**
     * Runs a Thread subclass as a plain Runnable on the shared pool; the pool calls run, and start
     * is never called. A pool that is missing, shut down or terminated is replaced with a new
     * 12-thread pool.
     */
    private void executeThread(Thread thread){
        try {
            if(syncExecutor==null || syncExecutor.isShutdown() || syncExecutor.isTerminated()) {
                syncExecutor = Executors.newFixedThreadPool(12);
            }

            syncExecutor.execute(thread);

        } catch (Exception e) {
            if(AppConf.DEBUG) {Log.e(TAG+" executeThread",e.toString());}
        }
    }

    /**
     * Downloads form schemas, then tasks, then task types. The class lock makes it wait for any
     * other worker in progress.
     */
    private class InputService extends Thread {
        @Override
        public void run() {
            // Every worker locks on the same class object, so jobs from syncAll, executeThread and
            // the stub's direct starts never overlap.
            synchronized (FormUploaderService.class) {
                if(AppConf.DEBUG) {Log.i("ThreadCheck","task , schema, forms dwnld");}

                downloadFormSchemaVersion();
                downloadActionUpdateTasks();
                downloadTaskSchema();
                sendLastSync();

            }
        }
    }

    /**
     * Refreshes the local profile from the server. It needs an existing recent profile, whose
     * creation date becomes the LastUpdate. A usable reply is adapted, given schema defaults and
     * saved settings, and then inserted.
     */
    private class ProfileFromServerTask extends Thread {
        @Override
        public void run() {
            synchronized (FormUploaderService.class) {
                sendServiceUpdate(DOWNLOAD_PROFILE);
                if(AppConf.DEBUG) {Log.i("ThreadCheck","profile dwnld");}
                DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
                Profile profile = dbHandler.getRecentProfile(true);
                if (profile != null) {
                    UrlRepository urlReop = UrlRepository.getInstance(getApplicationContext());
                    // The LastUpdate prefix comes from the stored profile, and the full header map
                    // adds the location and app version.
                    String serviceUrl = urlReop.getEncodedUrl("URL_PUT_PROFILE", "LastUpdate="+profile.getCreatedDateInString()+"&", getHeaderMap(), 1);
                    NetworkManager networkTask = new NetworkManager(mContext);

                    String response = "";
                    try {
                        if(AppConf.DEBUG) {Log.i("URLS",serviceUrl);}
                        response = networkTask.downloadTextNew(serviceUrl);
                        if(AppConf.DEBUG) {Log.i("SYNCCHECK","ProfileDownload: "+response.length());}
                        if (AppConf.DEBUG) { Log.d("PROFILESCHEMA", "URL: " + serviceUrl); }
                        if (AppConf.DEBUG) { Log.d("PROFILESCHEMA", "  response: " + response);}

                        // An empty reply or the literal "error" leaves the stored profile
                        // untouched.
                        if (response != null && !response.equals("error") && response.length() != 0) {
                            // The PROFILE adaptor turns the reply's form schema into the shape
                            // generateData walks.
                            DataAdaptor dataAdaptor = DataAdaptorFactory.getInstance().getDataAdaptor("PROFILE");
                            try {
                                Profile aprofile = new Profile(response);
                                JSONObject formSchema = aprofile.getFormSchema();
                                JSONObject jsonObject = dataAdaptor.getJsonData(formSchema);
                                generateData(aprofile, jsonObject.toString());
                                savedataInSharePreference(aprofile, formSchema);
                                dbHandler.insertProfile(aprofile);
                            }catch(DataConversionException e){
                                if (AppConf.DEBUG) {Log.i(TAG, "Error in Profile Fetch Service : " +response );}
                            }

                        }
                    }catch(CommException e){
                        if (AppConf.DEBUG) {Log.i(TAG, "Response of Get Profile Service : "+response );}
                    }
                }


                sendLastSync();
            }
        }
    }

    /**
     * Downloads object types and then their instances, in that order, so instances are fetched for
     * types already stored.
     */
    private class UpdateObjectTypeThread extends Thread {
        @Override
        public void run() {
            synchronized (FormUploaderService.class) {
                if (AppConf.DEBUG) {Log.i("ThreadCheck","object type & instances dwnld");}
                retriveObjectType();
                retriveObjectDetail();
                sendLastSync();

            }
        }
    }

    /**
     * Downloads lists and then their items under the class lock, then sends
     * ACTION_SERVICE_STATUS_FIRST.
     */
    private class refreshListThread extends Thread {
        private String filter;

        public refreshListThread(String filter){
            this.filter = filter;
        }

        @Override
        public void run() {
            synchronized (FormUploaderService.class) {
                if(AppConf.DEBUG) {Log.i("ThreadCheck","List, list items dwnld");}
                if(AppConf.DEBUG) {Log.d("LOADING","refreshListThread started");}
                sendServiceUpdate(DOWNLOAD_LIST);

                // Must precede retriveListItem, which reads the list_datalist that this call
                // fills.
                retriveList(filter);
                retriveListItem();

                sendLastSync();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SERVICE_STATUS_FIRST);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Uploads every stored form whose status is "unsent", one at a time.
     */
    private class UploadFormsTask extends Thread {
        @Override
        public void run() {
            synchronized (FormUploaderService.class) {
                if(AppConf.DEBUG) {Log.i("ThreadCheck","form submit");}

                sendServiceUpdate(SUBMITTING_FORM);
                DatabaseHandler dbHandler = new DatabaseHandler(FormUploaderService.this);
                List<FormDb> entryList = dbHandler.getAllForms("unsent");

                if (entryList != null && entryList.size() != 0) {
                    for (FormDb formDb : entryList) {
                        if (AppConf.DEBUG) {Log.i(TAG, "Sending Data to the server for form id : " + formDb.getFormId());}
                        sendFormDataToSever(formDb);
                    }
                }


                sendLastSync();

            }
        }
    }


    /**
     * Uploads the recent profile with a PUT and full headers; a "200" reply marks it sent in the
     * database.
     */
    private class ProfileToServerTask extends Thread {
        @Override
        public void run() {
            synchronized (FormUploaderService.class) {

                sendServiceUpdate(SUBMITTING_PROFILE);

                DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());
                Profile profile = dbHandler.getRecentProfile(false);
                if (profile != null) {
                    UrlRepository urlReop = UrlRepository.getInstance(getApplicationContext());
                    String serviceUrl = urlReop.getEncodedUrl("URL_PUT_PROFILE", "", getHeaderMap(), 1);
                    if (AppConf.DEBUG) {Log.i("URLS",serviceUrl);}

                    NetworkManager networkTask = new NetworkManager(mContext);
                    Map<String, String> response = networkTask.httpPUT(profile.getDataInJson(), serviceUrl);
                    if(AppConf.DEBUG) {Log.i("SYNCCHECK","ProfileUpload: "+response.get("responseMessage").length());}

                    if(AppConf.DEBUG) {Log.d("ProfileData", "" + profile.getDataInJson());}
                    if ("200".equals(response.get("responseCode"))) {
                        profile.setStatus("sent");
                        dbHandler.updateProfile(profile);
                    }

                }
                sendLastSync();

            }
        }
    }

}
