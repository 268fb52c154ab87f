/*
 * Shows a loading screen while FormUploaderService runs its first fetch, then moves on to
 * ProfileActivity. onResume registers two broadcast receivers and reads the profile extras from
 * the launching intent. It then starts the service if it is not already running and binds to it;
 * once connected, the activity calls firstTimeFetchProcess. Status broadcasts update the on-screen
 * text, and the first-status broadcast opens ProfileActivity with the stored extras and finishes
 * this screen. onPause undoes the binding and both registrations, and each resume repeats them.
 */
package com.alvario.mobiliteam;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.fragment.IResourceProvider;

public class LoadingActivity extends Activity implements IResourceProvider {

    String      TAG                     = getClass().getName();
    TextView txtStatus;
    Context mContext;

    private SharedPreferences mSharedPreferences;
    private                   int counts         = 0;
    private  DatabaseHandler        dHandler;
    private String result ="";

    private IFormUploaderService service;
    private ServiceConnection    connectService = null;
    private String firstname;
    private String lastname;
    private String email;
    private String hintquestion;
    private String hintanswer;


    /**
     * Fired by the ACTION_SERVICE_STATUS_FIRST broadcast; it relies on getPassOnIntentExtras
     * having filled the name, email and hint fields during onResume, and finishing keeps Back from
     * returning to the loading screen.
     */
    private BroadcastReceiver refreshStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppConf.DEBUG) Log.i("Sequence", "BroadCast received ");
            try {
                                    Intent i = new Intent(mContext, ProfileActivity.class);
                                    i.putExtra("FirstName", firstname);
                                    i.putExtra("LastName" , lastname);
                                    i.putExtra("Email"    , email);
                                    i.putExtra("HintQuestion", hintquestion);
                                    i.putExtra("HintAnswer", hintanswer);
                                    startActivity(i);
                                    finish();

            } catch (Exception ex) {
                if (AppConf.DEBUG) Log.e("LoadingActivity", "BroadCastReceiver: Error: " + ex.getMessage());
            }
        }
    };

    /**
     * Handles ACTION_SERVICE_STATUS broadcasts; null or blank status strings are dropped, so the
     * label keeps its last message.
     */
    private BroadcastReceiver serviceUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent intent) {

            String status = intent.getStringExtra("status");

            if (status == null || status.trim().length() == 0) return;

            if (AppConf.DEBUG) Log.i(TAG, "Status Message : " + status);

            txtStatus.setText(status);

        }
    };


    @Override
    protected void onPause() {


        super.onPause();

        // Unbinding here and rebinding in onResume keeps the binding only while the screen is in
        // the foreground; bound is reset so the next bindToService binds again.
        unbindService(connectService);
        bound = false;

        // Both receivers are registered in onResume, so both are unregistered here to keep each
        // pair balanced across pause and resume.
        unregisterReceiver(refreshStateReceiver);
        if (serviceUpdateReceiver != null)
            unregisterReceiver(serviceUpdateReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        registerBrodcast();
        registerReceiver(serviceUpdateReceiver, new IntentFilter("ACTION_SERVICE_STATUS"));

        try {
            // If the intent carries no extras, getExtras returns null, the reads throw, and the
            // catch below skips both starting and binding the service.
            getPassOnIntentExtras();
            // The service is started as well as bound, so it keeps running after this screen
            // unbinds in onPause.
            if (!isMyServiceRunning(FormUploaderService.class)) {
                Intent formUploaderService = new Intent(mContext, FormUploaderService.class);
                startService(formUploaderService);
            }

            bindToService();

        } catch (Exception ex) {

            if (AppConf.DEBUG) Log.e("LoadingActivity","Error :"+ ex.toString());
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        txtStatus = (TextView) findViewById(R.id.txtstatus);
        if (AppConf.DEBUG) Log.i("LOADING", "Creating Loading Activity");
        mContext = LoadingActivity.this;
        ActionBar actionBar = getActionBar();
        actionBar.hide();
    }

    private void getPassOnIntentExtras() {

        // get data from intent extras
        if (AppConf.DEBUG) Log.i("Sequence", "getPassOnIntentExtras()");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        firstname    = (String) bundle.get("FirstName");
        lastname     = bundle.getString("LastName");
        email        = bundle.getString("Email");
        hintquestion = bundle.getString("HintQuestion");
        hintanswer   = bundle.getString("HintAnswer");
        // ProfileJSON is kept in result, while the other five values are passed on to
        // ProfileActivity by the first-status receiver.
        result   = bundle.getString("ProfileJSON");
    }

    /**
     * Builds a Profile from the response string and inserts it through a new DatabaseHandler; any
     * exception from building or inserting is only logged.
     */
    public void addProfileInSystem(String tokenResponse){

         Profile profile = null;
         try {
             profile = new Profile(tokenResponse);
             DatabaseHandler dHandler = new DatabaseHandler(mContext);
             dHandler.insertProfile(profile);
         }catch(Exception ex){
             if (AppConf.DEBUG) Log.e("LoadingActivity","Error: "+ ex.getMessage());
         }

    }

    private void bindToService() {

        try {
            // The connection object is created once and reused so the same instance can later be
            // handed to unbindService in onPause and stop.
            if (connectService == null) {

                connectService = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        service = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {


                        if (AppConf.DEBUG) Log.i("LOADING", "Service Connected");

                        // asInterface turns the binder into the proxy that getFormUploderService
                        // returns; service stays null until this runs and again after a
                        // disconnect.
                        service = IFormUploaderService.Stub.asInterface(binder);

                        try {
                            service.firstTimeFetchProcess();
                        } catch (RemoteException ex) {

                            if (AppConf.DEBUG) Log.e(TAG, "Error occured : " + ex.getMessage());
                        }
                    }
                };
            }

            // bindService returns false when the binding cannot be made; BIND_AUTO_CREATE creates
            // the service if it does not exist yet.
            if (!bound) {
                bound = bindService(new Intent(this, FormUploaderService.class), connectService, Context.BIND_AUTO_CREATE);

                if (AppConf.DEBUG)
                    Log.d(this.getClass().getSimpleName(), "Bound to service: " + bound);
                if (AppConf.DEBUG) Log.d("LOADING", "Bound to service: " + bound);
            }

            if (!bound) {
                if (AppConf.DEBUG)
                    Log.e(this.getClass().getSimpleName(), "Failed to bind to service");
                if (AppConf.DEBUG) Log.e("LOADING", "Failed to bind to service");
                // This exception is caught just below, so a failed bind is only logged and
                // onResume carries on.
                throw new RuntimeException("Failed to find to service");
            }

        } catch (Exception ex) {
            if (AppConf.DEBUG) Log.e(TAG, "Bind to Service Exception" + ex);
            if (AppConf.DEBUG) Log.e("LOADING", "Bind to Service Exception" + ex);
        }
    }


    /**
     * Returns null before the connection is made or after the service disconnects, so callers need
     * to check.
     */
    @Override
    public IFormUploaderService getFormUploderService() {

        return service;
    }

    public void registerBrodcast() {

        if (AppConf.DEBUG) Log.i("Sequence", "Register Brodcast");
        if (refreshStateReceiver != null) {

            registerReceiver(refreshStateReceiver, new IntentFilter("ACTION_SERVICE_STATUS_FIRST"));
        }
    }

      /**
       * Binds with the connection object created in bindToService and also starts the service.
       */
      public void start() {

        Intent mServiceIntent = new Intent(mContext, FormUploaderService.class);
        mContext.bindService(mServiceIntent, connectService, Context.BIND_AUTO_CREATE);
        mContext.startService(mServiceIntent);
    }

    /**
     * Stops the service and unbinds the shared connection.
     */
    public void stop() {

        if (AppConf.DEBUG) Log.i("LOADING", "Stopping Service");
        Intent mServiceIntent = new Intent(mContext, FormUploaderService.class);
        mContext.stopService(mServiceIntent);
        mContext.unbindService(connectService);


    }

    //shared preferences

    private void savePreferences(String type, String key, Object value) {

        // type picks the editor method from "int", "string" or "boolean"; any other type writes
        // nothing, and a value of the wrong class throws ClassCastException. commit stores
        // synchronously.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        if (type.equals("int"))
            editor.putInt(key, (Integer) value);
        else if (type.equals("string"))
            editor.putString(key, (String) value);
        else if (type.equals("boolean"))
            editor.putBoolean(key, (Boolean) value);

        editor.commit();
    }

    /**
     * Compares the class name with every running service reported by ActivityManager and returns
     * true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (AppConf.DEBUG) Log.i("SERVICE", "MyService.class.getName() = " + serviceClass.getName());
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppConf.DEBUG) Log.i("SERVICE", "service.getClassName() = " + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by bindToService and cleared in onPause; it guards against binding twice while the
     * screen is resumed.
     */
    private boolean bound;






}
