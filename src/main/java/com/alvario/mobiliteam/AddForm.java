/*
 * Shows the top-level form schemas stored in the local database as a tappable, searchable list,
 * and hands the chosen one to the hosting activity to open as a FORM_DETAIL screen. Each reload
 * reads every schema through DatabaseHandler, drops sub-forms, and rebuilds both the adapter and
 * the name lookup that the search box filters. A reload runs when the view is created, on every
 * resume, and on each ACTION_UPDATE_FORMSCHEMA broadcast; the receiver for that broadcast is
 * registered in onCreate and unregistered in onDestroy. When exactly one form is listed, it opens
 * by itself the first time.
 */
package com.alvario.mobiliteam;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.fm.IFragmentController;
import com.alvario.mobiliteam.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AddForm extends MTFragment {
    private View parentView;
    ListView formList;
    private ArrayAdapter<FormSchemaDb> arrayAdapter;
    /**
     * Logger tag: the full name of the runtime class.
     */
    private String TAG = this.getClass().getName();

    EditText searchEditText;
    /**
     * Current top-level schemas keyed by form id as a decimal string; a later schema with the same
     * id replaces an earlier one.
     */
    Map<String, com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb> formSchemaMap;
    /**
     * The same schemas keyed by display name, used by the search filter to turn a matched name
     * back into a schema.
     */
    Map<String, com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb> formSchemaNameMap;
    Set<String> keySet;
    /**
     * Names of the listed schemas in formSchemaMap's iteration order; a name shared by two forms
     * appears twice, while formSchemaNameMap keeps only the schema put last under that name.
     */
    List<String> keySetList;
    /** Set once the only form has been opened, so a later reload does not open it again. */
    boolean singleFormOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            parentView = inflater.inflate(R.layout.add_form, null);

            getActivity().getActionBar().setTitle("Select Form");

            setHasOptionsMenu(true);

            // The adapter must exist before populateFormList, which locks on it; any failure in
            // this block is swallowed and the bare view is still returned.
            initializeAdapter();
            populateFormList();

        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e(TAG, e.toString());
            }
        }
        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doStartUp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on each return to the screen so schemas written meanwhile appear; on first
        // display this is a second load right after onCreateView, and singleFormOpened stops it
        // from reopening the single form.
        populateFormList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        doCleanUp();
    }

    private void initializeAdapter() {
        try {
            // The one-line layout passed here is not what rows use, because getView inflates
            // simple_list_item_2 itself.
            arrayAdapter = new ArrayAdapter<FormSchemaDb>(getActivity(), android.R.layout.simple_list_item_1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TwoLineListItem row;
                    // Recycled rows are reused as they are; new rows are inflated without a
                    // parent.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = (TwoLineListItem) inflater.inflate(android.R.layout.simple_list_item_2, null);
                    } else {
                        row = (TwoLineListItem) convertView;
                    }
                    FormSchemaDb formdb = getItem(position);
                    // A hint stored as the literal text "null" is shown as an empty second line.
                    String hint = formdb.getHint().equals("null")==true?"":formdb.getHint();
                    row.getText1().setText(formdb.getName());
                    row.getText2().setText(hint);

                    return row;
                }
            };
        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e(TAG + " initializeAdapter", e.toString());
            }
        }
    }

    /**
     * Binds the adapter to the list view and sends a tap at a position to generateForm with
     * singleForm false; it runs at the end of each reload, so the listener is set again every
     * time.
     */
    private void prepareListView() {
        try {

            formList = (ListView) parentView.findViewById(R.id.add_forms_list);
            // set up the list' adapter.
            formList.setAdapter(arrayAdapter);

            formList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    generateForm(arrayAdapter, position, false);
                }
            });
        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e(TAG + " prepareListView", e.toString());
            }
        }
    }

    private void populateFormList() {
        // Locks on the adapter so this rebuild and the one in CreateFormsList.doInBackground do
        // not interleave.
        synchronized (arrayAdapter) {
            formSchemaMap = getFormsList();
            arrayAdapter.clear();
            // Rows follow HashMap iteration order, not name or id order.
            for (Map.Entry<String, FormSchemaDb> entry : formSchemaMap.entrySet()) {
                if (!entry.getValue().isSubForm()) {
                    arrayAdapter.add(entry.getValue());
                }
            }
            // Counted before the search index is built; this count drives the single-form shortcut
            // below.
            int size = arrayAdapter.getCount();
            keySet = formSchemaMap.keySet();
            formSchemaNameMap = new HashMap<String, FormSchemaDb>();
            keySetList = new ArrayList<String>();
            for (String s : keySet) {
                FormSchemaDb formSchemadb = formSchemaMap.get(s);
                if (formSchemadb.isSubForm())
                    continue;
                keySetList.add(formSchemadb.getName());
                formSchemaNameMap.put(formSchemadb.getName(), formSchemadb);
            }
            // With exactly one form listed, it is opened once with singleForm set, which pops this
            // picker off the back stack first.
            if (size == 1 && !singleFormOpened) {
                singleFormOpened = true;
                generateForm(arrayAdapter, 0, true);
            }
        }
        // Notifies and rebinds after the lock is released.
        arrayAdapter.notifyDataSetChanged();
        prepareListView();
    }

    /**
     * Sends formId, formName, the schema itself and the singleForm flag to the activity's
     * changeFragment as FORM_DETAIL. The item is read before the try, so an out-of-range position
     * is thrown to the caller instead of being logged; a failed cast of the activity to
     * IFragmentController is caught and logged in debug builds only.
     */
    public void generateForm(ArrayAdapter<FormSchemaDb> arrayAdapter, int position, boolean singleForm) {
        FormSchemaDb formSchemaDb = arrayAdapter.getItem(position);

        try {
            if (singleForm) {
                getFragmentManager().popBackStack();
            }

            int formId = formSchemaDb.getFormId();
            String formName = formSchemaDb.getName();

            IFragmentController fc = (IFragmentController) getActivity();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("formId", formId);
            dataMap.put("formName", formName);
            dataMap.put("formSchemaDb", formSchemaDb);
            dataMap.put("singleForm", singleForm);
            fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);

        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e(TAG, "Error Occured while Generating form " + formSchemaDb.getFormId() + " Name : " + formSchemaDb.getName(), e);
            }
        }
    }

    /**
     * Returns the schemas whose JSON data does not mark them as sub-forms. A database failure is
     * logged in debug builds and returns whatever was collected so far, possibly an empty map, and
     * the list then shows nothing.
     */
    private Map<String, FormSchemaDb> getFormsList() {
        Map<String, FormSchemaDb> formSchemaMap = new HashMap<String, FormSchemaDb>();
        try {
            DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
            List<FormSchemaDb> formSchemaList = dbHandler.getAllFormSchemas();

            for (FormSchemaDb formSchema : formSchemaList) {
                if (!isSubForm(formSchema)) {
                    formSchemaMap.put(String.valueOf(formSchema.getFormId()), formSchema);
                }
            }
        } catch (Exception e) {
            if (AppConf.DEBUG) {
                Log.e(TAG + " getFormsList", e.toString());
            }
        }
        return formSchemaMap;
    }

    /**
     * Reads meta.isSubForm from the schema's JSON data. Malformed JSON, a missing meta object, or
     * a value that is neither a boolean nor the text true or false raises JSONException and counts
     * as not a sub-form; an absent isSubForm key also gives false.
     */
    private boolean isSubForm(FormSchemaDb formSchema) {
        boolean isSubForm = false;
        try {
            JSONObject formData = new JSONObject(formSchema.getData());
            JSONObject metaData = formData.getJSONObject("meta");
            if (metaData.has("isSubForm")) {
                isSubForm = metaData.getBoolean("isSubForm");
            }
        } catch (JSONException e) {
            isSubForm = false;
        }
        return isSubForm;
    }


    private void doStartUp() {
        getActivity().registerReceiver(formSchemaUpdateReceiver, new IntentFilter("ACTION_UPDATE_FORMSCHEMA"));
    }

    /**
     * Function - doCleanUp : Calling this function from onDestroy to unregister receivers
     */
    private void doCleanUp() {

        getActivity().unregisterReceiver(formSchemaUpdateReceiver);

    }

    /**
     * Rebuilds the list on every matching broadcast; registered without a handler, onReceive runs
     * on the main thread, where changing the adapter is allowed.
     */
    private BroadcastReceiver formSchemaUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            populateFormList();
        }
    };

    @Override
    public String getName() {
        return "add form";
    }

    @Override
    public FragmentType getKey() {
        return FragmentType.ADD_FORM;
    }


    /**
     * Reused buffer for search results; it is cleared on every keystroke.
     */
    List<FormSchemaDb> filteredList = new ArrayList<FormSchemaDb>();

    TextWatcher tw = new TextWatcher() {

        // Filters by case-insensitive substring of the form name. Input " In " becomes "in", so
        // "Inspection" and "Login" both match; empty input matches every name, which restores the
        // full list.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filteredList.clear();
            String k = s.toString().trim().toLowerCase();
            for (String key : keySetList) {
                if (key.toLowerCase().contains(k.toLowerCase())) {
                    filteredList.add(formSchemaNameMap.get(key));
                }
            }
            // Replaces the adapter contents directly, so the next reload or keystroke overwrites
            // this filtered view.
            arrayAdapter.clear();
            arrayAdapter.addAll(filteredList);
            arrayAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's inflater instead of the one passed in; the search item's
        // action view must be an EditText or the cast fails.
        getActivity().getMenuInflater().inflate(R.menu.formsearch, menu);
        final MenuItem searchItem = (menu).findItem(R.id.action_search);
        searchEditText = (EditText) searchItem.getActionView();
        searchEditText.setHint("Type to search");
        searchEditText.addTextChangedListener(tw);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires onTextChanged with empty input, which puts every form
                // back in the list.
                searchEditText.setText("");
                Util.hideSoftKeyboard(getActivity(), searchEditText);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchEditText.requestFocus();
                return true; // Return true to expand action view
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Background variant of populateFormList: it shows a cancelable progress dialog, rebuilds the
     * adapter and search index in doInBackground under the same lock, then binds the list and
     * dismisses the dialog. Cancelling the dialog finishes the whole activity.
     */
    class CreateFormsList extends AsyncTask<String, String, String> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            pd.setCancelable(true);
            pd.show();
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // The adapter is not notified here; onPostExecute rebinds it through prepareListView.
            synchronized (arrayAdapter) {
                formSchemaMap = getFormsList();
                arrayAdapter.clear();
                for (Map.Entry<String, FormSchemaDb> entry : formSchemaMap.entrySet()) {
                    if (!entry.getValue().isSubForm()) {
                        arrayAdapter.add(entry.getValue());
                    }
                }
                keySet = formSchemaMap.keySet();
                formSchemaNameMap = new HashMap<String, FormSchemaDb>();
                keySetList = new ArrayList<String>();
                for (String s : keySet) {
                    FormSchemaDb formSchemadb = formSchemaMap.get(s);
                    if (formSchemadb.isSubForm())
                        continue;
                    keySetList.add(formSchemadb.getName());
                    formSchemaNameMap.put(formSchemadb.getName(), formSchemadb);
                }
                // Same single-form shortcut as populateFormList, guarded by the shared
                // singleFormOpened flag under the same lock, so only one of the two paths opens
                // the form.
                if (arrayAdapter.getCount() == 1 && !singleFormOpened) {
                    singleFormOpened = true;
                    generateForm(arrayAdapter, 0, true);
                }

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            prepareListView();
            pd.dismiss();
            super.onPostExecute(result);
        }

    }
}
