/*
 * Shows the stored profile for editing inside the fragment host, reusing the profile layout. The
 * submit button is relabelled "Update", and the header, the hint inputs and the secret-question
 * label are hidden. The dynamic form is built from the most recent profile's schema and filled
 * with that profile's stored data, while the hidden hint inputs are filled from settings. On
 * Update, the listener validates, serialises the form the same way as ProfileActivity, stores an
 * "unsent" profile, shows a toast and calls submitProfile on the service returned by getService.
 * getName and getKey identify the fragment as "Profile" and FragmentType.PROFILE.
 */
package com.alvario.mobiliteam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.parsers.DataAdaptor;
import com.cynolin.mobiliteam.core.parsers.DataAdaptorFactory;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormAutoCompleteText;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormSpinner;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.ITextView;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends MTFragment {

    private SharedPreferences sharedPreferences;
    private String TAG = getClass().getName();
    /**
     * Adaptor output for the current schema; reused by getOptionsTypeForDropDown during
     * submission.
     */
    private JSONObject jsonData;
    private FormCreator formCreator;
    private EditText hintQuestion, hintAnswer;


    /**
     * Root of the inflated layout; built in populateForm and returned from onCreateView, and every
     * view lookup goes through it.
     */
    private View parentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // The whole view is rebuilt on each onCreateView, including a fresh FormCreator and
        // listener.
        populateForm(inflater);
        return parentView;
    }


    private void populateForm(LayoutInflater inflater) {
        // Inflated without a parent; the fragment host attaches the returned view.
        parentView = inflater.inflate(R.layout.profile_activity,null);

        Button submitButton = (Button) parentView.findViewById(R.id.button_submit2);
        submitButton.setText("Update");

        TextView headerTextView = (TextView) parentView.findViewById(R.id.header_dynamicform);
        headerTextView.setVisibility(View.GONE);
         hintQuestion = (EditText) parentView.findViewById(R.id.edittext_hintQ);
        hintAnswer = (EditText) parentView.findViewById(R.id.edittext_hintA);
        // The hint inputs stay in the layout though hidden, because isHintValid still reads and
        // validates them on Update.
        hintQuestion.setVisibility(View.GONE);
        hintAnswer.setVisibility(View.GONE);
        TextView secretQTextView = (TextView) parentView.findViewById(R.id.textview_secret_question);
        secretQTextView.setVisibility(View.GONE);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        parentView.findViewById(R.id.button_submit2).setOnClickListener(new ProfileSavelistener());
        DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
        String mobile = dbHandler.getSettings("Mobile");
        TextView mobileTv = (TextView) parentView.findViewById(R.id.textview_mobile_profile);
        mobileTv.setText(mobile);

        // Supplies both the schema and the saved values shown in the form.
        Profile profile = dbHandler.getRecentProfile();

        DataAdaptor dataAdaptor = DataAdaptorFactory.getInstance().getDataAdaptor("PROFILE");
        try {
           /*
           Fetching and Parsing Profile data
            */
            JSONObject formSchema = profile.getFormSchema();
            jsonData = dataAdaptor.getJsonData(formSchema);
            // Built with the inflated parentView as well as the activity.
            formCreator = new FormCreator(this.getActivity(),parentView);
            formCreator.addFilterComponent("Name");
            formCreator.addFilterComponent("Email");
            formCreator.addFilterComponent("FirstName");
            formCreator.addFilterComponent("LastName");
            formCreator.generateForm(jsonData.toString());

            //To populate form data with latest values
            String data = profile.getDataInString();

            // Values are populated after generateForm and before renderForm, so the widgets show
            // the latest saved data when drawn.
            formCreator.populate(data);

            formCreator.renderForm(R.id.dynamic_profile);

            try {
                FormWidget fw = formCreator.getWidget("Email");
                // The Email widget is moved into its own container with an email icon; its label
                // is hidden rather than cleared as in ProfileActivity.
                LinearLayout ll = (LinearLayout) parentView.findViewById(R.id.email);
                ll.addView(fw.getView());

                //To manage the view as per UI design
                ITextView viewWidget =  (ITextView) fw;
                viewWidget.getTextView().setVisibility(View.GONE);
                if(viewWidget.getEditText() instanceof TextView){
                    TextView mTextView = (TextView) viewWidget.getEditText();
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email, 0, 0, 0);
                    mTextView.setGravity(Gravity.CENTER_VERTICAL);
                }else if(viewWidget.getEditText() instanceof EditText){
                    EditText mEditText = (EditText) viewWidget.getEditText();
                    mEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_email, 0, 0, 0);
                    mEditText.setGravity(Gravity.CENTER_VERTICAL);
                }

                /*
                Fetching & Setting Hint Question and Answer
                 */
                String shintAnswer = dbHandler.getSettings("HintAnswer");
                String shintQuestion = dbHandler.getSettings("HintQuestion");

                hintAnswer.setText(shintAnswer);
                hintQuestion.setText(shintQuestion);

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
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * For each key in the form data, takes the widget's current value. Spinner and autocomplete
     * values become a JSON string with "Value" and "Key", the key being the list code when one is
     * found under listoptions. For example, value "Gold" with code "G1" gives
     * {"Value":"Gold","Key":"G1"}. With staticoptions, or when no code is found, the key repeats
     * the value. An exception ends the loop but keeps the fields already added.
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
                    dbHandler = new DatabaseHandler(getActivity());
                    String code = dbHandler.getCodeForValue(list_ID, value);
                    JSONObject obj = new JSONObject();
                    if(AppConf.DEBUG)  Log.d("CODE", "code for list value is " + code);
                    // Recomputed for each dropdown from the whole schema, so all dropdowns share
                    // one result.
                    String optionType = getOptionsTypeForDropDown();
                    if(optionType.equals("listoptions")){
                        if(AppConf.DEBUG)  Log.d("CODE", "in listoptions " );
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

                    if(AppConf.DEBUG)  Log.d("CODE", "key value  for list value is " + obj.toString());
                    value = obj.toString();
                }
                // Dropdown entries go in as JSON text strings, not as nested objects.
                json.put(control, value);
            }

        } catch (Exception e) {
            if(AppConf.DEBUG)
            Log.e(TAG + " createJsonForSubmission", e.toString());
        }
        return json.toString();
    }

    /**
     * Returns "listoptions" at the first top-level schema entry whose options.options array has
     * exactly one string containing "list."; otherwise it returns "staticoptions". A parse error,
     * such as a top-level value that is not an object, ends the scan with "staticoptions".
     */
    public String getOptionsTypeForDropDown(){
        try {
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
     * Both fields are checked so both errors appear together. Each non-empty value is saved to
     * settings at once, even if the other field or the form validation fails.
     */
    public boolean isHintValid() {
        boolean pass = true;
        String sHintQ = hintQuestion.getText().toString();
        String sHintA = hintAnswer.getText().toString();
        DatabaseHandler dbHandler = new DatabaseHandler(getActivity());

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
     * Stores one value in the default shared preferences under "int", "string" or "boolean"; other
     * type names write nothing but still commit. A value of the wrong class throws
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private void savePreferences(String type,String key,Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (type.equals("int")) {
            editor.putInt(key, (Integer) value);
        } else if (type.equals("string")) {
            editor.putString(key, (String) value);
        } else if (type.equals("boolean")) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }


    @Override
    public String getName() {
        return "Profile";
    }

    @Override
    public FragmentType getKey() {
        return FragmentType.PROFILE;
    }


    /**
     * Handles Update clicks.
     */
    private class ProfileSavelistener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// Every exception in the save path is caught and logged only when DEBUG is on, so a
        	// failed save leaves the screen as it is.
        	try{
        		DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
                String imemberId = dbHandler.getSettings("MemberID");

                String mobile = dbHandler.getSettings("Mobile");

                // The old profile is read only so its schema carries over to the new record.
                Profile oldprofile =  dbHandler.getRecentProfile(true);

                // Hint validation runs first and saves the hints even when the form check then
                // fails.
                if (isHintValid() && formCreator.validate()) {
                    String sHintQ = hintQuestion.getText().toString();
                    String sHintA = hintAnswer.getText().toString();
                    Profile profile = new Profile(createJsonForSubmission(formCreator.getFormData()),
                            "unsent");
                    profile.setFormSchema(oldprofile.getSFormSchema());
                    profile.setMemberId(imemberId);
                    profile.setMobileNo(mobile);
                    profile.setHintAnswer(sHintA);
                    profile.setHintQuestion(sHintQ);

                   DatabaseHandler dbHandler1 = new DatabaseHandler(getActivity());
                   try {
                       // Reads the old schema only for the debug log; a conversion error there
                       // does not stop the insert.
                       if(AppConf.DEBUG)
                       Log.i(TAG,"profile fragment fomschema "+oldprofile.getFormSchema());
                   } catch (DataConversionException e) {
                       if(AppConf.DEBUG)
                           e.printStackTrace();
                   }
                   dbHandler1.insertProfile(profile);

                    Toast.makeText(ProfileFragment.this.getActivity(), "Profile will be updated.", Toast.LENGTH_LONG).show();

                    try {
                        // Called after the insert, so the unsent profile is already stored when
                        // submitProfile is requested. A RemoteException is only logged, and the
                        // stored record stays.
                        getService().submitProfile();

                    } catch (RemoteException e) {
                        if (AppConf.DEBUG) {
                            Log.e(TAG, "Error occured while submitting form");
                        }
                    }
                }
        	}catch(Exception e){
        		if (AppConf.DEBUG) {
        			Log.e(TAG + " onClick", e.toString());
				}
        	}
        }
    }

}
