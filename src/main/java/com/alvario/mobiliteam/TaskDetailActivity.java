/*
 * Shows one task from a list passed in through getData and rebuilds a scrolling detail screen
 * whenever the shown task changes. onCreateView reads the list and starting position, then
 * generateDetailForm loads the task type's visibility rules and loadForm fills the field table,
 * the address, contact and email sections and the action buttons from the task at position. The
 * next and previous menu items and horizontal flings move position within the list bounds and call
 * generateDetailForm again. The shared fields position, controlRuleMap and fieldsMapList must be
 * refreshed by initializeRules before loadForm reads them. A status broadcast receiver is
 * registered when the view is created and unregistered in onDestroy.
 */
package com.alvario.mobiliteam;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DateConversionException;
import com.cynolin.mobiliteam.core.parsers.DataWrapper;
import com.cynolin.mobiliteam.core.rule.Condition;
import com.cynolin.mobiliteam.core.rule.Rule;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.DateFormatter;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.fm.IFragmentController;
import com.alvario.mobiliteam.googlemaps.GoogleMapActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment showing the details of a task: its fields, addresses, contacts
 * and the form actions available for it.
 */
public class TaskDetailActivity extends MTFragment {

    private static final String TAG = "TaskDetailActivity";
    private ImageButton forwdButton, backwdButton;
    TaskFormFragment taskForm;
    private LinearLayout linear_dynamic, linear_address;
    private LinearLayout linear_contact, linear_email;
    private LinearLayout linear_actions;
    private ScrollView scrollview;
    private DatabaseHandler dHandler;
    /**
     * Holds copies of the task references taken from the DataWrapper; position indexes into it and
     * tasklistSize caches its size for the navigation bounds checks.
     */
    private List<TaskClass> tasksList;
    private int position;
    private int tasklistSize;
    /**
     * Id of the task loadForm last rendered, used to look up a stored form for that task.
     */
    private int taskID;
    private GestureDetector gestureDetector;
    private TableLayout table_taskdetails;
    private Menu menu;
    private RelativeLayout tilteview;
    private View prioritybar, parentView;
    private TextView textview_address, textview_contact, textview_email;
    /**
     * Maps a form id to the inflated action button built for it; loadForm adds an entry for each
     * action, and a later action with the same form id replaces the earlier view.
     */
    private Map<Integer, View> actionButtonMap;
    private int formSentCount = 0;
    private int actionButtonsCount = 0;
    private List<LinearLayout> containerLayoutList;
    /**
     * Set in onCreateView and used by the dialogs, intents and database handlers created later in
     * this fragment.
     */
    private static Context mContext;
    /**
     * Menu item references stay null until onCreateOptionsMenu runs; onOptionsItemSelected toggles
     * their enabled state.
     */
    private MenuItem next = null;
    private MenuItem prev = null;
    /**
     * Becomes true once a stored form has been embedded for the current task, so later action
     * entries in the same loadForm pass don't embed it again; only the menu handlers reset it to
     * false.
     */
    private boolean submitted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This handler is the one initializeRules uses to read the task schema.
        dHandler = new DatabaseHandler(getActivity());
        mContext = getActivity();
        actionButtonMap = new HashMap<Integer, View>();
        parentView = inflater.inflate(R.layout.taskdetails_activity, null);
        scrollview = (ScrollView) parentView
                .findViewById(R.id.scrollview_taskdetail);
        linear_dynamic = (LinearLayout) parentView
                .findViewById(R.id.linear_dynamicdetails);
        table_taskdetails = (TableLayout) parentView
                .findViewById(R.id.table_taskdetails);
        linear_address = (LinearLayout) parentView
                .findViewById(R.id.linear_address);
        linear_contact = (LinearLayout) parentView
                .findViewById(R.id.linear_contact);
        linear_email = (LinearLayout) parentView
                .findViewById(R.id.linear_email);
        linear_actions = (LinearLayout) parentView
                .findViewById(R.id.linear_actions);
        textview_address = (TextView) parentView
                .findViewById(R.id.textview_address);
        textview_contact = (TextView) parentView
                .findViewById(R.id.textview_contact);
        textview_email = (TextView) parentView
                .findViewById(R.id.textview_email);
        // Without this call the host would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        containerLayoutList = new ArrayList<LinearLayout>();
        gestureDetector = new GestureDetector(getActivity(),
                new GestureListener());
        // If getData or the list copy throws, the exception is only logged in debug builds,
        // leaving position at 0 and tasksList as far as it got before the failure.
        position = 0;
        try {
            position = (Integer) getData("position");
            DataWrapper dw = (DataWrapper) getData("taskslist");
            // A new list is filled here, so adding to or removing from tasksList later doesn't
            // change the DataWrapper's list.
            tasksList = new ArrayList<TaskClass>();
            tasksList.addAll(dw.getTaskList());
            tasklistSize = tasksList.size();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e(TaskDetailActivity.TAG, e.getMessage());
        }
        // Must run after tasksList and position are set, since both rule loading and rendering
        // index tasksList by position.
        generateDetailForm();
        // Registration here pairs with the unregister in onDestroy.
        doStartUp();
        ((ExternalFragmentHandler) getActivity()).getActiveFragments();
        return parentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.task_detail_menu, menu);
        // The menu and both items are kept so the selection handler can enable and disable next
        // and previous.
        this.menu = menu;
        next = menu.findItem(R.id.next);
        prev = menu.findItem(R.id.previous);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch moves position one step, disables its own item on reaching an end and clamps
        // on overshoot. Example with tasklistSize 3 at position 1: next gives position 2, which
        // equals size minus 1, so next is disabled; 2 is below 3, so previous is enabled and the
        // task at 2 is rendered. Only these two branches clear submitted before re-rendering, so
        // the stored form can be embedded again for the newly shown task.
        switch (item.getItemId()) {
            case R.id.next:
                position++;
                if (position == tasklistSize - 1) {
                    item.setEnabled(false);
                }
                if (position < tasklistSize) {
                    prev.setEnabled(true);
                    submitted = false;
                    generateDetailForm();
                } else {
                    position = tasklistSize - 1;
                    item.setEnabled(false);
                }
                break;
            case R.id.previous:
                position--;
                if (position == 0) {
                    item.setEnabled(false);
                }
                if (position >= 0) {
                    next.setEnabled(true);
                    submitted = false;
                    generateDetailForm();
                }
                else {
                    position = 0;
                    item.setEnabled(false);

                }
                break;
        }
        // After either branch at most one of the two items stays disabled: if next is off,
        // previous is turned on, and if previous is off, next is turned on.
        if(!next.isEnabled()){
            prev.setEnabled(true);
        }
        if(!prev.isEnabled()){
            next.setEnabled(true);
        }

        // Returns true for every item id, including ids the switch does not handle.
        return true;
    }


    @Override
    public void onDestroy() {
        // Unregistering before super keeps the receiver registration paired with the one made in
        // onCreateView.
        doCleanUp();
        super.onDestroy();
    }

    private void doStartUp() {
        // Only broadcasts carrying this exact action string reach formStatusReceiver.
        getActivity().registerReceiver(formStatusReceiver,
                new IntentFilter("ACTION_UPDATE_FORM_STATUS"));
    }

    private void doCleanUp() {
        getActivity().unregisterReceiver(formStatusReceiver);
    }

    private BroadcastReceiver formStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing integer extras come back as 0; a missing status string comes back as null.
            int taskId = intent.getIntExtra("taskId", 0);
            int formSchemaId = intent.getIntExtra("formSchemaId", 0);
            String formStatus = intent.getStringExtra("formstatus");
        }

    };

    /**
     * Rules keyed by the lower-cased name of the control they act on, rebuilt by initializeRules
     * for each rendered task and read by applyRule.
     */
    Map<String, Rule> controlRuleMap = new HashMap<String, Rule>();
    /**
     * Fields of the task being rendered; getFieldValue searches it when evaluating rule
     * conditions.
     */
    List<HashMap<String, ?>> fieldsMapList = new ArrayList<HashMap<String, ?>>();
    List<Rule> rules;

    /**
     * Rules are loaded before rendering because loadForm calls applyRule, which reads
     * controlRuleMap and fieldsMapList.
     */
    private void generateDetailForm() {

        initializeRules();
        loadForm();

	}

    private void installActionListener(final View.OnClickListener clickListener,
                                       View view) {
        view.setOnClickListener(clickListener);

    }

    /**
     * Builds a listener that first shows a confirmation dialog titled by the action type and then
     * acts on the value. For example, type "Mobile" with value "123" gives the title "Call 123 ?".
     * Any type other than Mobile, Email or Map gets an empty title, and its OK button only
     * dismisses the dialog.
     */
    private View.OnClickListener getActionListener(final String actionType,
                                                   final String value) {
        String phoneTitle = "Call " + value + " ?";
        String emailTitle = "Send email to " + value + " ?";
        String mapTitle = "Show address on Map ?";
        String dialogTitle = "";
        if (actionType.equals("Mobile")) {
            dialogTitle = phoneTitle;
        } else if (actionType.equals("Email")) {
            dialogTitle = emailTitle;
        } else if (actionType.equals("Map")) {
            dialogTitle = mapTitle;
        }
        // A final copy is needed because the anonymous listener below captures it.
        final String shownTitle = dialogTitle;

        View.OnClickListener clickLInstener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog cannot be cancelled with back or an outside touch, so the user must
                // pick one of its two buttons.
                final Dialog dialog = new Dialog(mContext,
                        R.style.FullHeightDialog);
                dialog.setContentView(R.layout.dialog_action);
                dialog.setCancelable(false);
                TextView message = (TextView) dialog
                        .findViewById(R.id.tvmessagedialogtext);
                message.setText(shownTitle);
                Button cancelButton = (Button) dialog
                        .findViewById(R.id.bmessageDialogNo);
                cancelButton
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                Button okButton = (Button) dialog
                        .findViewById(R.id.bmessageDialogYes);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                        if (actionType.equals("Email")) {
                            String to = value;
                            // Sends an ACTION_SEND intent addressed to the value, with the
                            // message/rfc822 type, through a chooser so the user picks the mail
                            // app.
                            Intent email = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            email.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[]{to});

                            email.setType("message/rfc822");
                            startActivity(Intent.createChooser(email,
                                    "Choose an Email client :"));
                        } else if (actionType.equals("Mobile")) {
                            // ACTION_CALL dials directly and on Android requires the CALL_PHONE
                            // permission.
                            Intent callIntent = new Intent(
                                    Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + value));
                            mContext.startActivity(callIntent);
                        } else if (actionType.equals("Map")) {
                            String splitstring = value;
                            if (AppConf.DEBUG)
                                Log.v("splitstring", splitstring);
                            // The value is latitude and longitude joined by "L", as loadForm
                            // builds it; for example "12.5L-3.25" splits into "12.5" and "-3.25".
                            // A value without both parts makes location[1] or the parse throw, and
                            // nothing in this listener catches it.
                            String[] location = splitstring.split("L");
                            if (AppConf.DEBUG)
                                Log.v("location[0]", location[0]);
                            if (AppConf.DEBUG)
                                Log.v("location[1]", location[1]);
                            // Starts the map screen with the coordinates as double extras named
                            // latitude and longitude.
                            Intent intent = new Intent(mContext,
                                    GoogleMapActivity.class);
                            intent.putExtra("latitude",
                                    Double.parseDouble(location[0]));
                            intent.putExtra("longitude",
                                    Double.parseDouble(location[1]));
                            mContext.startActivity(intent);
                        }

                    }
                });

                dialog.show();

            }
        };
        return clickLInstener;
    }

    /**
     * Marks the task as done in the DB once its form has been sent.
     *
     * @param taskId
     * @param formSchemaId
     * @param formStatus
     */
    private void updateActionFormStatus(int taskId, int formSchemaId,
                                        String formStatus) {
        // Replaces the shared dHandler with a new handler on mContext.
        View view = actionButtonMap.get(formSchemaId);
        dHandler = new DatabaseHandler(mContext);


        // Any status other than "sent" leaves the stored task status unchanged, and formStatus
        // must be non-null because equals is called on it.
        if (formStatus.equals("sent")) {
            dHandler.updateTaskStatus(taskId, "done");
        }

    }

    /**
     * Rebuilds every section for the task at position. Each container is cleared before it is
     * refilled, so moving between tasks replaces views instead of stacking them. Sections with no
     * children get their headings hidden.
     */
    protected void loadForm() {
        String datetime, title;
        int tasktypeId;
        TaskClass task = tasksList.get(position);
        tasktypeId = task.getTaskType_ID();
        title = task.getTitle();
        datetime = task.getDueOn();
        taskID = task.getID();
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);

        String datetext = "";
        Date date = null;
        try {
            // On success the text uses the pattern with a literal "th," after the day number and
            // lower-case am or pm. If parsing or formatting fails, the exception is only logged
            // and datetext stays empty.
            date = DateFormatter.getDate(datetime);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d'th,' yyyy  h:mm a", Locale.US);
            datetext = sdf.format(date);
            datetext = datetext.replace("AM", "am");
            datetext = datetext.replace("PM", "pm");
        } catch (DateConversionException e) {
            if (AppConf.DEBUG)
                Log.i(TaskDetailActivity.TAG, "Error while date conversion " + e.getMessage());
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.i(TaskDetailActivity.TAG, "Error while date conversion " + e.getMessage());
        }
        getActivity().getActionBar().setTitle(title);

        View.OnClickListener clickLInstener = null;
        // Clears the rows of the previous task before adding this task's fields.
        table_taskdetails.removeAllViews();
        for (HashMap<String, ?> map : task.getFields()) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String fieldName = (String) map.get("Name");
            // A field gets a row only when the task type schema does not mark it hidden and its
            // rule, if any, leaves it visible.
            if (!isFieldHidden(fieldName, tasktypeId, dbHandler)) {
                if (applyRule(fieldName)) {
                    TableRow tablerow = (TableRow) inflater.inflate(
                            R.layout.tablerow_taskdetail, null);
                    TextView textview = (TextView) tablerow
                            .findViewById(R.id.namefield);
                    String displayName = (String) map.get("DisplayName");
                    String value = (String) map.get("Value");
                    textview.setText(displayName + " :");
                    TextView textview1 = (TextView) tablerow
                            .findViewById(R.id.valuefield);
                    textview1.setText(value);
                    // Making column 1, the value column, shrinkable lets long values wrap instead
                    // of widening the table past the screen.
                    table_taskdetails.setColumnShrinkable(1,true);
                    table_taskdetails.addView(tablerow);


                }
            }
        }
        linear_address.removeAllViews();
        // Each address becomes a tappable section whose Map listener receives latitude and
        // longitude joined by "L".
        for (HashMap<String, ?> map : task.getAddresses()) {
            String actionType = "Map";
            String latitude = (String) map.get("Latitude");
            String longitude = (String) map.get("Longitude");
            String actionValue = latitude + "L" + longitude;
            clickLInstener = getActionListener(actionType, actionValue);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout section = (RelativeLayout) inflater.inflate(
                    R.layout.section_taskdetail, null);
            TextView view_header = (TextView) section
                    .findViewById(R.id.section_header);
            TextView view_content = (TextView) section
                    .findViewById(R.id.section_content);
            view_header.setText((String) map.get("AddressCategory"));
            // Each part but the postal code gets a trailing comma, and missing parts arrive as the
            // text "null". For example, Street1 "S1", Street2 missing, City "C", State missing,
            // Country "K", PostalCode "P" give "S1, null, C, null, K, P", which the replacements
            // below reduce to "S1, C, K, P".
            String street1 = (String) map.get("Street1") + ",";
            String street2 = (String) map.get("Street2") + ",";
            String city = (String) map.get("City") + ",";
            String state = (String) map.get("State") + ",";
            String country = (String) map.get("Country") + ",";
            String postalcode = (String) map.get("PostalCode");

            String address = street1 + " " + street2 + " " + city + " "
                    + state + " " + country + " " + postalcode;
            // The first replacement drops commas left by empty parts, the second removes missing
            // middle parts with their separators, and the last strips any "null" left, such as
            // from a missing first street or postal code.
            address = address.replace(", ,", "");
            address = address.replace(", null", "");
            address = address.replace("null", "");
            view_content.setText(address);
            linear_address.addView(section);
            installActionListener(clickLInstener, section);
        }
        if (linear_address.getChildCount() > 0) {
            textview_address.setVisibility(View.VISIBLE);
        } else {
            textview_address.setVisibility(View.GONE);
        }

        linear_contact.removeAllViews();
        linear_email.removeAllViews();
        // Contact entries whose type is "Email" go to the email list; every other type goes to the
        // contact list. The entry's type also selects the dialog and intent its listener uses.
        for (HashMap<String, ?> map : task.getContactDetails()) {
            String actionType = (String) map.get("ContactDetailType");

            String actionValue = (String) map.get("Value");
            clickLInstener = getActionListener(actionType, actionValue);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout section = (RelativeLayout) inflater.inflate(
                    R.layout.section_taskdetail, null);
            TextView view_header = (TextView) section
                    .findViewById(R.id.section_header);
            TextView view_content = (TextView) section
                    .findViewById(R.id.section_content);
            if (actionType.equals("Email")) {
                view_header.setText((String) map.get("ContactDetailCategory"));
                String email = actionValue;
                view_content.setText(email);
                linear_email.addView(section);
                installActionListener(clickLInstener, section);

            } else {
                view_header.setText((String) map.get("ContactDetailCategory"));
                String contact = actionValue;
                view_content.setText(contact);
                linear_contact.addView(section);
                installActionListener(clickLInstener, section);
            }
        }
        if (linear_contact.getChildCount() > 0) {
            textview_contact.setVisibility(View.VISIBLE);
        } else {
            textview_contact.setVisibility(View.GONE);
        }
        if (linear_email.getChildCount() > 0) {
            textview_email.setVisibility(View.VISIBLE);
        } else {
            textview_email.setVisibility(View.GONE);
        }


        linear_actions.removeAllViews();
        // With no actions, any form embedded for the previous task is removed, because the loop
        // below, which normally removes it, does not run.
        actionButtonsCount = task.getActions().size();
        if (actionButtonsCount == 0 && taskForm != null) {
            removeTaskForm();
        }
        for (HashMap<String, ?> map : task.getActions()) {
            String name = (String) map.get("DisplayName");
            // The "Form" entry must hold an Integer, otherwise this cast throws.
            final int formId = (Integer) map.get("Form");

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getBaseContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            final View button_formAction = inflater.inflate(R.layout.actionbutton, null);
            Button actionButton = (Button) button_formAction.findViewById(R.id.button_formAction);
            actionButton.setText(name);
            actionButton.setBackgroundColor(getResources().getColor(R.color.profile_nextbutton_bgcolor));

            actionButtonMap.put(formId, button_formAction);

            // Tasks that are done or already have a stored form don't get the button; at most one
            // embedded TaskFormFragment shows the stored form, loaded by its form id and record
            // id. Otherwise the button is shown and any embedded form from a previous task is
            // removed.
            if (task.getStatus().equals("done") || dbHandler.getFormByTaskID(taskID) != null) {
                // A task that is done or already has a form shows that form once instead of the button
                if (!submitted) {
                    FormDb formDb = dbHandler.getFormByTaskID(taskID);
                    if (formDb != null) {
                        if (taskForm != null) {
                            removeTaskForm();
                        }
                        taskForm = new TaskFormFragment();
                        Bundle b = new Bundle();
                        b.putInt("formId", formDb.getFormId());
                        b.putInt("id", formDb.getId());
                        taskForm.setArguments(b);
                        FragmentManager manager = getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        FrameLayout layout = (FrameLayout) parentView.findViewById(R.id.frame_task_form);
                        // Replacing the frame's content keeps a single form fragment in
                        // frame_task_form.
                        transaction.replace(R.id.frame_task_form, taskForm);
                        transaction.commit();
                        submitted = true;
                    }
                }



            } else {
                linear_actions.addView(button_formAction);
                if(taskForm!=null) {
                    removeTaskForm();
                }

            }

            // The click listener is attached even when the button was not added to the layout.
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The form schema is looked up on each click; when none is stored, an error
                    // dialog is shown instead of opening the form screen.
                    FormSchemaDb fdb = new DatabaseHandler(mContext)
                            .getFormSchema(formId);
                    if (fdb != null) {
                        IFragmentController fc = (IFragmentController) getActivity();
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("formId", formId);
                        dataMap.put("task_data", task);
                        dataMap.put("task_id", task.getID());
                        dataMap.put("task_title", task.getTitle());
                        // The form screen gets the task, its id and title, the chosen form id and
                        // every stored schema keyed by form id text, with singleForm set to false.
                        dataMap.put("singleForm", false);
                        // Map of forms
                        Map<String, FormSchemaDb> schemaMap = getFormsList();
                        dataMap.put("formschemadb", schemaMap);
                        fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);
                    } else {
                        Dialog dialog = new Dialog(getActivity());
                        TextView txt = new TextView(dialog.getContext());
                        txt.setText("\nData Not Available.\nPlease Contact Administrator.\n");
                        txt.setTextSize(20);
                        dialog.setContentView(txt);
                        dialog.setTitle("Server Error");
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            });

        }
        // The actions heading is shown only when at least one button was added to the layout.
        if (linear_actions.getChildCount() > 0) {
            linear_actions.setVisibility(View.VISIBLE);
            TextView tv = (TextView) parentView
                    .findViewById(R.id.taskdetailactionhead);
            tv.setVisibility(View.VISIBLE);
        } else {
            linear_actions.setVisibility(View.GONE);
            TextView tv = (TextView) parentView
                    .findViewById(R.id.taskdetailactionhead);
            tv.setVisibility(View.GONE);
        }
        // A ScrollView accepts a single child and a view cannot be added while it still has a
        // parent, so everything is detached before linear_dynamic is re-added.
        scrollview.removeAllViews();
        scrollview.addView(linear_dynamic);
    }

    /**
     * Callers check taskForm for null first; clearing it afterwards lets later checks see that no
     * form is embedded.
     */
    private void removeTaskForm() {

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        FrameLayout layout = (FrameLayout) parentView.findViewById(R.id.frame_task_form);
        transaction.remove(taskForm);
        transaction.commit();
        taskForm = null;
    }

    /**
     * Reads the task type's JSON and parses the field's "isHidden" entry; only the text "true", in
     * any case, hides the field. Any failure, such as no stored schema, no JSON entry for the
     * field or no isHidden key, is logged and leaves the field shown.
     */
    private boolean isFieldHidden(String fieldName, int taskTypeId,
                                  DatabaseHandler dbHandler) {
        boolean isHidden = false;
        try {
            TaskSchemaDb taskSchemaDb = dbHandler
                    .getTaskSchema(taskTypeId);
            JSONObject fields = new JSONObject(taskSchemaDb.getTaskTypeData());
            isHidden = Boolean.parseBoolean(fields.getJSONObject(fieldName)
                    .getString("isHidden"));
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TaskDetailActivity isFieldHidden", e.toString());
        }
        return isHidden;
    }

    /**
     * Evaluates the rule for this field, matched by lower-cased name. Example: a rule whose action
     * is "1" with a condition that field "Status" equals "Yes" shows the field when Status holds
     * "yes" and hides it otherwise; any action other than "1" gives the opposite result. A field
     * without a rule, or one whose check throws, stays visible.
     */
    private boolean applyRule(String fieldName) {
        boolean fieldVisible = true;
        try {
            if (controlRuleMap.containsKey(fieldName.toLowerCase())) {
                Rule rule = controlRuleMap.get(fieldName.toLowerCase());
                List<Condition> conditions = rule.getConditions();

                // Only the first condition of the rule is evaluated
                for (Condition condition : conditions) {
                    String conditionField = condition.getField();
                    String fieldValue = getFieldValue(conditionField);
                    if (condition.getValue().equalsIgnoreCase(fieldValue)) {
                        fieldVisible = rule.getAction().getAction()
                                .equals("1");
                    } else {
                        fieldVisible = !rule.getAction().getAction()
                                .equals("1");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TaskDetailActivity isFieldHidden", e.toString());
        }
        return fieldVisible;
    }

    /**
     * Returns the value of the first field in fieldsMapList whose name matches ignoring case, or
     * an empty string when nothing matches or reading a field throws.
     */
    private String getFieldValue(String fieldName) {
        try {
            for (HashMap<String, ?> fieldMap : fieldsMapList) {
                String rulefieldname = fieldMap.get("Name").toString();
                if (rulefieldname.toLowerCase().equals(
                        fieldName.toLowerCase()))
                    return (String) fieldMap.get("Value");
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TaskDetailActivity getFieldValue", e.toString());
        }
        return "";
    }

    /**
     * Loads the rules of the task type at position, indexes them in controlRuleMap and points
     * fieldsMapList at that task's fields. If reading the schema or rules throws before the clear,
     * both keep the previous task's contents.
     */
    private void initializeRules() {
        try {
            TaskClass task = tasksList.get(position);
            int tasktypeId = task.getTaskType_ID();
            TaskSchemaDb taskSchemaDb = dHandler
                    .getTaskSchema(tasktypeId);
            JSONObject rulesObj = new JSONObject(
                    taskSchemaDb.getTaskTypeRules());
            FormCreator formCreator = new FormCreator(getActivity());
            rules = new ArrayList<Rule>();
            // populate rule list
            rules = formCreator.populateRule(rulesObj, "Rules", rules);
            // Rules are keyed by the lower-cased control name they act on. A later rule for the
            // same control overwrites an earlier one. Rules of the previous task's type are dropped.
            controlRuleMap.clear();
            for (Rule rule : rules) {
                controlRuleMap.put(rule.getAction().getControlName()
                        .toLowerCase(), rule);
            }
            fieldsMapList = task.getFields();
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TaskDetailActivity initializeRules", e.toString());
        }
    }

    /**
     * Collects every stored form schema keyed by its form id as text; a later schema with the same
     * id replaces an earlier one. On failure the exception is logged and whatever was collected so
     * far, possibly nothing, is returned.
     */
    private Map<String, FormSchemaDb> getFormsList() {
        Map<String, FormSchemaDb> formSchemaMap = new HashMap<String, FormSchemaDb>();
        try {
            DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
            List<FormSchemaDb> formSchemaList = dbHandler.getAllFormSchemas();
            for (FormSchemaDb formSchema : formSchemaList) {
                formSchemaMap.put(String.valueOf(formSchema.getFormId()),
                        formSchema);
            }
        } catch (Exception e) {
            if (AppConf.DEBUG)
                Log.e("TaskDetailActivity", e.toString());
        }
        return formSchemaMap;
    }

    /**
     * Turns horizontal flings into moves to the next or previous task; vertical flings are
     * consumed without changing the task.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            // A fling counts when it travels more than 120 pixels along an axis at more than 200
            // pixels per second along it, with horizontal checked first. Example: a start x of 400
            // and an end x of 250 give a distance of 150, so a fast enough fling shows the next
            // task, clamped at the last one. Unlike the menu handlers, this path leaves submitted
            // and the menu items' enabled state as they are.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (AppConf.DEBUG)
                    Log.v(getClass().getName(), "From Right to Left");
                position = position + 1;
                if (position < tasklistSize)
                    generateDetailForm();
                else
                    position = tasklistSize - 1;
                result = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (AppConf.DEBUG)
                    Log.v(getClass().getName(), "From Left to Right");
                position = position - 1;
                if (position >= 0)
                    generateDetailForm();
                else
                    position = 0;
                result = true;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                result = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                result = true;
            }
            return result;
        }
    }


    /**
     * getName gives the display label for this screen, and getKey identifies it to the fragment
     * controller as TASK_DETAIL.
     */
    @Override
    public String getName() {
        return "Task Detail";
    }

    @Override
    public FragmentType getKey() {
        return FragmentType.TASK_DETAIL;
    }

}
