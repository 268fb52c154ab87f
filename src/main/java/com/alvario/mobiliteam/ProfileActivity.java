/*
 * Builds the first-time profile screen from the most recent stored profile. It marks the device as
 * verified in the settings store, turns the profile's form schema into a dynamic form, and fills
 * the hint question and answer from the schema. On submit, the listener checks the hints and the
 * form and serialises the form values with createJsonForSubmission. It then stores them as a new
 * "unsent" profile carrying the old schema, member ID and mobile number, and opens
 * LockScreenWidget. populateForm must run before any click, since it sets formCreator, jsonData
 * and the two hint fields that the other methods read.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.parsers.DataAdaptor;
import com.cynolin.mobiliteam.core.parsers.DataAdaptorFactory;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormAutoCompleteText;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormSpinner;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.ITextView;
import com.alvario.mobiliteam.utils.LockScreenWidget;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity  {
    private SharedPreferences sharedPreferences;
    private String TAG = getClass().getName();
    /**
     * Schema converted by the "PROFILE" data adaptor; passed to generateForm and rescanned by
     * getOptionsTypeForDropDown for each dropdown value.
     */
    private JSONObject jsonData;
    private FormCreator formCreator;
    private boolean bound;
    private ServiceConnection connectService=null;

    /**
     * Hint inputs found in populateForm; isHintValid and the submit listener read their text.
     */
    private EditText hintQuestion, hintAnswer;
    /**
     * Assigned only in createJsonForSubmission for list-code lookups; the other methods create
     * their own local handlers.
     */
    private DatabaseHandler dbHandler;
    private IFormUploaderService service;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AppConf.DEBUG)
            Log.i("Sequence", "Creating Profile Activity");
        mContext = this;
            // Any exception from building the form is caught and logged only when DEBUG is on, so
            // the activity stays open with whatever part of the screen was already set up.
            try{
                populateForm();
            }catch (Exception e){
                if(AppConf.DEBUG)
                Log.e(TAG, " Error : "+e.getMessage());

            }
    }

    private void populateForm() {
        if(AppConf.DEBUG)
            Log.i("Sequence", "Populating Form");
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.profile_activity);
       DatabaseHandler dbHandler = new DatabaseHandler(mContext);
         // The verified flag is written every time the screen is built, before any profile is
         // read.
         dbHandler.updateSettings("isVerified", "true");

        hintQuestion = (EditText) findViewById(R.id.edittext_hintQ);
        hintAnswer = (EditText) findViewById(R.id.edittext_hintA);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        findViewById(R.id.button_submit2).setOnClickListener(new ProfileSavelistener());
        String mobile = dbHandler.getSettings("Mobile");
        TextView mobileTv = (TextView) findViewById(R.id.textview_mobile_profile);
        mobileTv.setText(mobile);

        // Get the most recent Profile
        Profile profile =  dbHandler.getRecentProfile(true);

        DataAdaptor dataAdaptor = DataAdaptorFactory.getInstance().getDataAdaptor("PROFILE");
        try {
            JSONObject formSchema = profile.getFormSchema();
            jsonData = dataAdaptor.getJsonData(formSchema);
            try{
                JSONObject jObject = new JSONObject();
                // Member fields may sit under a "Member" object or at the top level of the schema;
                // both shapes are accepted.
                if(formSchema.has("Member")){
                    jObject =  formSchema.getJSONObject("Member");
                }else{
                    jObject = formSchema;
                }
                // A missing "ID" throws JSONException, which skips the hint fields as well; form
                // generation still runs after the inner catch.
                String memberId = jObject.getString("ID");

                dbHandler.updateSettings("MemberID",memberId);
                jObject.getString("Mobile");
                getString(jObject, "HintQuestion");
                getString(jObject, "HintAnswer");

                // The helper maps a missing key or the literal text "null" to "", so the inputs
                // never show "null".
                String shintQuestion = getString(jObject, "HintQuestion");
                String shintAnswer = getString(jObject, "HintAnswer");

                hintAnswer.setText(shintAnswer);
                hintQuestion.setText(shintQuestion);

            } catch (JSONException e) {
                if(AppConf.DEBUG)
                e.printStackTrace();
            }

            formCreator = new FormCreator(this);
            // The four field names are registered before generateForm; the "Email" name is used
            // again below to fetch its widget.
            formCreator.addFilterComponent("Name");
            formCreator.addFilterComponent("Email");
            formCreator.addFilterComponent("FirstName");
            formCreator.addFilterComponent("LastName");
            // The form is generated from the serialised adaptor output, then rendered into the
            // dynamic_profile container.
            formCreator.generateForm(jsonData.toString());
            formCreator.renderForm(R.id.dynamic_profile);
            try {
                // The Email widget is moved into its own email container, its label cleared and an
                // email icon placed before its input. If there is no Email widget,
                // DataNotFoundException is logged and the rest of the form is kept.
                FormWidget fw = formCreator.getWidget("Email");
                LinearLayout ll = (LinearLayout) findViewById(R.id.email);
                ll.addView(fw.getView());
                ITextView itv =  (ITextView) fw;
                itv.getTextView().setText("");
                if(itv.getEditText() instanceof TextView){
                    TextView tv = (TextView) itv.getEditText();
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email, 0, 0, 0);
                    // Gap of 10 pixels between the icon and the text.
                    tv.setCompoundDrawablePadding(10);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                }else if(itv.getEditText() instanceof EditText){
                    EditText et = (EditText) itv.getEditText();
                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email, 0, 0, 0);
                    et.setCompoundDrawablePadding(10);
                    et.setGravity(Gravity.CENTER_VERTICAL);
                }
            } catch (DataNotFoundException e) {
                if(AppConf.DEBUG)
                Log.e(TAG, e.getMessage());
            }

        } catch (DataConversionException e) {
            if(AppConf.DEBUG)
            Log.e(TAG, e.getMessage());
        }

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks every key in the form data and takes that widget's current value. Spinner and
     * autocomplete values are replaced by a JSON string holding "Value" and "Key"; for example,
     * value "Chennai" with list code "MAA" under listoptions becomes
     * {"Value":"Chennai","Key":"MAA"}. With staticoptions, or when no code is found, Key repeats
     * the value. Other values are stored as plain strings. Any exception stops the loop, and the
     * fields gathered so far are still returned.
     */
    private String createJsonForSubmission(JSONObject jsonObject) {
        JSONObject json = new JSONObject();
        try {
            JSONObject cacheFormData = formCreator.getFormData();
            Iterator<String> iterator = cacheFormData.keys();
            while (iterator.hasNext()) {
                String control = iterator.next().toString();
                FormWidget componentWidget = formCreator.getWidget(control);
                String value = componentWidget.getValue();
                int list_ID = componentWidget.getListID();
                if(componentWidget instanceof FormSpinner || componentWidget instanceof FormAutoCompleteText){
                    dbHandler = new DatabaseHandler(this);
                    String code = dbHandler.getCodeForValue(list_ID, value);
                    JSONObject obj = new JSONObject();
                    if(AppConf.DEBUG)  Log.d("CODE", "code for list value is " + code);
                    // The option type is computed from the whole schema rather than this field, so
                    // every dropdown in one submission gets the same type.
                    String optionType = getOptionsTypeForDropDown();
                    if(optionType.equals("listoptions")){
                        if(AppConf.DEBUG)  Log.d("CODE", "in listoptions " );
                        // A null, "null" or empty code falls back to using the visible value as
                        // the key.
                        if(code == null || code.equals("null") || code.equals("")){
                            if(AppConf.DEBUG)  Log.d("CODE", "in listoptions code is blank " + code);
                            obj.put("Value", value);
                            obj.put("Key", value);
                        }else{
                            obj.put("Value", value);
                            obj.put("Key", code);
                        }
                    }else if(optionType.equals("staticoptions")){
                        if(AppConf.DEBUG)  Log.d("CODE", "in staticoptions code is blank " + code);
                        obj.put("Value", value);
                        obj.put("Key", value);
                    }

                    if(AppConf.DEBUG)  Log.d("CODE", "key value for list value is " + obj.toString());
                                        value = obj.toString();
                }
                // Dropdown entries are stored as JSON text inside a string, not as nested objects.
                json.put(control, value);
            }

        } catch (Exception e) {
            if(AppConf.DEBUG)
            Log.e(TAG + " createJsonForSubmission", e.toString());
        }
        return json.toString();
    }

    /**
     * Scans each top-level schema entry and returns "listoptions" as soon as one has an
     * options.options array with exactly one string containing "list.". Otherwise it returns
     * "staticoptions". For example, {"City":{"options":{"options":["list.city"]}}} gives
     * listoptions, while two array items give staticoptions. A JSONException, such as a top-level
     * value that is not an object, ends the scan with "staticoptions".
     */
    public String getOptionsTypeForDropDown(){
        try {
            // Parsing a copy keeps the iteration off the shared jsonData object.
            JSONObject jsonSchema = new JSONObject(jsonData.toString());
            Iterator<String> keys = jsonSchema.keys();
            while(keys.hasNext()){
                String key = keys.next();
                if(jsonSchema.has(key)){
                        JSONObject schema = jsonSchema.getJSONObject(key);
                        if(schema.has("options")){
                            JSONObject options = schema.getJSONObject("options");
                            if(options.has("options")){
                                JSONArray optionsArray = options.getJSONArray("options");
                                if(optionsArray.length() == 1 && optionsArray.getString(0).contains("list.")){
                                    return "listoptions";
                                }
                            }
                        }
                   }
                }
        } catch (JSONException e) {
            if(AppConf.DEBUG)
            e.printStackTrace();
        }
        return "staticoptions";

    }

    /**
     * Checks both fields, so both error messages can show at once. Each non-empty value is written
     * to settings right away, even when the other field is empty or the later form validation
     * fails.
     */
    public boolean isHintValid() {
        boolean pass = true;
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        String sHintQ = hintQuestion.getText().toString();
        String sHintA = hintAnswer.getText().toString();

        if (sHintQ.length() == 0) {
            pass = false;
            hintQuestion.setError("Hint Question is required!");
        } else {
            hintQuestion.setError(null);
            dbHandler.updateSettings("HintQuestion", sHintQ);
        }
        if (sHintA.length() == 0) {
            pass = false;
            hintAnswer.setError("Hint Answer is required!");
        } else {
            hintAnswer.setError(null);
            dbHandler.updateSettings("HintAnswer", sHintA);

        }
        return pass;

    }

    /**
     * Writes one value to the default shared preferences under the given type name ("int",
     * "string" or "boolean"). Any other type name writes nothing but still commits. A value of the
     * wrong class throws ClassCastException from the cast.
     */
    @SuppressWarnings("unchecked")
    private void savePreferences(String type, String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (type.equals("int")) {
            editor.putInt(key, (Integer) value);
        } else if (type.equals("string")) {
            editor.putString(key, (String) value);
        } else if (type.equals("boolean")) {
            editor.putBoolean(key, (Boolean) value);
        }

        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Records that the profile was submitted, then opens LockScreenWidget and finishes this
     * activity so Back does not return here.
     */
    private void gotoMainScreen() {
        if(AppConf.DEBUG)
        Log.i(TAG, "profile data sent");

        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        dbHandler.updateSettings("isProfileSubmitted", "true");

        Intent intent = new Intent(mContext, LockScreenWidget.class);
        startActivity(intent);
        finish();

    }

    private String getString(JSONObject jo, String property){

        String value = "";
        try {
            value = jo.getString(property);
            // JSONObject.getString turns JSON null into the text "null", which is mapped to ""
            // here.
            value = "null".equals(value) ? "" : value;
        } catch (JSONException e) {
            if(AppConf.DEBUG)
            Log.i(TAG, "Error while retrieving value for propert : "+property);
        }
        return value;
    }

    /**
     * Saves the profile when the submit button is clicked.
     */
    private class ProfileSavelistener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            DatabaseHandler dbHandler = new DatabaseHandler(mContext);
            String mobile = dbHandler.getSettings("Mobile");
            // MemberID was stored by populateForm from the schema's "ID"; the old profile is read
            // only to carry its schema into the new record.
            String memberId = dbHandler.getSettings("MemberID");
            Profile oldprofile =  dbHandler.getRecentProfile(true);
            // isHintValid runs first, so hints are saved even if the form then fails validation.
            // The null check covers the case where populateForm failed before creating
            // formCreator.
            if (isHintValid() && formCreator != null && formCreator.validate()) {
                String sHintQ = hintQuestion.getText().toString();
                String sHintA = hintAnswer.getText().toString();
                // The new record holds the serialised form values with status "unsent".
                Profile profile = new Profile(createJsonForSubmission(formCreator.getFormData()), "unsent");
                    profile.setFormSchema(oldprofile.getSFormSchema());
                profile.setMemberId(String.valueOf(memberId));
                profile.setMobileNo(mobile);
                profile.setHintAnswer(sHintA);
                profile.setHintQuestion(sHintQ);
                dbHandler.insertProfile(profile);
                // Navigation happens only after the insert, so the record is stored before this
                // activity finishes.
                gotoMainScreen();
            }
        }
    }

}
