/*
 * Shows one stored object instance, looked up in the local database by the id passed under the
 * "objectInstanceId" data key. onCreateView fills the object_detail_info layout with the view
 * FormDataRepeater builds from the instance, adds a column of action buttons from getActions, and
 * lets getMap set the title and map snapshot. Action buttons and the edit menu item both hand the
 * type id, instance id and a form id to the host activity's changeFragment to open FORM_DETAIL.
 * The host activity must implement ExternalFragmentHandler and IFragmentController, as both casts
 * are unchecked. objectTypeDb is first loaded in onCreateOptionsMenu, and onObjectEditSelected
 * relies on that.
 */
package com.alvario.mobiliteam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectTypeDB;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.controls.FormDataRepeater;
import com.alvario.mobiliteam.fm.IFragmentController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @FileName: ObjectDetailFragment.java
 * @Description:extend MTFragment class, display the details of an object.
 * Display all the fields, contact addresses and contact details, ordered by the MetadataFields sequence.
 */
public class ObjectDetailFragment extends MTFragment {

	// UI : Structures and Behavior
	
	// bundle extras
	private String objectInstanceId = "objectInstanceId";
	
	// Keys
	private String DisplayName = "DisplayName";
	private String Name = "Name";
	private String Value = "Value";
	
	// Objects
	private ObjectDetailDb objectDetailDb;
	private ObjectTypeDB objectTypeDb;
	/**
	 * Sequence numbers in MetadataFields array order, appended by getNameAndSequenceMap;
	 * populateObjectInstanceData reads them by position, not sorted.
	 */
	private List<Integer> list_sequence = new ArrayList<Integer>();

	// Other
	private ImageView mapsnapshot;
	private Button btn_edit;
	/**
	 * True only when the "showWithMap" data string parses as true, ignoring case; any other text
	 * or null gives false.
	 */
	private boolean openWithMap;
	/**
	 * Kept between results: a RESULT_OK intent without the "showList" extra leaves the previous
	 * value.
	 */
	private boolean showList;
	private View parentView;
	
	private static final String TAG = "ObjectDetailFragment";

	/**
	 * <Method Name> onCreateView()
	 * <Method Type> UI
	 * <Description> Inflates the layout and fills it with the object instance read from the database,
	 * its action buttons and the map snapshot.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.object_detail, null);		
		// Without this, onCreateOptionsMenu is never called and the edit item never appears.
		setHasOptionsMenu(true);
		((ExternalFragmentHandler)getActivity()).getActiveFragments();
		DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
		// The field objectInstanceId holds the data key, not the id itself; getData returns the id
		// stored under that key.
		objectDetailDb = databaseHandler.getObjectInstance((String)getData(objectInstanceId));
		// An unknown id leaves the layout empty; onCreateOptionsMenu then tries the lookup again
		// and hides the edit item.
		if(objectDetailDb != null){
			FormDataRepeater rpcontrol = new FormDataRepeater(getActivity());

			View repeaterview = rpcontrol.setObjectInstance(objectDetailDb);

			LinearLayout objectlayout = (LinearLayout)parentView.findViewById(R.id.object_detail_info);
			objectlayout.addView(repeaterview);
			// Actions go below the repeater view, so every button follows all the fields.
			objectlayout.addView(getActions(objectDetailDb));

			// Also sets the screen title, so a missing instance leaves the title unchanged.
			getMap(objectDetailDb);
		}
		return parentView;
	}

	
	/**
	 * <Method Name> populateObjectInstanceData()
	 * <Method Type> UI, DataModel
	 * <Description> Method reads the object instance from the database and generates the dynamic views from it.
	 * 
	 */
	private void populateObjectInstanceData()
	{
		DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
		try{
		// A null instance makes getTypeID throw; the catch at the end swallows it and nothing is
		// added to the layout.
		objectDetailDb = databaseHandler.getObjectInstance((String)getData(objectInstanceId));
		objectTypeDb = databaseHandler.getObjectType(objectDetailDb.getTypeID());
		String detail = objectTypeDb.getDetail();
		// Maps each Sequence to its metadata Name; it also fills list_sequence, which the final
		// loop needs.
		HashMap<Integer, String> nameSequenceMap = getNameAndSequenceMap(detail);
		HashMap<String, View> nameViewMap = new HashMap<String, View>();
		
		LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.object_detail_info);

			mapsnapshot = (ImageView)parentView.findViewById(R.id.img_mapsnapshot);
			getActivity().setTitle(objectDetailDb.getTitle());

			String isMapEnabled = (String)getData("showWithMap");
			openWithMap = Boolean.parseBoolean(isMapEnabled);
			if(openWithMap)
			{
				mapsnapshot.setVisibility(View.VISIBLE);
				mapsnapshot.setOnClickListener(new OnMapClickListener());
			}
			else
				mapsnapshot.setVisibility(View.GONE);
			
			// Each list is stored on the instance as JSON array text; text that is not a JSON
			// array throws and abandons the whole method before any row is added.
			JSONArray objDetailFields = new JSONArray(objectDetailDb.get("Fields"));
			JSONArray objDetailActions = new JSONArray(objectDetailDb.get("Actions"));
			JSONArray objDetailContactDetails = new JSONArray(objectDetailDb.get("ContactDetails"));
			JSONArray objDetailContactAddresses = new JSONArray(objectDetailDb.get("Addresses"));
			LayoutInflater inflater = getActivity().getLayoutInflater();
			objectTypeDb = databaseHandler.getObjectType(objectDetailDb.getTypeID());

				String controlName;
				// Field rows are keyed by Name; rows for fields the object type marks hidden are
				// never built, so the final loop skips them.
				for (int i = 0; i < objDetailFields.length(); i++){
					JSONObject ObjInstanceJson = (JSONObject)objDetailFields.get(i);
					HashMap<String, String> map = getKeyValueMap(ObjInstanceJson);
					controlName = map.get(Name);
					objectDetailDb.getField(controlName);
					if(!isFieldHidden(objectTypeDb, controlName))//isFieldHidden
					{
						String detailName = map.get(DisplayName);
						String detailValue = map.get(Value);
						View view = inflater.inflate(R.layout.objectdetail_fragment_field, null);
						TextView txt_tilte = (TextView)view.findViewById(R.id.txt_title);
						TextView txt_value = (TextView)view.findViewById(R.id.txt_value);

						txt_tilte.setText(detailName);
						txt_value.setText(detailValue);
						nameViewMap.put(controlName, view);
					}
				}//for loop


				// Address rows are keyed by AddressCategory, so a row shows only if some metadata
				// field has that category as its Name, and a second address of the same category
				// replaces the first.
				for (int i = 0, sizeDetailContactAddresses = objDetailContactAddresses.length(); i < sizeDetailContactAddresses; i++){
					if(sizeDetailContactAddresses > 0) {
						JSONObject jsonDetailContactAddresses = (JSONObject) objDetailContactAddresses.get(i);
						HashMap<String, String> map = getKeyValueMap(jsonDetailContactAddresses);
						controlName = map.get("AddressCategory");
						ContactDetails contactDetail = new ContactDetails(jsonDetailContactAddresses);
						// Parts are joined with single spaces even when empty, e.g. Street1 "1
						// Main", Street2 "", City "Lyon" begins "1 Main  Lyon".
						String detailValue = contactDetail.getStreet1() + " " + contactDetail.getStreet2() + " " + contactDetail.getCity() + " "
								+ contactDetail.getState() + " " + contactDetail.getCountry() + " " + contactDetail.getPostalCode();
						String detailName = "Address";
						View view = inflater.inflate(R.layout.objectdetail_fragment_field, null);
						TextView txt_tilte = (TextView)view.findViewById(R.id.txt_title);
						TextView txt_value = (TextView)view.findViewById(R.id.txt_value);

						txt_tilte.setText(detailName);
						txt_value.setText(detailValue);
						nameViewMap.put(controlName, view);
					}

				}//for loop
				// Contact rows are keyed by ContactDetailCategory and titled with
				// ContactDetailType, so two details of one category keep only the last.
				for (int i = 0, sizeDetailContactDetails = objDetailContactDetails.length(); i < sizeDetailContactDetails; i++){
						String detailName;
						if(sizeDetailContactDetails > 0) {
							JSONObject jsonContactDetails = (JSONObject) objDetailContactDetails.get(i);
							HashMap<String, String> map = getKeyValueMap(jsonContactDetails);
							controlName = map.get("ContactDetailCategory");
							detailName = map.get("ContactDetailType");
							String detailValue = map.get(Value);
							View view = inflater.inflate(R.layout.objectdetail_fragment_field, null);
							TextView txt_tilte = (TextView) view.findViewById(R.id.txt_title);
							TextView txt_value = (TextView) view.findViewById(R.id.txt_value);

							txt_tilte.setText(detailName);
							txt_value.setText(detailValue);
							nameViewMap.put(controlName, view);
						}
				}//for loop
				
				// Each action button gets its own padded wrapper, keyed by the action's Name so it
				// is placed by metadata sequence like the fields.
				for (int i = 0; i < objDetailActions.length(); i++){
					JSONObject jobj = objDetailActions.getJSONObject(i);
					HashMap<String, String> map = getKeyValueMap(jobj);
					controlName = map.get(Name);
					final String formid = map.get("Form");
					String label = map.get(DisplayName);
					Button actionButton = new Button(getActivity());	
					actionButton.setText(label);
					actionButton.setBackgroundColor(getResources().getColor(R.color.profile_nextbutton_bgcolor));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(10, 0, 10, 0);
					actionButton.setLayoutParams(params);
					actionButton.setPadding(5,  5,  5,  5);
					actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String ObjectTypeID = objectDetailDb.getTypeID();
							String objectID = objectDetailDb.getID();							
							String formId = formid;
							
							HashMap<String,Object> dataMap = new HashMap<String,Object>();
							dataMap.put("objectTypeId", ObjectTypeID);
							dataMap.put("objectdetailId", objectID);
							dataMap.put("formId", formId);
							IFragmentController fc = (IFragmentController)getActivity();
							fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);							
						}
					});
					LinearLayout sublayout = new LinearLayout(getActivity());
					sublayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
					sublayout.setPadding(0, 10, 0, 10);
						sublayout.addView(actionButton);
						nameViewMap.put(controlName, sublayout);
				}//for loop

				// Order comes from list_sequence by position, e.g. metadata [{b, 2}, {a, 1}] gives
				// list [2, 1] and adds b before a; keys with no built view are skipped.
				for (int i = 0; i < nameSequenceMap.size(); i++){
					controlName = nameSequenceMap.get(list_sequence.get(i));
					View view = nameViewMap.get(controlName);
					if(view!=null){
						linearLayout.addView(view);
					}
				}
			}catch(Exception e){
			if(AppConf.DEBUG)
				Log.e("ObjectDetailFragment onCreateView", e.toString());
		}
	}
	
	/**
	 * <Method Name> getKeyValueMap
	 * <Method Type> Datastructure
	 * <Description> gets the key value map from the jsonobject provided.
	 * 
	 * @param  objInstanceJson  the json object to read
	 * 
	 */
	private HashMap<String, String> getKeyValueMap(JSONObject objInstanceJson){
		// Every value is read with getString, so numbers and booleans come back as text.
		HashMap<String, String> map = new HashMap<>();
		try{
			// names() gives null for an object with no keys, which throws here; the catch then
			// returns the empty map.
			JSONArray arrayKey = objInstanceJson.names();
			for(int i =0; i < arrayKey.length(); i++){
				String key = arrayKey.getString(i);
				String value = objInstanceJson.getString(key);
				if(value ==  null || value == "null")
					value = "";
				map.put(key, value);
			}
		}
		catch(Exception ex){
			if(AppConf.DEBUG)
				Log.e("ObjectDetailFragment getKeyValueMap ", ex.toString());
		}
		return map;
	}
	

	/**
	 * <Method Name> getNameAndSequenceMap
	 * <Method Type> DataStructure
	 * <Description> from the objectType db, respective Name and sequences are fetched and mapped
	 * 
	 * @param detail - objecttype json string
	 * 
	 */
	private HashMap<Integer, String> getNameAndSequenceMap(String detail)
	{
		// Two fields with the same Sequence keep the later Name in the map, while list_sequence
		// still gets both numbers.
		HashMap<Integer, String> map = new HashMap<>();
		try {
			JSONObject objectTypeDetails = new JSONObject(detail);
			JSONArray metaFields = objectTypeDetails.getJSONArray("MetadataFields");
			int length = metaFields.length();
			
			for(int i=0; i<length; i++)
			{
				JSONObject field = metaFields.getJSONObject(i);
				String name = field.getString("Name");
				// getInt also accepts numeric strings; a missing or non-numeric Sequence ends the
				// loop, keeping the entries read so far.
				int sequence = field.getInt("Sequence");
				list_sequence.add(sequence);
				map.put(sequence, name);
			}
		}
		catch (JSONException e)
		{
				if(AppConf.DEBUG) {
					e.printStackTrace();
				}
		}
		return map;
		
	}
	
	/**
	 * <Method Name> isFieldHidden()
	 * <Method Type> Datastructure
	 * <Description> this method fetches the hidden status from the ObjectType and returns.
	 * 
	 * @param  objectTypeDB  the objecttype db object
	 * 
	 */
	private boolean isFieldHidden(ObjectTypeDB objectTypeDB, String fieldName){
		// Parses the whole type detail again on every call, and it is called once per field.
		boolean ishidden = false;
		
		try {
			JSONObject objectTypeJSON = new JSONObject(objectTypeDB.getDetail());
			JSONArray metaFields = objectTypeJSON.getJSONArray("MetadataFields");
			for(int i=0;i<metaFields.length();i++){
				JSONObject fieldObject = metaFields.getJSONObject(i);
				String name = fieldObject.getString("Name");
				// Keeps scanning after a match, so the last metadata entry with this name decides.
				if(name.equals(fieldName)){
					JSONObject settings = fieldObject.getJSONObject("Settings");
					// A missing Settings or isHidden throws and the field counts as shown, unless
					// an earlier match already set it hidden.
					ishidden = Boolean.parseBoolean(settings.get("isHidden").toString());
				}
			}
		} catch (Exception e) {
			if(AppConf.DEBUG)
			Log.e("ObjectDetailFragment isFieldHidden", e.toString());
		}
		return ishidden;
	}

	
	
	/**
	 * Opens the map screen for this instance when the snapshot is tapped.
	 */
	class OnMapClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			 // The one-item list is passed on, but only the objectDetailDb field's ids reach the
			 // map screen.
			 List<ObjectDetailDb> singleObjectList = new ArrayList<ObjectDetailDb>();
			 singleObjectList.add(objectDetailDb);
			 startMapActivity(singleObjectList);
		}
		
		// opens the map screen for the current object and closes this one
		private void startMapActivity(List<ObjectDetailDb> objectList)
		{
			try{
				// The ids travel in a nested Bundle stored under the "bundle_objectList" extra.
				Bundle b = new Bundle();
				b.putString("objectTypeId", objectDetailDb.getTypeID());
				b.putString("objectInstanceId", objectDetailDb.getID());
				
				Intent intent = new Intent(getActivity(), ObjectTypeMapFragment.class);
				intent.putExtra("bundle_objectList", b);
				startActivityForResult(intent, 0);
				// The host activity is closed right after the map screen starts.
				getActivity().finish();
			}
			catch(Exception e){
				if(AppConf.DEBUG)
					Log.e("ObjectDetailFragment startMapActivity ", e.toString());
			}
		}
	}
	
	@Override
	public String getName() {
		// Title reported for this fragment.
		return "Object Detail";
	}
	@Override
	public FragmentType getKey() {
		// Key the fragment controller uses to tell this screen apart.
		return FragmentType.OBJECT_DETAIL;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(resultCode == Activity.RESULT_OK) {
				// data must be non-null for a RESULT_OK result, or hasExtra throws.
				if(data.hasExtra("showList"))
					showList = data.getBooleanExtra("showList", false);
				// When the returned screen asks for the list, the host activity is closed too.
				if(showList)
					getActivity().finish();

		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.objectdetailmenu, menu);
		final MenuItem editItem = menu.findItem(R.id.editMenu);
		DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
		// Loads the instance if onCreateView found none; objectTypeDb is set only here on the
		// onCreateView path.
		if (objectDetailDb == null)
			objectDetailDb = databaseHandler.getObjectInstance((String) getData(objectInstanceId));
		if(objectTypeDb == null && objectDetailDb != null)
			objectTypeDb = databaseHandler.getObjectType(objectDetailDb.getTypeID());
		// An instance the database does not hold has nothing to edit.
		int formTypeId = objectTypeDb == null ? 0 : objectTypeDb.getFormTypeId();
		// The item shows only when the form type id is positive and both type and instance allow
		// editing; for id 3 with editing refused, visibility stays as the menu resource sets it.
		if(formTypeId > 0) {
			if(objectTypeDb.isCanEdit() && objectDetailDb.isCanEdit())
				editItem.setVisible(true);
		}
		else
		{
			editItem.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.editMenu:
				// Depends on objectTypeDb loaded in onCreateOptionsMenu, which runs before any
				// item can be chosen.
				onObjectEditSelected();
				break;
			default:
				break;
		}
		// The default result is returned even when the edit item was handled.
		return super.onOptionsItemSelected(item);
	}
	private void onObjectEditSelected(){
		String objectTypeID = objectDetailDb.getTypeID();
		String objectID = objectDetailDb.getID();
		
		HashMap<String,Object> dataMap = new HashMap<String,Object>();
		dataMap.put("objectTypeId", objectTypeID);
		dataMap.put("objectdetailId", objectID);
		// The form type id goes as text, e.g. 3 becomes "3", matching the string form ids the
		// action buttons pass.
		dataMap.put("formId", objectTypeDb.getFormTypeId() + "");
		// Unlike an action button, an edit also passes the instance object itself and the
		// objectEdit flag.
		dataMap.put("objectEdit", true);
		dataMap.put("objectdetaildb", objectDetailDb);
			
		IFragmentController fc = (IFragmentController)getActivity();
		fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);
	}
    /**
     * Builds one full-width button per entry in the instance's Actions array; a failure partway
     * keeps the buttons already added.
     */
    public View getActions(ObjectDetailDb objectDetailDb)
    {
    	LinearLayout sublayout = new LinearLayout(getActivity());
    	// One action under another, as each button fills the width.
    	sublayout.setOrientation(LinearLayout.VERTICAL);
		sublayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

		String controlName = null;
		try{
			JSONArray objDetailActions = new JSONArray(objectDetailDb.get("Actions"));
		for (int i = 0; i < objDetailActions.length(); i++)
		{
			JSONObject jobj = objDetailActions.getJSONObject(i);
			HashMap<String, String> map = getKeyValueMap(jobj);
			controlName = map.get(Name);
			final String formid = map.get("Form");
			String label = map.get(DisplayName);
			Button actionButton = new Button(getActivity());
			actionButton.setText(label);
			actionButton.setBackgroundColor(getResources().getColor(R.color.profile_nextbutton_bgcolor));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 0, 10, 0);
			actionButton.setLayoutParams(params);
			actionButton.setPadding(5,  5,  5,  5);
			// Each listener keeps its own formid, and uses the method's objectDetailDb parameter
			// rather than the field.
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String ObjectTypeID = objectDetailDb.getTypeID();
					String objectID = objectDetailDb.getID();
					String formId = formid;

					HashMap<String,Object> dataMap = new HashMap<String,Object>();
					dataMap.put("objectTypeId", ObjectTypeID);
					dataMap.put("objectdetailId", objectID);
					dataMap.put("formId", formId);
					IFragmentController fc = (IFragmentController)getActivity();
					fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);
				}
			});
			// Set on every pass, though one call would give the same padding.
			sublayout.setPadding(0, 10, 0, 10);
			sublayout.addView(actionButton);
		}
		}catch (Exception e)
		{
			if(AppConf.DEBUG)
				Log.e(TAG, "getActions: " + e.toString());
		}
		return sublayout;
    }

	/**
	 * Needs parentView, so it may only run after onCreateView has inflated the layout.
	 */
	public void getMap(ObjectDetailDb objectDetailDb)
	{
		LinearLayout layout = (LinearLayout)parentView.findViewById(R.id.object_detail_info);
		mapsnapshot = (ImageView)parentView.findViewById(R.id.img_mapsnapshot);
		getActivity().setTitle(objectDetailDb.getTitle());

		// The snapshot is shown and clickable only when the caller passed "showWithMap" as true.
		String isMapEnabled = (String)getData("showWithMap");
		openWithMap = Boolean.parseBoolean(isMapEnabled);
		if(openWithMap)
		{
			mapsnapshot.setVisibility(View.VISIBLE);
			mapsnapshot.setOnClickListener(new OnMapClickListener());
		}
		else
			mapsnapshot.setVisibility(View.GONE);
	}

	/**
	 * Holds one address read from an Addresses entry, for the joined address row.
	 */
	class ContactDetails{
		private String street1;
		private String street2;
		private String city;
		private String state;
		private String country;
		private String postalCode;

		public ContactDetails(JSONObject contactDetail) {
			// getString throws on a missing key, so reading stops there; e.g. no State also leaves
			// PostalCode and Country unset.
			try {
				this.street1 = contactDetail.getString("Street1");
				this.street2 = contactDetail.getString("Street2");
				this.city = contactDetail.getString("City");
				this.state = contactDetail.getString("State");
				this.postalCode = contactDetail.getString("PostalCode");
				this.country = contactDetail.getString("Country");
			}
			catch(JSONException e)
			{
				if(AppConf.DEBUG)
					e.printStackTrace();
			}
		}
		/**
		 * An unset part returns an empty string, so the joined address shows a gap rather than the
		 * word null.
		 */
		public String getStreet1(){
			if(street1 == null || String.valueOf(street1) == "null")
				return "";
			return street1;
		}
		/**
		 * Same null rule as getStreet1.
		 */
		public String getStreet2(){
			if(street2 == null || String.valueOf(street2) == "null")
				return "";
			return street2;
		}
		/**
		 * Same null rule as getStreet1.
		 */
		public String getCity(){
			if(city == null || String.valueOf(city) == "null")
				return "";
			return city;
		}
		/**
		 * Same null rule as getStreet1.
		 */
		public String getState(){
			if(state == null || String.valueOf(state) == "null")
				return "";
			return state;
		}
		/**
		 * Same null rule as getStreet1.
		 */
		public String getPostalCode(){
			if(postalCode == null || String.valueOf(postalCode) == "null")
				return "";
			return postalCode;
		}
		/**
		 * Same null rule as getStreet1.
		 */
		public String getCountry(){
			if(country == null || String.valueOf(country) == "null")
				return "";
			return country;
		}
	}
}
