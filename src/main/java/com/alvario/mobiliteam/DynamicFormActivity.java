/*
 * Shows a form built at runtime from a stored schema, fills it from bundle data, object records,
 * task fields or a saved form, and saves the entered values to the local database before asking
 * the bound service to submit them. onCreateView builds the widgets through populateForm and
 * renderForm, and the save menu item runs submitForm. As a subform, it stores its own row and
 * returns an "i.<id>" reference to the parent screen; as a top-level form, it stores a full form
 * row. Broadcasts carrying a control name and a type reach uploadReciver, which records that
 * control in tempControl, launches the matching activity, and lets onActivityResult route the
 * result back to it. File paths collect in imageControlMap and subform references in subFormMap,
 * both keyed by control name, and are written into widgets as JSON arrays; the receivers are live
 * only between onResume and onPause.
 */
package com.alvario.mobiliteam;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormAutoCompleteText;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCheckboxList;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormSpinner;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidget;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.IChangeEventListener;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.google.zxing.client.android.CaptureActivity;
import com.cynolin.mobiliteam.lib_communication.utils.HDFile;
import com.alvario.mobiliteam.printer.ZebraBluetoothFilePrinter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that holds all state for one form screen. When it is opened as a subform, isSubForm
 * holds the parent control name, and saving returns a reference instead of submitting.
 */
public class DynamicFormActivity extends MTFragment {

	private static final String TAG = "DynamicFormActivity";
	private ObjectDetailDb objectDetailDb = null;
	/**
	 * Set from the "objectEdit" bundle flag in renderForm. It chooses between mapping an edited
	 * object into the form and applying the object directly, and it is passed to the service
	 * before saving.
	 */
	private boolean objectEditMode = false;
	/**
	 * Taken from "objectdetailId"; together with "objectTypeId" it selects the object record that
	 * feeds the form.
	 */
	private String objectInstanceId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// controls starts empty so that clearInstances and restoreInstances can run before any
		// saveInstances call.
		controls = new HashMap<String, String>();
		resumed = false;
		try {
			// Empty means a top-level form. Any other value is the parent control name passed by
			// the detailform branch of uploadReciver, and it switches submitForm and cancel to
			// their subform paths.
			isSubForm = (hasData("isSubForm") ? getData("isSubForm")
					.toString() : "");
			setHasOptionsMenu(true);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Filled by renderForm from the schema name and shown by onViewCreated, which runs after
	 * onCreateView has rendered the form.
	 */
	private String ActionBar_Title = "";
	/**
	 * Name of the control whose launched activity has not returned yet. uploadReciver sets it,
	 * onActivityResult and the subform branches read it, and it is reset to empty once handled.
	 */
	private String tempControl = "";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The capture intent was given an output URI, so the path comes from imageUri stored at
		// launch, not from data.
		if (requestCode == CAMERA_CODE) {
			if (resultCode == getActivity().RESULT_OK) {

				File file = new File(imageUri.getPath());

				imagePath = file.getPath();

				// Only records the path. The widget shows it when onResume calls
				// setValuesForImageComponent, which runs after this callback.
				manageMediaList(imagePath, tempControl);
				tempControl = "";

			}
		} else if (requestCode == FILE_SELECT_CODE) {

			if (resultCode == getActivity().RESULT_OK) {
				Uri uri = data.getData();
				// A content URI with no file path in the media store yields null, so the pick is
				// dropped; tempControl is still reset.
				String path = getRealPathFromURI(uri);
				if (path != null)
					manageMediaList(path, tempControl);
				tempControl = "";

			}
		} else if (requestCode == AUDIO_FILE_SELECTED) {

			if (resultCode == getActivity().RESULT_OK) {
				Uri uri = data.getData();
				String path = getRealPathFromURI(uri);
				if (path != null)
					manageMediaList(path, tempControl);
				tempControl = "";

			}
		} else if (requestCode == VIDEO_FILE_SELECTED) {

			if (resultCode == getActivity().RESULT_OK) {

				// videoPath was chosen when the recording was launched, so the returned intent is
				// not read.
				manageMediaList(videoPath, tempControl);
				tempControl = "";

			}
		}

		else if (requestCode == CODE_READER) {

			if (resultCode == getActivity().RESULT_OK) {
				// Reads the "result" extra set by the capture activity and writes it straight into
				// the widget that asked for it.
				String contents = data.getStringExtra("result");
				// Handle successful scan
				try {
					FormWidget widget = formCreator.getWidget(tempControl);
					if (AppConf.DEBUG) {
						Log.d("QRCODE", "result in onactivityResult for QRCODE = "
								+ contents);
					}
					widget.setValue(contents);
				} catch (DataNotFoundException e) {

					if (AppConf.DEBUG) {
						e.printStackTrace();
					}
				}
				tempControl = "";

			}
		}

		else if (requestCode == SUB_FORM) {

			// The result code is not checked, so any returned intent counts. A saved subform sends
			// its "i.<id>" reference under "formData".
			if (data != null) {
				String content = data.getStringExtra("formData");
				if (subFormMap.containsKey(tempControl)) {

					List<String> list = subFormMap.get(tempControl);

					// Skips a reference that is already listed, so re-editing an existing subform
					// does not add it twice.
					if (!list.contains(content)) {
						list.add(content);
					}
					subFormMap.remove(tempControl);
					subFormMap.put(tempControl, list);
					// Sets the widget to the full reference list. tempControl is cleared only when
					// a list for it was found.
					setSubFormControlValue(tempControl, list);
					tempControl = "";
				}
			}

		}

		else {
			tempControl = "";

		}

	}

	/**
	 * Writes the list into the widget as a JSON string array, for example ["i.3","i.5"]. The
	 * widget is looked up by tempControl, so that field must name the control when this runs; a
	 * missing widget is only logged.
	 */
	public void setSubFormControlValue(String ControlName, List<String> list) {
		try {
			FormWidget widget = formCreator.getWidget(tempControl);
			JSONArray array = new JSONArray();
			for (String entry : list) {
				array.put(entry);
			}

			widget.setValue(array.toString());

		} catch (DataNotFoundException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends a path to the control's list in imageControlMap. The list is created when the key is
	 * missing or maps to null, as it does right after uploadReciver creates the map. The map
	 * itself must already exist.
	 */
	public void manageMediaList(String path, String tempControl) {

		if (imageControlMap.containsKey(tempControl)) {
			List<String> imageControlFileList = imageControlMap.get(tempControl);
			if (imageControlFileList == null) {

				imageControlFileList = new ArrayList<String>();
			}
			imageControlFileList.add(path);
			imageControlMap.remove(tempControl);
			imageControlMap.put(tempControl, imageControlFileList);
		} else {
			List<String> imageControlFileList = new ArrayList<String>();
			imageControlFileList.add(path);

			imageControlMap.put(tempControl, imageControlFileList);
		}

	}

	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = null;
		CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri,
				proj, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();
		// A provider without the data column gives no path.
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getRealPathFromVideoURI(Uri contentUri) {
		String[] proj = { MediaStore.Video.Media.DATA };
		String result = null;
		CursorLoader cursorLoader = new CursorLoader(getActivity(), contentUri,
				proj, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();
		// A provider without the data column gives no path.
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		return result;
	}

	public static final String ACTION_PRINT_DATA = "ACTION_PRINT_DATA";

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.form_detail_menu, menu);
		// Kept so the help item can be hidden. It is hidden when the schema is missing or its help
		// text is empty or the literal "null".
		menuhelp = menu.findItem(R.id.menu_item_help);
		String s = (fdb == null ? "" : fdb.getHelp());
		if (s == null || s.equals("") || s.equals("null")) {
			menuhelp.setVisible(false);

		}
	}

	MenuItem menuhelp;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for the save item, so only the help item reports the selection as handled.
		boolean result = false;

		try {
			// Handle item selection
			switch (item.getItemId()) {
			case R.id.save:
				submitForm();
				break;

			case R.id.menu_item_help:
				help = fdb.getHelp();
				// Uses the same emptiness test as onCreateOptionsMenu; the help text is rendered
				// as HTML in the dialog message.
				if (help != null && !(help.equals("null")) && !help.equals("")) {

					fdb.getHelp();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setIcon(R.drawable.logo_small);
					builder.setMessage(Html.fromHtml(help));
					builder.setTitle(R.string.help);

					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					Dialog dailog = builder.create();
					dailog.show();

				}
				result = true;

				break;

			default:
				result = false;
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "error in option menu created: " + e.toString());
			}
		}
		return result;
	}

	@Override
	public void onDetach() {
		// Drops subform references when the fragment leaves its activity. uploadReciver creates a
		// new map on the next subform action.
		subFormMap = null;
		super.onDetach();
	}

	@SuppressWarnings("unused")
	private void printForm(FormDb formDb) {
		try {
			FormSchemaDb formSchemaDb = dbHandler.getFormSchema(formDb
					.getFormId());

			JSONObject formSchemaJSON = new JSONObject(
					formSchemaDb.getDetails());

			boolean enablePrint = formSchemaJSON.getBoolean("EnablePrint");

			if (enablePrint && !formDb.isFormPrinted()) {
				Intent printer = new Intent(mContext,
						ZebraBluetoothFilePrinter.class);
				printer.putExtra("formdb", formDb);
				mContext.startActivity(printer);
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG + " printForm", e.toString());
			}
		}

	}

	/**
	 * Validates and stores the form. A subform stores or updates its own row and returns "i.<id>"
	 * to the parent. A top-level form is stored through saveFormDB and the screen closes. Any
	 * exception is only logged, and the screen stays open.
	 */
	private void submitForm() {
		JSONObject formdata;
		try {

			if (!isSubForm.equals("")) {

				// File lists must be written into their widgets before values are read, or newly
				// attached files would be missing from formdata.
				setValuesForImageComponent();// control with file and image
				formdata = this.getFormData();

				if (formCreator.validate()) {

					String dbId = "";
					DatabaseHandler dbHandler = new DatabaseHandler(mContext);

					if (subformid != null && !subformid.equals(""))

					{
						// An existing reference such as "i.12" becomes row id "12" for the update.
						// A new subform gets its id from addSubForm.
						dbId = subformid.replace("i.", "");
						String rowsaffected = dbHandler.updateSubform(
								formdata.toString(), dbId);
						if (AppConf.DEBUG) {
							Log.d("SUBFORM",
									"Dynamicformactivity./ update subform rows affected"
											+ rowsaffected);
						}

					} else {
						dbId = dbHandler.addSubForm(formdata.toString());
					}
					Intent subFormResult = new Intent();
					subFormResult.putExtra("formData", "i." + dbId);
					// SUB_FORM is passed as the result code. The parent's onActivityResult matches
					// on its request code and reads "formData".
					getActivity().setResult(SUB_FORM, subFormResult);
					getActivity().finish();
				}
			}

			else {
				this.getCurrentActivity();

				// Discards the pending values; setImageComponent applies nothing while onResultMap
				// is null.
				onResultMap = null;
				setValuesForImageComponent();
				formCreator.getFormData();

				// Invalid input stops here and the screen stays open.
				if (!formCreator.validate()) {

					return;
				}

				JSONObject formdata1 = getFormData();

				// The stored timestamp has the day, an abbreviated English month, a two-digit
				// year, then 12-hour time with AM/PM. The US locale keeps month names the same on
				// every device.
				SimpleDateFormat sdf2 = new SimpleDateFormat(
						"d-MMM-yy, h:mm a", Locale.US);
				String timestamp = sdf2.format(new java.util.Date());
				String formStatus = "unsent";

				// A form id of 0 saves nothing and shows a toast instead.
				if (formId != 0) {

					// Without a bound service nothing is saved and the screen stays open.
					if (getService() != null) {
						try {
							if (formCreator.validate()) {

								// Set before saving: saving already starts a submission, which
								// must send an object edit as an edit.
								getService().setObjectEditModeAndId(
										objectEditMode, objectInstanceId);

								saveFormDB(formId, taskId, formName, formdata1,
										formStatus, timestamp);

								// Runs after saveFormDB, which itself asks the service to submit
								// once a row has been added; then the screen closes.
								getService().submitForms();
								getActivity().finish();
							}

						} catch (RemoteException e) {
							if (AppConf.DEBUG) {
								Log.e(TAG, "Error occured while submitting forms",
										e);
							}

						}
					}

				} else {
					Toast.makeText(mContext, "incomplete data",
							Toast.LENGTH_SHORT).show();
				}

			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.d(TAG + "SUBMIT FORM", e.toString());
			}
		}

	}

	/**
	 * Leaves the form without saving. deleteSubForm must run before clearInstances, because it
	 * reads subform references from the current widget values, which clearInstances blanks.
	 */
	private void cancel() {

		if (!isSubForm.equals("")) {

			getActivity().finish();

		}

		else {

			try {

				onResultMap = null;
				// The "singleForm" flag decides how the screen closes: by finishing the hosting
				// activity, or by popping this fragment off the back stack. Only the back-stack
				// path also drops imageControlMap.
				if ((Boolean) getData("singleForm") == true) {

					deleteSubForm();
					clearInstances();
					controls.clear();
					subFormMap = null;
					parentView = null;

					getActivity().finish();
				} else {
					deleteSubForm();
					clearInstances();
					controls.clear();
					subFormMap = null;
					imageControlMap = null;
					getFragmentManager().popBackStack();
				}

			} catch (Exception e) {
				if (AppConf.DEBUG) {
					Log.e(TAG, e.toString());
				}
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mContext is set before populateForm because renderForm uses it to open DatabaseHandler
		// and to build dialogs.
		mContext = getActivity();

		parentView = inflater.inflate(R.layout.dynamicform_activity, null);

		try {
			// A failure to build the form is only logged; the inflated layout is still returned.
			populateForm(parentView);
		} catch (DataNotFoundException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}

		((ExternalFragmentHandler) getActivity()).getActiveFragments();

		return parentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so the title already holds the schema name set in renderForm.
		// It stays empty if the schema was not found.
		getActivity().getActionBar().setTitle(ActionBar_Title);
	}

	/**
	 * Deletes the subform rows referenced by the form's current values. A value containing
	 * "SUBFORMDATA" is parsed as an object holding an array of references, so
	 * {"SUBFORMDATA":["i.7","i.9"]} deletes rows "7" and "9". Entries without a dot are skipped,
	 * and the first failure ends the loop with only a log line.
	 */
	public void deleteSubForm() {

		List<String> kys = new ArrayList<String>();
		JSONObject formdata = formCreator.getFormData();
		Iterator itr = formdata.keys();
		while (itr.hasNext()) {
			kys.add(itr.next().toString());
		}
		try {

			JSONArray array;
			for (String k : kys) {
				if (formdata.get(k).toString().contains("SUBFORMDATA")) {
					array = new JSONObject(formdata.get(k).toString())
							.getJSONArray("SUBFORMDATA");
					int length = array.length();
					String s;
					String[] split;
					for (int i = 0; i < length; i++) {
						s = (String) array.get(i);
						split = array.getString(i).split("\\.");
						if (split.length > 1) {
							String formID = split[1];
							dbHandler = new DatabaseHandler(mContext);
							dbHandler.deleteSubForm(formID);
						}
					}
				}
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("SUBFORM", "DynamicActivity/cancelbutton" + e.toString());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, so broadcasts are handled only while the
		// fragment is resumed. Unregistering a receiver that was never registered throws.
		getActivity().unregisterReceiver(uploadReciver);
		getActivity().unregisterReceiver(deletImageFromListReciver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both receivers accept broadcasts only from senders that hold the app's broadcast
		// permission.
		getActivity().registerReceiver(uploadReciver,
				new IntentFilter(OPEN_UPLOAD_ACTIVITY),
				Manifest.permission.APP_BROADCAST, null);
		getActivity().registerReceiver(deletImageFromListReciver,
				new IntentFilter(DELETE_SELECTED_IMAGE),
				Manifest.permission.APP_BROADCAST, null);
		// Shows, in their widgets, the files gathered by onActivityResult, which runs just before
		// this.
		setValuesForImageComponent();

		if (resumed == false) {
			resumed = true;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the form in order. renderForm creates the widgets and applies stored prefills, then
	 * the bundle's "data" JSON is applied, then object values are mapped for edit or applied
	 * directly, and the task's fields come last. Failures are logged rather than thrown, despite
	 * the declared exception.
	 */
	private void populateForm(View view) throws DataNotFoundException {
		try {
			formCreator = new FormCreator(getActivity(), view);
			renderForm(); // Renders Form From Provided FormID.
			String jsondata = (String) dataMap.get("data");

			if (jsondata != null) {
				formCreator.populate(jsondata);
			}
			if (objectEditMode) {
				formCreator.objectInEditModeMappedWithForm();
			} else {
				formCreator.applydirectObject();
			}
			getData("task_data");
			TaskClass data = (hasData("task_data") ? (TaskClass) getData("task_data")
					: null);
			if (data != null && !data.equals("")) {
				formCreator.populate(data.getFields());
			}
		} catch (Exception e) {

			if (AppConf.DEBUG) {
				Log.e(TAG, "Error in Populate Form : " + e.toString());
			}

		}
	}

	/**
	 * Builds a FormCreator without a view and applies only the bundle data and the task fields. A
	 * render failure stops before the task fields are applied, and missing task data is ignored.
	 */
	private void populateForm() {
		try {
			formCreator = new FormCreator(getActivity());
			renderForm(); // Renders Form From Provided FormID.
			String jsondata = (String) dataMap.get("data");
			if (jsondata != null) {
				formCreator.populate(jsondata);
			}

		} catch (Exception e) {

			if (AppConf.DEBUG) {
				Log.e(TAG, "Error in Populate Form : " + e.toString());
			}
			return;
		}

		try {

			TaskClass tasks = (TaskClass) getData("task_data");
			if (tasks != null && !tasks.equals("")) {
				formCreator.populate(tasks.getFields());
			}
		} catch (Exception e) {
			// Task data not Found
		}
	}

	/**
	 * Reads the launch bundle into fields, loads the schema, then generates, renders and fills the
	 * widgets. An exception in the first block leaves later fields at their earlier values. The
	 * second block still runs and, if fdb is still null, shows the not-available dialog.
	 */
	private void renderForm() {
		try {
			String oformId = getData("formId").toString();
			// A missing or null "subformid" becomes empty; otherwise it is a reference like "i.12"
			// to the subform row being edited.
			subformid = hasData("subformid") ? (getData("subformid") == null ? ""
					: getData("subformid")).toString()
					: "";
			fdb = new DatabaseHandler(mContext).getFormSchema(Integer
					.parseInt(oformId));

			if (fdb != null) {
				formData = fdb.getData();
			}

			formId = (oformId.equals("")) ? 0 : Integer.parseInt(oformId);

			getData("isSubForm").toString();
			String objectTypeID = getData("objectTypeId").toString();
			objectInstanceId = getData("objectdetailId").toString();
			String oactionTask = getData("task_id").toString();

			if (hasData("objectEdit")) {
				objectEditMode = (Boolean) getData("objectEdit");
			}

			taskId = (oactionTask.equals("")) ? 0 : Integer
					.parseInt(oactionTask);
			formCreator.setObjectEditMode(objectEditMode);

			editFormID = hasData("formSubmittedID") ? (getData("formSubmittedID") == null ? ""
					: getData("formSubmittedID")).toString()
					: "";
			// A missing, null or empty "formTaskID" becomes "0", the task id used to look up the
			// saved form.
			taskIDForEdit = hasData("formTaskID") ? (getData("formTaskID") == null
					|| getData("formTaskID").equals("") ? "0"
					: getData("formTaskID")).toString() : "0";

			// Object data is attached only when both the type id and the instance id are
			// non-empty.
			if (!objectTypeID.equals("") && !objectInstanceId.equals("")) {
				DatabaseHandler databaseHandler = new DatabaseHandler(mContext);
				ObjectDetailDb oddb = databaseHandler
						.getObjectInstanceByType_ID(objectTypeID,
								objectInstanceId);
				ObjectTypeDB objectTypeDB = databaseHandler
						.getObjectType(objectTypeID);
				formCreator.setObjectDataSource(oddb);
				formCreator.setObjectType(objectTypeDB);
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.i(TAG, "Data Not Found " + e.getMessage());
			}
		}
		try {
			if (fdb == null) {
				showAlertDialog("Error!", "Form id: " + formId
						+ " not available. Please contact Administrator");

			} else {
				formName = fdb.getName();
				formCreator.generateForm(formData);
				formCreator.renderForm(R.id.linear_container_dynamicform);

				// Prefill order: an edited subform row first, then a previously submitted form,
				// and otherwise only leftover placeholders are cleared.
				if (!subformid.equalsIgnoreCase("")) {

					// Copies each stored value into every widget whose control name matches the
					// key, ignoring case. Keys with no matching widget are ignored.
					Map<String, String> mapsubform = this
							.getPrefilledFormMap(subformid, "0", "subform");
					List<FormWidget> allwidgets = formCreator
							.getAllFormWidget();
					if (mapsubform != null && mapsubform.size() > 0) {
						Set<String> mapkeys = mapsubform.keySet();
						for (FormWidget widget : allwidgets) {
							for (String mapkey : mapkeys) {
								if (widget.getControlName()
										.equalsIgnoreCase(mapkey)) {
									widget.setValue(mapsubform.get(mapkey));

								}
							}
						}
					}
				}

				else if (!editFormID.equalsIgnoreCase("")) {

					Map<String, String> mapsubform = this.getPrefilledFormMap(
							editFormID, taskIDForEdit, "form");
					List<FormWidget> allwidgets = formCreator
							.getAllFormWidget();
					if (mapsubform != null && mapsubform.size() > 0) {
						Set<String> mapkeys = mapsubform.keySet();
						for (FormWidget widget : allwidgets) {
							for (String mapkey : mapkeys) {
								if (widget.getControlName()
										.equalsIgnoreCase(mapkey)) {
									widget.setValue(mapsubform.get(mapkey));

								}
							}
						}
					}
				}

				else {

					// Clear values still holding unresolved [object.*]
					// placeholders

					List<FormWidget> allwidgets_sanitize = formCreator
							.getAllFormWidget();
					for (FormWidget widget : allwidgets_sanitize) {
						// A value containing "[object." is blanked whole, so "Site [object.name]"
						// becomes empty.
						if (widget.getValue().contains("[object.")) {
							widget.setValue("");
						}

					}
				}
				ActionBar_Title = fdb.getName();
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Exception in Rendering Form: " + e.toString());
			}
		}
	}

	/**
	 * Loads stored form JSON and flattens it to key and string pairs. The "i." prefix is stripped
	 * from the id. Type "subform" reads the subform table and "form" reads the form row for the
	 * task. The result is always a map, empty when nothing is stored or parsing fails.
	 */
	private Map<String, String> getPrefilledFormMap(String id, String taskid,
			String type) {
		String form = "";
		Map<String, String> formMap = new HashMap<String, String>();

		try {
			String s = id.replace("i.", "");
			DatabaseHandler dbHandler = new DatabaseHandler(mContext);
			if (type.equalsIgnoreCase("subform")) {

				form = dbHandler.getSubForm(s);

			} else if (type.equalsIgnoreCase("form")) {

				FormDb formdb = dbHandler.getForm(s, taskid);
				if (formdb != null) {
					form = formdb.getData();
				}

			}
			if (form != null && !form.equals("")) {
				
				JSONObject json = new JSONObject(form);
				Iterator itr = json.keys();
				List<String> keys = new ArrayList<String>();
				while (itr.hasNext()) {
					keys.add(itr.next().toString());
				}
				for (String key : keys) {

					// getString returns nested objects or arrays as their JSON text, so a subform
					// list value keeps its array form for setValue.
					formMap.put(key, json.getString(key));
				}
				return formMap;
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "getPrefilledFormMap() " + e.toString());
			}
		}
		return formMap;

	}

	/**
	 * Builds the dialog from the custom message layout. The view is set after create(), and the
	 * layout's OK button dismisses the dialog.
	 */
	private void showAlertDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		LayoutInflater adbInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = adbInflater.inflate(R.layout.dialog_notifymsg, null);

		final AlertDialog alertdialog = builder.create();
		alertdialog.setView(view);

		alertdialog.setTitle(title);
		alertdialog.setIcon(R.drawable.error);
		TextView msg = (TextView) view.findViewById(R.id.textview_message);

		msg.setText(message);

		Button dialogButton = (Button) view.findViewById(R.id.button_OK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertdialog.dismiss();
			}
		});

		alertdialog.show();

	}

	/**
	 * Stores one form row unless this task already has this form submitted; task 0 is never
	 * blocked. The row also carries the names of hidden controls. Task status becomes "done" for
	 * any taskId of 0 or more, and a non-negative row id triggers a service submission.
	 */
	private void saveFormDB(int formId, int taskId, String formName,
			JSONObject jsonobject, String state, String timestamp) {

		try {

			DatabaseHandler dbHandler = new DatabaseHandler(mContext);
			if (dbHandler.isAlreadySubmitted(taskId, formId) && taskId != 0) {
				showAlertDialog("Info", "Already Submitted.");
			} else {

				// getAllHiddenControls also refreshes controls through saveInstances.
				JSONArray array = getAllHiddenControls();

				long rowId = dbHandler.addForm(new FormDb(formId, taskId,
						formName, jsonobject.toString(), state, timestamp,
						array.toString()));
				if (taskId >= 0) {

					try {
						dHandler = new DatabaseHandler(mContext);
						// updateTask status in Database
						dHandler.updateTaskStatus(taskId, "done");
					} catch (Exception e) {
						if (AppConf.DEBUG) {
							Log.e(TAG,
									"Updating Task Status in Dynamic Form Activity"
											+ e.getMessage());
						}
					}
				}

				if (rowId >= 0) {
					try {
						getService().submitForms();
					} catch (RemoteException e) {
						if (AppConf.DEBUG) {
							Log.e(TAG, "Error while submitting form", e);
						}
					}
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Error in Save Form DB :" + e.toString());
			}
		}
	}

	// Stores a pending value for a control, replacing any earlier one.

	public void addOnResultMap(String ControlName, String Value) {

		// The map is created on demand because submitForm and cancel set it to null.
		if (onResultMap == null) {

			onResultMap = new HashMap<String, String>();
		}

		if (onResultMap.containsKey(ControlName)) {

			onResultMap.remove(ControlName);
			onResultMap.put(ControlName, Value);

		} else {
			onResultMap.put(ControlName, Value);
		}

	}

	// Applies the pending values of onResultMap to their widgets

	public void setImageComponent() {

		// Works from a copy of the keys. A control name with no widget is logged, and the
		// remaining values are still applied.
		try {

			if (onResultMap != null) {

				Set<String> set = onResultMap.keySet();
				Object[] key = set.toArray();
				for (int i = 0; i < key.length; i++) {
					String ControlName = key[i].toString();
					String Values = onResultMap.get(key[i].toString());
					try {
						FormWidget widget = formCreator.getWidget(ControlName);
						widget.setValue(Values);

					} catch (DataNotFoundException e) {
						if (AppConf.DEBUG) {
							Log.e(TAG, "Unable to set Image Component"
									+ e.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG,
						"Unable to set Image Component Outer try:"
								+ e.toString());
			}
		}

	}

	// Saves the Value of Controls for Future Restoration

	public void saveInstances() {
		// Replaces controls with a new map on every call, so entries from an earlier call are
		// dropped. The first missing widget ends the loop.
		JSONObject savedData = formCreator.getFormData();
		controls = new HashMap<String, String>();

		try {

			Iterator<String> iterator = savedData.keys();
			while (iterator.hasNext()) {
				String control = iterator.next().toString();
				FormWidget widget = formCreator.getWidget(control);
				String value = widget.getValue();
				controls.put(control, value);

			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Failed to save Instance :" + e.toString());
			}
		}

	}

	/**
	 * Returns a JSON array of the names of controls whose widgets are hidden, for example
	 * ["ref","gps"]. saveInstances runs first so the set matches the current form.
	 */
	public JSONArray getAllHiddenControls() {

		JSONArray array = new JSONArray();

		try {

			saveInstances();
			Set<String> set = controls.keySet();
			FormWidget widget;

			for (String str : set) {
				widget = formCreator.getWidget(str);
				if (widget.isHidden()) {
					array.put(str);
				}
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG, "Failed to save Instance :" + e.toString());
			}
		}

		return array;
	}

	/**
	 * Writes each control's file list into its widget as [{"url":"a.jpg"},{"url":"b.jpg"}]. It is
	 * synchronized and is called from onResume, submitForm and both receivers. A missing widget
	 * ends the loop, so later controls are left unset.
	 */
	public synchronized void setValuesForImageComponent() {

		try {

			if (imageControlMap != null) {

				Set<String> fileSet = imageControlMap.keySet();
				FormWidget widget;

				for (String control : fileSet) {
					widget = formCreator.getWidget(control);

					List<String> urlist = imageControlMap.get(control);

					if (urlist != null && widget != null) {
						JSONArray jarray = new JSONArray();

						for (String s : urlist) {
							JSONObject j = new JSONObject();
							j.put("url", s);
							jarray.put(j);
						}
						widget.setValue(jarray.toString());
					}

				}
			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("FILEUPLOAD", "DynamicFormActivity/setVaueForImageComponent: " + e.toString());
			}
		}

	}

	/**
	 * Writes the values saved by saveInstances back into the widgets. Each control has its own
	 * try, so one missing widget does not stop the rest.
	 */
	public synchronized void restoreInstances() {

		if (controls != null) {

			Set<Map.Entry<String, String>> entetrySet = controls.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entetrySet.iterator();

			while (iterator.hasNext()) {
				try {
					Map.Entry<String, String> element = iterator.next();
					String control = element.getKey();
					String value = element.getValue();
					FormWidget widget = formCreator.getWidget(control);
					widget.setValue(value);
					
				} catch (Exception e) {
					if (AppConf.DEBUG) {
						Log.e(TAG, "Unable to set Image Component"
								+ e.toString());
					}
				}
			}

		}

	}

	/**
	 * Scans every field in the schema JSON. If any field's options.options array holds exactly one
	 * entry containing "list.", the result is "listoptions"; otherwise it is "staticoptions". So
	 * {"color":{"options":{"options":["list.colors"]}}} gives "listoptions", and one such field
	 * makes every dropdown use codes. A field value that is not an object ends the scan with
	 * "staticoptions".
	 */
	public String getOptionsTypeForDropDown() {

		try {
			JSONObject object = new JSONObject(formData);
			Iterator<String> keys = object.keys();

			while (keys.hasNext()) {

				String key = keys.next();
				if (object.has(key)) {
					JSONObject obj = object.getJSONObject(key);

					if (obj.has("options")) {
						JSONObject optionObj = obj.getJSONObject("options");
						if (optionObj.has("options")) {
							JSONArray optionArray = optionObj
									.getJSONArray("options");
							if (optionArray.length() == 1
									&& optionArray.getString(0).contains(
											"list.")) {

								return "listoptions";
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}
		return "staticoptions";
	}

	/**
	 * Builds the submission JSON from the widget values. Spinner and autocomplete values become
	 * {"JSONDATA":"<object text>"}, where the object holds Value and Key. Key is the list code
	 * found for the value in listoptions mode, and the value itself otherwise. For value "Red"
	 * with code "R", the inner text is {"Value":"Red","Key":"R"}. Other widgets keep their raw
	 * value.
	 */
	public JSONObject getFormData() {

		JSONObject json = new JSONObject();

		try {
			JSONObject savedData = formCreator.getFormData();

			Iterator<String> iterator = savedData.keys();
			while (iterator.hasNext()) {
				String control = iterator.next().toString();
				FormWidget widget = formCreator.getWidget(control);
				String value = widget.getValue();

				int list_ID = widget.getListID();
				if ((widget instanceof FormSpinner)
						|| (widget instanceof FormAutoCompleteText)) {
					dbHandler = new DatabaseHandler(getActivity());
					String code = dbHandler.getCodeForValue(list_ID, value);

					JSONObject obj = new JSONObject();
					if (AppConf.DEBUG) {
						Log.d("CODE", "code for list value is " + code);
					}
					String optionType = getOptionsTypeForDropDown();

					if (optionType.equals("listoptions")) {
						if (AppConf.DEBUG) {
							Log.d("CODE", "in listoptions ");
						}

						if (code == null || code.equals("null")
								|| code.equals("")) {
							if (AppConf.DEBUG) {
								Log.d("CODE", "in listoptions code is blank "
										+ code);
							}
							obj.put("Value", value);
							obj.put("Key", value);
						} else {
							obj.put("Value", value);
							obj.put("Key", code);
						}
					} else if (optionType.equals("staticoptions")) {
						if (AppConf.DEBUG) {
							Log.d("CODE", "in staticoptions code is blank "
									+ code);
						}
						obj.put("Value", value);
						obj.put("Key", value);
					}

					if (AppConf.DEBUG) {
						Log.d("CODE", "key value  for list value is "
								+ obj.toString());
					}
					JSONObject object = new JSONObject();
					object.put("JSONDATA", obj.toString());
					value = object.toString();
				}
				// Checkbox lists get the same Value and Key mapping for each checked item,
				// collected in an array inside JSONDATA.
				if (widget instanceof FormCheckboxList) {

					try {
						// The checkbox value must be a JSON array. If it is not, the exception is
						// swallowed and the raw value is stored unchanged.
						JSONArray arrayvalue = new JSONArray(value);
						JSONArray finalArray = new JSONArray();

						for (int i = 0; i < arrayvalue.length(); i++) {
							// value is reused for each item; after the loop it is replaced by the
							// wrapped array text.
							value = arrayvalue.getString(i);
							dbHandler = new DatabaseHandler(getActivity());
							String code = dbHandler.getCodeForValue(list_ID,
									value);

							JSONObject obj = new JSONObject();
							if (AppConf.DEBUG) {
								Log.d("CODE", "code for list value is " + code);
							}
							String optionType = getOptionsTypeForDropDown();

							if (optionType.equals("listoptions")) {
								if (AppConf.DEBUG) {
									Log.d("CODE", "in listoptions ");
								}

								if (code == null || code.equals("null")
										|| code.equals("")) {
									if (AppConf.DEBUG) {
										Log.d("CODE",
												"in listoptions code is blank "
														+ code);
									}
									obj.put("Value", value);
									obj.put("Key", value);
								} else {
									obj.put("Value", value);
									obj.put("Key", code);
								}
							} else if (optionType.equals("staticoptions")) {
								if (AppConf.DEBUG) {
									Log.d("CODE",
											"in staticoptions code is blank "
													+ code);
								}
								obj.put("Value", value);
								obj.put("Key", value);
							}

							if (AppConf.DEBUG) {
								Log.d("CODE", "key value  for list value is "
										+ obj.toString());
							}
							finalArray.put(obj);

						}
						JSONObject object = new JSONObject();
						object.put("JSONDATA", finalArray.toString());
						value = object.toString();

					} catch (Exception e) {
					}
				}
				json.put(control, value);

			}

		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("FromData:", "Inside Dynamic Form Activity"
						+ e.toString());
			}
		}
		return json;
	}

	/**
	 * Blanks every widget named in controls. controls keeps its keys, so callers clear it
	 * afterwards, as cancel does.
	 */
	public void clearInstances() {
		if (controls != null) {
			Set<Map.Entry<String, String>> entetrySet = controls.entrySet();

			Iterator<Map.Entry<String, String>> iterator = entetrySet.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> element = iterator.next();
				String control = element.getKey();
				try {
					FormWidget widget = formCreator.getWidget(control);
					widget.setValue("");
				} catch (DataNotFoundException e) {
					if (AppConf.DEBUG) {
						Log.e(TAG, "Unable to set Image Component"
								+ e.toString());
					}
				}

			}
		}
	}

	// Constants for DynamicFormActivity
	public static final int MEDIA_TYPE_IMAGE = 1;

	public static final int MEDIA_TYPE_VIDEO = 2;
	private Uri imageUri;

	/**
	 * Gives the Uri for a new capture file; getOutputMediaFile decides when that file is null.
	 */
	private static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Builds a file in a subfolder of the shared Pictures directory, creating the folder if
	 * absent. The name is the prefix plus a yyyyMMdd_HHmmss stamp, so two captures in the same
	 * second get the same name. Returns null if the folder cannot be made or the type is neither
	 * image nor video.
	 */
	private static File getOutputMediaFile(int type) {
		File file = null;

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Mobiliteam");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new java.util.Date());
		if (type == MEDIA_TYPE_IMAGE) {
			file = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			file = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return file;
	}

	@Override
	public String getName() {
		return "Detail Form";
	}

	/**
	 * Groups a change listener with a control name and a value.
	 */
	class ControlTemp {
		IChangeEventListener listener;
		String control_name;
		String vlaue;
	}

	@Override
	public FragmentType getKey() {

		return FragmentType.FORM_DETAIL;
	}

	private Map<String, FormWidget> control_widget;
	/**
	 * Maps a control name to the list of subform references ("i.<id>") added under that control.
	 * setSubFormControlValue mirrors the list into the widget.
	 */
	private Map<String, List<String>> subFormMap;

	private DatabaseHandler dbHandler;

	private View parentView;
	private Context mContext;
	private String imagePath;

	/**
	 * Maps a control name to a value waiting for setImageComponent; it is null after submitForm or
	 * cancel.
	 */
	private Map<String, String> onResultMap;
	private FormCreator formCreator;
	/**
	 * Maps a control name to its widget value, as captured by saveInstances.
	 */
	private Map<String, String> controls;
	private boolean resumed;
	private int formId;
	private int taskId;
	private String formName;
	List<HDFile> hdfiles;

	/**
	 * Path of the recording in progress; set on recordstart and read on recordstop.
	 */
	String outputFile = "";

	/**
	 * Action of the broadcasts handled by uploadReciver.
	 */
	private String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY";

	/**
	 * Removes one path from a control's file list and rewrites the widget. The "value" extra must
	 * equal the stored path exactly; unknown controls or paths are ignored.
	 */
	public BroadcastReceiver deletImageFromListReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (imageControlMap != null) {
				String controlname = intent.getStringExtra("control_name");

				String value = intent.getStringExtra("value");

				if (imageControlMap.containsKey(controlname)) {

					List<String> list = imageControlMap.get(controlname);

					if (list.contains(value)) {

						int position = list.indexOf(value);
						if (AppConf.DEBUG) {
							Log.d("ImageControl", "List entry removed :"
									+ list.get(position));
						}
						list.remove(position);
						setValuesForImageComponent();

					}
				}
			}

		}
	};

	/**
	 * Dispatches widget requests by the "type" extra. Current values are saved first, and the
	 * requesting control goes into tempControl so that onActivityResult and the subform branches
	 * know where results belong.
	 */
	public BroadcastReceiver uploadReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			saveInstances();

			File HOME_DIR = new File(sdCard + "/Mobiliteam");

			if (!HOME_DIR.exists()) {
				HOME_DIR.mkdir();

			}

			String ControlName = intent.getStringExtra("control_name");

			tempControl = ControlName;
			if (imageControlMap == null) {

				// A null list is stored for the control; manageMediaList replaces it with a real
				// list.
				imageControlMap = new HashMap<String, List<String>>();
				imageControlMap.put(tempControl, null);

			}

			String Type = intent.getStringExtra("type");
			if (Type.equals("camera")) {
				try {

					Boolean issd = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED);

					// The output URI is kept in imageUri because the camera's result intent is not
					// used to find the file.
					Uri imageCarmeraUri = DynamicFormActivity
							.getOutputMediaFileUri(DynamicFormActivity.MEDIA_TYPE_IMAGE);
					imageUri = imageCarmeraUri;

					Intent intentcamera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					intentcamera.putExtra(MediaStore.EXTRA_OUTPUT,
							imageCarmeraUri);

					startActivityForResult(intentcamera, CAMERA_CODE);

				} catch (Exception e) {
					if (AppConf.DEBUG) {
						Log.e(TAG, "Camera Failed" + e.toString());
					}
				}

			} else if (Type.equals("video")) {

				videoPath = HOME_DIR.getAbsolutePath() + "/video-"
						+ System.currentTimeMillis() + ".mp4";
				Uri videoCameraUri = Uri.fromFile(new File(videoPath));

				Intent takeVideoIntent = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				// Nothing is launched when no app handles video capture.
				if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {
					takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							videoCameraUri);
					takeVideoIntent.putExtra("return-data", true);
					startActivityForResult(takeVideoIntent,
							VIDEO_FILE_SELECTED);

				}

			} else if (Type.equals("files")) {

				try {

					Intent intentfile = new Intent(
							Intent.ACTION_GET_CONTENT);
					// Accepts any MIME type; if no picker exists, the launch throws and a toast is
					// shown.
					intentfile.setType("*/*");
					startActivityForResult(intentfile, FILE_SELECT_CODE);

				} catch (Exception e) {

					Toast.makeText(mContext, "No File Explorer Found",
							Toast.LENGTH_SHORT).show();

				}

			} else if (Type.equals("voicefiles")) {

				try {

					Intent intentfile = new Intent(
							Intent.ACTION_GET_CONTENT);
					intentfile.setType("audio/*");
					startActivityForResult(intentfile, AUDIO_FILE_SELECTED);

				} catch (Exception e) {

					if (AppConf.DEBUG) {
						Log.d("VOICE",
								"DynamicFormActivity/voicefiles :" + e.toString());
					}

				}

			} else if (Type.equals("recordstart")) {
				if (AppConf.DEBUG) {
					Log.d("VOICE", "Media Recorder Start");
				}

				try {

					tempControl = ControlName;
					// Beeps, then configures the recorder in the order MediaRecorder requires:
					// source, format, encoder, output file, prepare, start. The output is named by
					// the current time in milliseconds with a .wav suffix, while the encoder is
					// AAC.
					MediaPlayer.create(mContext, R.raw.beep1).start();

					outputFile = HOME_DIR.getAbsolutePath() + "/"
							+ System.currentTimeMillis() + ".wav";
					File file = null;

					file = new File(outputFile);

					myAudioRecorder = null;
					myAudioRecorder = new MediaRecorder();
					myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					myAudioRecorder.setOutputFile(outputFile);

					myAudioRecorder.prepare();
					// Blocks the receiving thread for one second between prepare and start.
					Thread.sleep(1000);
					myAudioRecorder.start();
				} catch (Exception e) {

					if (AppConf.DEBUG) {
						Log.e("VOICE",
								"DynamicFormActivity/recordstart " + e.toString());
					}
				}

			} else if (Type.equals("recordstop")) {

				if (AppConf.DEBUG) {
					Log.d("VOICE", "Media Recorder Stop");
				}

				try {

					if (myAudioRecorder != null) {

						// stop throws when nothing usable was recorded, such as when it is called
						// right after starting. The catch then shows "Too Short !!" and releases
						// the recorder.
						myAudioRecorder.stop();
						MediaPlayer.create(mContext, R.raw.beep2).start();
						myAudioRecorder.release();
						Thread.sleep(500);
						// The recording joins the control's file list and the widget is refreshed
						// at once, because no activity result follows.
						manageMediaList(outputFile, tempControl);

						setValuesForImageComponent();
						outputFile = "";

						tempControl = "";
						myAudioRecorder = null;
					}

				} catch (Exception e) {
					if (AppConf.DEBUG) {
						Log.e("VOICE",
								"DynamicFormActivity/recordstop " + e.toString());

					}
					Toast.makeText(mContext, "Too Short !!",
							Toast.LENGTH_SHORT).show();
					if (myAudioRecorder != null)
						myAudioRecorder.release();
					myAudioRecorder = null;
				}

			} else if (Type.equals("codereader")) {

				// The scan result returns through onActivityResult under CODE_READER.
				Intent intent2 = new Intent(mContext, CaptureActivity.class);
				startActivityForResult(intent2, CODE_READER);

			}

			else if (Type.equals("detailform")) {

				// Opens a nested form screen for the subform schema "formid" and passes the
				// control name as "isSubForm". The child's submitForm returns "i.<id>", which
				// onActivityResult adds to this control's list.
				tempControl = ControlName;

				if (subFormMap != null) {

					if (!subFormMap.containsKey(tempControl)) {
						subFormMap.put(tempControl, new ArrayList<String>());
					}

				} else {
					subFormMap = new HashMap<String, List<String>>();
					subFormMap.put(tempControl, new ArrayList<String>());
				}

				Bundle bundle = intent.getExtras();
				String formid = bundle.getString("formid");

				Intent SubForm = new Intent(mContext,
						ExternalFragmentHandler.class);
				Bundle b = new Bundle();
				b.putSerializable("fragmenttype", FragmentType.FORM_DETAIL);
				SubForm.putExtra("formid", formid);
				SubForm.putExtras(b);
				SubForm.putExtra("isSubForm", tempControl);
				startActivityForResult(SubForm, SUB_FORM);

			} else if (Type.equals("detailformdelete"))

			{
				Bundle bundle = intent.getExtras();
				// Deletes the subform at position pos for the control in tempControl, as set
				// above. An entry "i.7" deletes row "7" and leaves the list, and the widget is
				// rewritten.
				int pos = bundle.getInt("position");

				if (subFormMap != null
						&& subFormMap.containsKey(tempControl)) {

					List<String> list = subFormMap.get(tempControl);
					if (list != null && list.size() > pos) {
						String formentry = list.get(pos);
						String split[] = formentry.split("\\.");

						DatabaseHandler dbHandler = new DatabaseHandler(
								mContext);
						dbHandler.deleteSubForm(split[1]);

						list.remove(pos);
						subFormMap.remove(tempControl);
						subFormMap.put(tempControl, list);
						setSubFormControlValue(tempControl, list);

					}
					tempControl = "";

				} else if (subFormMap == null) {
					// With no map yet, the control gets an empty list and its widget is set to [].
					subFormMap = new HashMap<String, List<String>>();
					List<String> list = new ArrayList<String>();

					subFormMap.put(tempControl, list);
					setSubFormControlValue(tempControl, list);
					tempControl = "";
				}
			}

			else if (Type.equals("detailformupdate")) {

				try {
					Bundle bundle = intent.getExtras();
					String formid = bundle.getString("formid");

					// Merges the given references into the control's list, skipping ones already
					// present. When no map existed, the list is built from the array but the
					// widget is not rewritten. Errors are ignored.
					String[] allforms = bundle.getStringArray("allsubformids");
					if (subFormMap == null && allforms != null) {
						subFormMap = new HashMap<String, List<String>>();
						List<String> list = new ArrayList<String>();

						if (allforms.length > 0) {

							for (int i = 0; i < allforms.length; i++) {
								list.add(allforms[i]);

							}
						}

						subFormMap.put(tempControl, list);

					} else if (subFormMap.containsKey(tempControl)
							&& allforms != null) {

						List<String> list = subFormMap.get(tempControl);

						for (int i = 0; i < allforms.length; i++) {
							if (!list.contains(allforms[i])) {
								list.add(allforms[i]);

							}

						}
						subFormMap.remove(tempControl);
						subFormMap.put(tempControl, list);
						setSubFormControlValue(tempControl, list);

					}
				} catch (Exception e) {
				}
			}

			else if (Type.equals("detailformeditprefill")) {

				// Reopens a subform for editing. A position inside the control's list picks its
				// stored reference; otherwise the "subformid" extra is used and appended if new.
				// The child screen receives it as "subformid" and prefills from that row.
				tempControl = ControlName;

				List<String> formlist = new ArrayList<String>();
				if (subFormMap != null) {

					if (subFormMap.containsKey(tempControl)) {
						formlist = subFormMap.get(tempControl);

					} else {
						subFormMap.put(tempControl, new ArrayList<String>());
					}

				} else {
					subFormMap = new HashMap<String, List<String>>();
					subFormMap.put(tempControl, new ArrayList<String>());
				}
				String subformid = "";
				Bundle bundle = intent.getExtras();
				String formid = bundle.getString("formid");

				int position = bundle.getInt("position");
				if (formlist != null && formlist.size() > position) {
					subformid = formlist.get(position);

				}

				else if (formlist != null) {
					subformid = bundle.getString("subformid");
					if (!formlist.contains(subformid)) {

						formlist.add(subformid);
						subFormMap.remove(tempControl);
						subFormMap.put(tempControl, formlist);
						setSubFormControlValue(tempControl, formlist);

					}
				}

				Intent SubForm = new Intent(mContext,
						ExternalFragmentHandler.class);
				Bundle b = new Bundle();
				b.putSerializable("fragmenttype", FragmentType.FORM_DETAIL);
				SubForm.putExtra("formid", formid);
				SubForm.putExtras(b);
				SubForm.putExtra("isSubForm", tempControl);
				SubForm.putExtra("subformid", subformid);

				startActivityForResult(SubForm, SUB_FORM);

			}

			else if (Type.equals("detailformprefill")) {

				// Replaces the control's reference list with the "prefillID" array and rewrites
				// the widget, whether or not the control already had a list.
				Bundle bundle = intent.getExtras();
				String[] preID = bundle.getStringArray("prefillID");

				if (subFormMap == null) {
					subFormMap = new HashMap<String, List<String>>();
				}

				if (subFormMap.containsKey(tempControl)) {
					List<String> list = new ArrayList<String>();
					for (String id : preID) {
						list.add(id);

					}
					DatabaseHandler dbHandler = new DatabaseHandler(mContext);

					subFormMap.remove(tempControl);
					subFormMap.put(tempControl, list);
					setSubFormControlValue(tempControl, list);
					tempControl = "";
				}

				else {

					List<String> list = new ArrayList<String>();

					DatabaseHandler dbHandler = new DatabaseHandler(mContext);

					for (String id : preID) {
						list.add(id);

					}
					subFormMap.put(tempControl, list);
					setSubFormControlValue(tempControl, list);
					tempControl = "";
				}

			}

		}
	};
	/**
	 * Request codes. onActivityResult dispatches on them, so each must stay distinct.
	 */
	private final int UPLOAD_CODE = 0;
	private final int CAMERA_CODE = 1;
	private final int FILE_SELECT_CODE = 2;
	private final int AUDIO_FILE_SELECTED = 3;
	private final int CODE_READER = 4;
	private final int SUB_FORM = 5;
	private final int VIDEO_FILE_SELECTED = 6;
	
	/**
	 * Action of the broadcasts handled by deletImageFromListReciver.
	 */
	private final String DELETE_SELECTED_IMAGE = "DELETE_SELECTED_IMAGE";
	private String videoPath;

	/**
	 * Empty for a top-level form; otherwise the parent control name.
	 */
	String isSubForm = "";
	/**
	 * Schema row loaded in renderForm; null when the form id is unknown.
	 */
	FormSchemaDb fdb;
	/**
	 * Schema JSON from fdb, used to generate the widgets and by getOptionsTypeForDropDown.
	 */
	private String formData;
	private String help = "";
	private List<String> filepathlist = new ArrayList<String>();
	/**
	 * Reference of a submitted form to prefill, taken from "formSubmittedID"; empty when there is
	 * none.
	 */
	String editFormID = "";
	String taskIDForEdit = "";
	private DatabaseHandler dHandler;
	private final String sdCard = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	MediaRecorder myAudioRecorder;
	/**
	 * Maps a control name to its attached file paths; null until the first upload request creates
	 * it.
	 */
	private Map<String, List<String>> imageControlMap;
	/**
	 * Reference of the subform row being edited; empty for a new subform.
	 */
	String subformid;

	/**
	 * Reads the top activity of the current task and logs a class name in debug builds; it returns
	 * nothing.
	 */
	public void getCurrentActivity() {

		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);

		ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
		if (AppConf.DEBUG) {
			Log.d("CHECK", componentInfo.getClass().getName() + "");
		}
	}

}
