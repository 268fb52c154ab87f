/*
 * Renders a form control that lists attached sub-form records and lets the user add, open or
 * delete them by sending OPEN_UPLOAD_ACTIVITY broadcasts that carry this control's name. A value
 * enters through setValue, which unwraps a stored value or, for a CHILDOBJECT payload, builds new
 * sub-form records in the database from object instances and the form schema's default mappings.
 * setValue then rebuilds the row list in updateUI and stores the result wrapped as a SUBFORMDATA
 * object together with the form type. updateUI fills allsubformID, edittextList and length, which
 * the click listeners and checkLimit read afterwards. getValue returns the wrapped string, and
 * isValid checks it for an empty list when the control is required.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormSubFormControl extends FormWidget  
{
	Context mContext;
	/**
	 * Current value: a JSON array of sub-form ids while updateUI runs, then the wrapped
	 * {"SUBFORMDATA": [...], "formType": ...} string that getValue returns, or "[]" when empty.
	 */
	String data;

	/**
	 * Ids of the rows currently shown, in row order; rebuilt by each updateUI and indexed by row
	 * position in the open and delete broadcasts.
	 */
	private List<String> allsubformID;
	DatabaseHandler handler;
	LinearLayout superlayout;
	LinearLayout layout;
	LinearLayout sublayout;
	FormSchemaDb formschemsdb;
	/**
	 * Loop index copied by each delete button's listener when it is created, so each button keeps
	 * its own row position.
	 */
	int pos;
	final String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY";
	protected String description = "";
	protected String defaultValue = "";
	protected TextView txtDescription;
	private String limit = "";
	private int intlimit = 0;
	/**
	 * Number of entries in the last array updateUI parsed; checkLimit compares it with the limit.
	 */
	private int length = 0;
	/**
	 * Ids ("i." plus database id) of the sub-forms created from CHILDOBJECT data, so the next
	 * CHILDOBJECT value can delete them before creating new ones.
	 */
	protected List<String> prefilledIDs;
	TextView labeltext;

	/**
	 * Row title views in the same order as allsubformID; a tapped title's index here gives its
	 * position.
	 */
	List<View> edittextList;



	/**
	 * Builds a vertical stack inside the inherited _layout: a header row with the bold label and
	 * the add image, then the italic description, then sublayout, which updateUI fills with one
	 * row per sub-form.
	 */
	public FormSubFormControl(Context context, String _name)
	{
		super(context, _name);
		mContext = context;
		allsubformID = new ArrayList<String>();
		handler = new DatabaseHandler(mContext);
		superlayout = new LinearLayout(mContext);
		superlayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		superlayout.setOrientation(LinearLayout.VERTICAL);
		layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		sublayout = new LinearLayout(mContext);
		sublayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		sublayout.setOrientation(LinearLayout.VERTICAL);

		txtDescription = new TextView(context);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
		txtDescription.setTypeface(null, Typeface.ITALIC);

		labeltext = new TextView(context);
		labeltext.setText(getDisplayText());
		labeltext.setTypeface(null,Typeface.BOLD);
		labeltext.setPadding(0,8,12,0);  

		ImageView image_btn = new ImageView(context);
		image_btn.setLayoutParams(new LayoutParams(45, 45));
		image_btn.setImageResource(R.drawable.sub_form);

		image_btn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Clears a "No file attached" error that isValid may have set on the label.
				labeltext.setError(null);
				// Sends the current id list to the receiver first, so it holds the same ids before
				// any new sub-form is opened.
				if(allsubformID != null && allsubformID.size() > 0)
					broadcastUpdateToForm(allsubformID);

				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("control_name", getControlName());
				broadcastIntent.putExtra("type", "detailform");
				broadcastIntent.putExtra("formid", getFormType());
				broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
				// The open request is sent only while the count is below the limit; otherwise
				// checkLimit shows a toast and nothing opens.
				if(  checkLimit())
				{
					mContext.sendBroadcast(broadcastIntent);
				}

			}
		});

		layout.addView(labeltext);
		layout.addView(image_btn);
		superlayout.addView(layout);
		superlayout.addView(txtDescription);
		superlayout.addView(sublayout);
		_layout.addView(superlayout);
	}

	/**
	 * Any non-empty input ends wrapped with SUBFORMDATA and formType, and updateUI runs first to
	 * rebuild the rows from the plain array. Empty input, including a wrapped empty value, becomes
	 * "[]" and leaves the rows untouched.
	 */
	@Override
	public void setValue(String _value)
	{
		data = refineValue(_value);
		if (!data.equals("")) {
			if (data.contains("CHILDOBJECT")) {								
				if (prefilledIDs == null) {
					prefilledIDs = new ArrayList<String>();
				}
				List<String> formIDs = new ArrayList<String>();
				List<ObjectInfo> list_objectinfo = getObjectInfo(data);

				// Sub-form records created by an earlier CHILDOBJECT value are removed from the
				// database before new ones are inserted.
				if (prefilledIDs != null && prefilledIDs.size() > 0) {
					for (int r=0; r<prefilledIDs.size();r++) {
						deletePrefillSubFormDB(prefilledIDs.get(r));
					}
					prefilledIDs = new ArrayList<String>();
				}

				String formid = "";
				for (ObjectInfo obj : list_objectinfo) {
					// insertObjectInfoDB appends each new id to prefilledIDs, so each broadcast
					// below carries the whole list so far: one id after the first insert, two
					// after the second, and so on.
					formid = insertObjectInfoDB(obj);
					if (formid != null && !formid.equals("")) {
						formIDs.add(formid);
						addPrefillSubFormToMainForm((ArrayList<String>) prefilledIDs);
					}
				}

				try {
					// The stored list is built from prefilledIDs, so objects that failed to
					// insert, returning "", are left out.
					JSONArray jsonarray = new JSONArray();
					if (prefilledIDs != null) {
						for (String id : prefilledIDs) {
							jsonarray.put(id);
						}
					}
					data = jsonarray.toString();

				} catch (Exception e) {
					if (AppConf.DEBUG) {
						Log.e("SUBFORM", "FormSubForm/setValue :"
								+ e.toString());
					}
				}
			} else {
				try {
					// Parsing and re-serialising normalises the array text; if it is not a JSON
					// array, data keeps the unwrapped text and the parse in updateUI fails as
					// well.
					JSONArray jsonarray = new JSONArray(data);
					data = jsonarray.toString();
				} catch (Exception e) {
					if (AppConf.DEBUG) {
						Log.e("SUBFORM", "FormSubForm/setValue :"
								+ e.toString());
					}
				}				
			}

			updateUI();
			JSONObject dataJSon = new JSONObject();
			try {
				dataJSon.put("SUBFORMDATA", new JSONArray(data))
				.toString();
				dataJSon.put("formType", getFormType());
				data = dataJSon.toString();
			} catch (JSONException e) {
				if (AppConf.DEBUG) {
					e.printStackTrace();
				}
			}
		} else {
			data = "[]";
		}
	}

	/**
	 * Unwraps a stored value: {"SUBFORMDATA":["i.5"],"formType":"3"} gives ["i.5"]. Input without
	 * that key, or that fails to parse, is returned unchanged.
	 */
	public String refineValue(String value)
	{
		String _value = value;
		try{
			if(value.contains("SUBFORMDATA")){
				JSONObject object = new JSONObject(value);
				JSONArray jarray = object.getJSONArray("SUBFORMDATA");
				_value = jarray.toString();
			}
			if(value.startsWith("[object.")){

			}

		}catch(Exception e){
			if(AppConf.DEBUG){
				Log.e("FormSubForm", "refineValues: "+ e.toString());
			}
		}
		return _value;
	}





	/**
	 * Rebuilds one row per array entry: a detail icon, a title that opens that sub-form, and a
	 * delete button. Each entry must look like "i.12", because the part after the first dot is the
	 * id passed to getSubForm.
	 */
	@SuppressLint("NewApi") public void updateUI() {
		try {
			String id  = getFormType();
			String title = "title";
			String displaytiltle = "";

			JSONArray array;
			edittextList = new ArrayList<>();
			array = new JSONArray(this.data);				
			length = array.length(); // this one is for checking limit code in tap function of FormSubForm Class
			// sublayout is detached and re-added after the loop; the finally block re-attaches it
			// if a row throws partway.
			sublayout.removeAllViews();
			superlayout.removeView(sublayout);     
			allsubformID =  new ArrayList<String>();


			for (int i = 0; i < array.length(); i++) {
				pos = i;

				LinearLayout entrylayout = new LinearLayout(mContext);
				entrylayout.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				entrylayout.setOrientation(LinearLayout.HORIZONTAL);

				ImageView sub_form_detail = new ImageView(mContext);
				sub_form_detail.setLayoutParams(new LayoutParams(25, 25));
				sub_form_detail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sub_form_detail));

				final TextView text = new TextView(mContext);
				text.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));

				String n = "";
				if(!"".equals(id))
				{
					// The title template is read from the TitleFormat key of the form schema's
					// details, and its [form.x] tokens are filled from each sub-form's stored
					// JSON.
					formschemsdb = handler.getFormSchema(Integer.parseInt(getFormType()));				
					String details = formschemsdb.getDetails();
					JSONObject jdetails = new JSONObject(details);
					title = jdetails.getString("TitleFormat");						

					String str = (String) array.get(i);
					String splits[] = str.split("\\.");
					String form = handler.getSubForm(splits[1]);							
					allsubformID.add(str);
					JSONObject jformData =  new JSONObject(form);						
					displaytiltle = replaceTokens(title,jformData);
				}
				if (formschemsdb != null) {
					n = formschemsdb.getName();
				}
				if (title.equals("")) {
					text.setText(n);
				} else {
					text.setText(displaytiltle);
				}         

				text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is looked up at click time from the row order, so it
						// matches allsubformID, which was built in the same order.
						int position=edittextList.indexOf(text);
						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("control_name", getControlName());
						broadcastIntent.putExtra("type", "detailformeditprefill");
						broadcastIntent.putExtra("formid", getFormType());
						broadcastIntent.putExtra("position", position);
						broadcastIntent.putExtra("subformid", allsubformID.get(position));
						broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
						mContext.sendBroadcast(broadcastIntent);
					}
				});



				text.setPadding(10, 0, 2, 5);

				WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = window.getDefaultDisplay();
				int deviceWidth = display.getWidth();
				// Caps the title at half the screen width, rounded up: 1080 gives 540 and 1081
				// gives 1081 - 540 = 541.
				text.setMaxWidth(deviceWidth-(deviceWidth/2));

				ImageView textDelete = new ImageView(mContext);
				textDelete.setLayoutParams(new LayoutParams(55, 55));
				textDelete.setPadding(10, 0, 0, 20);
				textDelete.setImageResource(R.drawable.delete);

				textDelete.setOnClickListener(new OnClickListener() {
					// Initialised when the listener is created inside the loop, so it holds that
					// row's index i rather than the last value of pos.
					int position = pos;

					@Override
					public void onClick(View v) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.putExtra("control_name", getControlName());
						broadcastIntent.putExtra("type", "detailformdelete");
						broadcastIntent.putExtra("position", position);
						broadcastIntent.putExtra("subformid", allsubformID.get(position));
						broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
						mContext.sendBroadcast(broadcastIntent);
					}
				});     

				entrylayout.addView(sub_form_detail);
				entrylayout.addView(text);
				edittextList.add(text);
				entrylayout.addView(textDelete);
				sublayout.addView(entrylayout);


			}              
			superlayout.addView(sublayout);


		} catch (JSONException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("SUBFORM", "upadateUI :"+e.toString());
			}
		} finally {
			// A failed row still leaves the rows built so far on screen.
			if (sublayout.getParent() == null)
				superlayout.addView(sublayout);
		}

	}



	/**
	 * Copies the ids into a String[] for the "allsubformids" extra of a "detailformupdate"
	 * broadcast.
	 */
	public void broadcastUpdateToForm(List<String> subformids)
	{
		try 
		{
			int length = subformids.size();
			String[] array = new String[length];		
			for (int i=0; i<length; i++) 
			{
				array[i]= subformids.get(i);	 
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("control_name", getControlName());
			broadcastIntent.putExtra("type", "detailformupdate");
			broadcastIntent.putExtra("allsubformids", array);
			broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
			mContext.sendBroadcast(broadcastIntent);
		} 
		catch (Exception e) 
		{	
			if(AppConf.DEBUG)
				Log.e("FormSubFrom", "broadcastUpdateToForm :"+ e.toString());
		}
	}


	/**
	 * Only a limit made entirely of digits is enforced, and "0" means no limit; empty, "null" or
	 * other text always allows adding. With limit "3", two entries allow adding; at three, a toast
	 * is shown and false is returned.
	 */
	public final boolean checkLimit(){
		boolean status = true;
		if(!(limit.equals(""))&& (!limit.equalsIgnoreCase("null")) && limit.matches("\\d+")){
			intlimit = Integer.parseInt(limit);
			if((intlimit == 0) || ((intlimit > 0) && (intlimit > length))){
				status = true;
			}else{
				status = false;
				Toast.makeText(mContext,"You can select maximum "+intlimit+ " Subform.",Toast.LENGTH_SHORT).show();
			}
		}
		return status;
	}

	@Override
	public void setLimit(String limit) {
		this.limit = limit;
	}

	@Override
	public String getLimit() {
		return super.getLimit();
	}



	private HashMap<String, String> getControlvalueMap(JSONArray array){
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = obj.getString(key);
					map.put(key, value);
				}
			} catch (JSONException e) {
				if (AppConf.DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Only required controls are checked; an optional control is always valid.
	 */
	@Override
	public boolean isValid() {	
		boolean status = true;
		if(isRequired()) {
			// "", "[]" and a wrapped empty list count as unfilled. The error is cleared again when
			// the add button is tapped.
			if(data.equalsIgnoreCase("") || data.equals("[]") || refineValue(data).equals("[]")){
				Toast.makeText(mContext.getApplicationContext(),getDisplayText()+" is not filled.",Toast.LENGTH_SHORT).show();
				labeltext.setError("No file attached");
				status = false;
			}
		}
		return status;
	}

	@Override
	public String getValue() {
		return data;
	}


	/**
	 * Replaces each [form.key] token, with the key lower-cased, by that field's value. A field
	 * holding JSONDATA contributes its "Value", or for an array every "Value", each preceded by "
	 * \n". Fields that fail to parse insert "". Then one substring(text,a,b) call is evaluated,
	 * where b is an end index: substring(ABCDEF,1,3) becomes "BC". Any other failure is rethrown
	 * as DataConversionException, and null or empty templates return "".
	 */
	private String replaceTokens(String data, JSONObject jformData) throws DataConversionException  {
		String resultString=null;

		if(data != null &&  !data.isEmpty())
		{
			//replace all token data
			try

			{
				Iterator itr = jformData.keys(); 
				String value = "";
				while(itr.hasNext()){
					String key = itr.next().toString();
					try {
						value = jformData.getString(key);
						if(value.contains("JSONDATA")){
							JSONObject object = new JSONObject(value); 
							String o = object.get("JSONDATA").toString();				
							Object jobj = new JSONTokener(o.toString()).nextValue();
							if(jobj instanceof JSONObject){
								JSONObject obj = (JSONObject) jobj;
								value = obj.getString("Value");
							}else if(jobj instanceof JSONArray){
								JSONArray arrobj = (JSONArray) jobj;
								String resultString1 = "";
								for (int k = 0; k < arrobj.length(); k++) {
									JSONObject j = arrobj.getJSONObject(k);
									resultString1 = resultString1+ " \n" + j.getString("Value")  ; 
								}
								value = resultString1; 
							}
						}

					} catch (JSONException e) {
						value ="";
					}
					data = data.replace("[form."+key.toLowerCase()+"]", value);

				}
				//substring functionality only supports 1 substring function
				String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";

				Pattern p = Pattern.compile(patternSubstring);

				//Compare the regular expression to the string provided
				Matcher m = p.matcher(data);

				//if it finds a match				
				if(m.find())
				{
					String input = m.group(1);
					int index = Integer.parseInt(m.group(2));
					int length = Integer.parseInt(m.group(3));
					data = data.replace(data.substring(m.start(), m.end()), input.substring(index, length));
				}
				resultString = data;
			}
			catch(Exception ex)
			{
				throw new DataConversionException("Exception occured during conversion of "+data);						
			}
		}
		else
		{
			resultString = "";
		}
		return resultString;
	}

	@Override
	public void setDefaultValue(String _defaultValue) {
		defaultValue = _defaultValue;		
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDescription(String description) {
		// The literal text "null" is treated like an empty description and is not displayed.
		this.description = description;
		if (!this.description.equals("") && !this.description.equals("null")) {
			txtDescription.setText(description);
		}
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public void removeFocus() {	
	}

	/**
	 * One object instance to prefill from; formTypeID takes this control's form type when the
	 * instance is created.
	 */
	class ObjectInfo {
		String typeID = "";
		String keyID = "";
		String formTypeID = getFormType();
	}

	/**
	 * Expects {"CHILDOBJECT": "[{typeID, keyID}, ...]"}; the value is read as a string and
	 * re-parsed as an array. Missing keys become "", and a parse failure returns the entries
	 * collected so far, possibly none.
	 */
	private List<ObjectInfo> getObjectInfo(String _value) {
		String strArray;
		List<ObjectInfo> list = new ArrayList<ObjectInfo>();
		try {
			JSONObject j2 = new JSONObject(_value);
			strArray = j2.getString("CHILDOBJECT");
			if (!strArray.equals("")) {
				JSONArray array = new JSONArray(strArray);
				JSONObject json;
				for (int i = 0; i < array.length(); i++) {
					json = array.getJSONObject(i);
					ObjectInfo objinfo = new ObjectInfo();
					objinfo.typeID = json.has("typeID") ? json
							.getString("typeID") : "";
					objinfo.keyID = json.has("keyID") ? json.getString("keyID") : "";
					list.add(objinfo);
				}
				return list;

			}
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e("SUBFORM", "getObjectInfo :" + e.toString());
			}
		}

		return list;
	}

	/**
	 * Loads the object instance by type and key and this control's form schema data, maps schema
	 * defaults to the object's fields, and stores the result as a new sub-form. Returns "i." plus
	 * the new id and appends it to prefilledIDs, which must be non-null; on any failure it returns
	 * "" and appends nothing.
	 */
	private String insertObjectInfoDB(ObjectInfo object)
	{
		String result = "";

		Map<String, String> formMap = new HashMap<String, String>();
		Map<String, String> objectmap =  new HashMap<String, String>();

		try
		{
			DatabaseHandler dbhandler = new DatabaseHandler(mContext);
			ObjectDetailDb oddb = dbhandler.getObjectInstanceBy_KEY(object.typeID, object.keyID);
			FormSchemaDb fs = dbhandler.getFormSchema(Integer.parseInt(getFormType()));
			JSONObject formjson = new JSONObject(fs.getData());

			formMap  = getFormControlValueMap(formjson);
			objectmap = getObjectInstanceValueMap(oddb);			

			String form = makeForm(formMap, objectmap);
			String id = dbhandler.addSubForm(form);

			prefilledIDs.add("i."+id);
			result = "i."+id;			
		}

		catch (Exception e)
		{
			if(AppConf.DEBUG)
			{
				Log.e("SUBFORM", "insertObjectInfoDB :"+e.toString());
			}
		}
		return result;

	}

	/**
	 * Maps each control name of the object instance to its field value; any exception returns the
	 * pairs read so far.
	 */
	public Map<String, String> getObjectInstanceValueMap(ObjectDetailDb oddb)
	{
		Map<String, String> objectMap = new HashMap<String, String>();

		try
		{
			List<String> objcontrols = oddb.getAllControlNames();

			if(objcontrols != null)
			{
				for (String obj : objcontrols)
				{
					String valueobj = oddb.getField(obj);
					objectMap.put(obj, valueobj);					
				}
				return objectMap;
			}
			else
			{
				return objectMap;
			}				
		}
		catch(Exception ex)
		{
		}
		return objectMap;

	}

	/**
	 * Maps each schema control's name to its default value; a default containing "[object." is cut
	 * to the field name, so "[object.city]" gives "city". Entries without a control name, or named
	 * "null", are skipped, and a failure returns what was mapped so far.
	 */
	public Map<String,String> getFormControlValueMap(JSONObject formjson)
	{
		Map<String,String> formMap = new HashMap<String,String>();
		try
		{
			JSONArray controlarray = formjson.names();

			for(int i=0; i<controlarray.length(); i++)
			{
				JSONObject tempjson = formjson.getJSONObject(controlarray.getString(i));
				String contrlname = "";
				String defaultval = "";

				if(tempjson.has("controlname"))
					contrlname = tempjson.getString("controlname");

				if(tempjson.has("defaultvalue"))
					defaultval = tempjson.getString("defaultvalue");

				if(!(contrlname.equals("")) && !(contrlname.equals("null")))
				{
					if(defaultval.contains("[object."))
					{
						//[object.name]
						defaultval = getStringSplit(defaultval)[1];
						formMap.put(contrlname, defaultval);						
					}
					else
					{
						formMap.put(contrlname, defaultval);
					}					
				}

			}		
		}
		catch(Exception ex)
		{
			if(AppConf.DEBUG)
			{
				Log.e("SUBFORM", "getFormControlValueMap :"+ex.toString());
			}
		}
		return formMap;
	}

	/**
	 * Joins the two maps by matching each control's mapped field name with an object key, ignoring
	 * case: {"Town":"city"} and {"CITY":"Paris"} give {"Town":"Paris"}. Controls with no matching
	 * key are left out of the JSON.
	 */
	public String makeForm(Map<String,String> formmap, Map<String,String> objectmap)
	{
		String result = "";
		Map<String,String> finalMap = new HashMap<String,String>();
		try
		{
			Set<String> formkeys = formmap.keySet();
			Set<String> objectkeys = objectmap.keySet();

			for(String formkey: formkeys)
			{
				for(String objectkey: objectkeys)
				{
					//[object.NAME]
					if((formmap.get(formkey)).equalsIgnoreCase(objectkey))
					{						
						finalMap.put(formkey, objectmap.get(objectkey));
					}
				}
			}

			if(finalMap != null)
			{
				Set<String> finalkeys = finalMap.keySet();
				JSONObject json = new JSONObject();

				for(String finalkey: finalkeys)
				{
					json.put(finalkey, finalMap.get(finalkey));
				}

				result = json.toString();
			}

		}
		catch(Exception ex)
		{
			if(AppConf.DEBUG)
			{
				Log.e("SUBFORM", "makeForm :"+ex.toString());
			}
		}
		return result;

	}

	/**
	 * Sends the whole id list in a "detailformprefill" broadcast under the extra "prefillID".
	 */
	public void addPrefillSubFormToMainForm(List<String> idList)
	{
		try 
		{
			String [] idarray = new String[idList.size()];
			for(int i=0; i<idList.size(); i++)
			{
				idarray[i] = idList.get(i);
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("control_name", getControlName());
			broadcastIntent.putExtra("type", "detailformprefill");
			broadcastIntent.putExtra("prefillID", idarray);
			broadcastIntent.setAction(OPEN_UPLOAD_ACTIVITY);
			mContext.sendBroadcast(broadcastIntent);
		} 
		catch (Exception e) 
		{
			if(AppConf.DEBUG){
				Log.e("SUBFORM", "addPrefillSubFormToMainForm :"+ e.toString());
			}
			
		}
	}

	public void deletePrefillSubFormDB(String id)
	{
		try 
		{
			DatabaseHandler handler = new DatabaseHandler(mContext);
			// Stored ids carry an "i." prefix that the database id does not, so it is removed
			// first: "i.12" becomes "12".
			handler.deleteSubForm(id.replace("i.", ""));
		} 
		catch (Exception e) 
		{
			if(AppConf.DEBUG){
				Log.e("SUBFORM", "deletePrefillSubFormDB :"+ e.toString());
			}
			
		}
	}

	/**
	 * Drops the brackets and splits on dots: "[object.name]" gives ["object", "name"].
	 */
	public String[] getStringSplit(String val) {
		String[] str;
		str = val.replace("[", "").replace("]", "").split("\\.");
		return str;
	}


}
