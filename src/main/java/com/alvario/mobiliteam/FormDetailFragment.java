/*
 * Shows one submitted form as a read-only list of labelled sections, with filenames, thumbnails or
 * an audio play button for uploaded files, and a count plus titles for sub-forms. onCreate creates
 * the context and DatabaseHandler that onCreateView then uses to load the form row, its schema and
 * its hidden controls by the ids passed in through getData. The schema is parsed into labels and
 * priority groups and the data into index-matched key and value lists, and both skip hidden
 * controls, so the hidden list has to be filled first. Sections are then added in ascending
 * priority, and the edit menu item reopens the same form in the editable FORM_DETAIL screen.
 */
package com.alvario.mobiliteam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.JsonText;
import com.cynolin.mobiliteam.lib_communication.utils.ImageFilter;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormCreator;
import com.cynolin.mobiliteam.lib_userinterface.formgenerator.FormWidgetFactory;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.fm.IFragmentController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormDetailFragment extends MTFragment {
	
	protected View parentView;
	protected Context mContext;
	protected DatabaseHandler dHandler;
	/**
	 * Keys and values are index-matched: parseData appends each visible data key to Keys and its
	 * converted value to values in the same order.
	 */
	protected ArrayList<String> Keys=null;
	protected ArrayList<String> values=null;
	
	/**
	 * Distinct schema priorities as integers, sorted ascending in onCreateView to set the order in
	 * which sections appear.
	 */
	protected List<Integer> priorityList;
	/**
	 * Maps each priority, kept as the text read from the schema, to its control names in the order
	 * the schema iterator yields them; hidden controls are included here.
	 */
	protected HashMap<String, List<String>> priorityMap;
	/**
	 * Control name to section label, holding only controls not in hiddencntrls; a section reaches
	 * the screen only when its control has an entry here.
	 */
	protected HashMap<String,String> headerMap;
	/**
	 * Control name to the FileUrl list of a FILEUPLOAD value; the list can be null when none could
	 * be read.
	 */
	protected HashMap<String,List<String>> MediaMap;
	private FormCreator formCreator;
	private String str;
	private String help="";
	/**
	 * Raw hidden control names from the database; hiddencntrls holds the same names as a list for
	 * contains checks.
	 */
	protected JSONArray hiddenComtrols;
	protected ArrayList<String> hiddencntrls;
	private List<FormSchemaDb> formschemadb;
	MenuItem editmenu;
	
	protected	FormDb formDb;
	protected FormSchemaDb formSchemaDb;
	protected Integer formId;
	protected Integer id;
	
	final String OPEN_UPLOAD_ACTIVITY = "OPEN_UPLOAD_ACTIVITY"; 
	private final String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** 
	 * For Sub-Form Creation 
	 */
	protected String subformId = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.form_detail_fragment, null);
		try {
			setHasOptionsMenu(true);
			LinearLayout cont = (LinearLayout)parentView.findViewById(R.id.linear_container_dynamicform_readonly);
			formId = (Integer)getData("formId");
			id = (Integer)getData("id");
			// Both rows must load before anything else; a failure in any later step jumps to the
			// catches below and leaves the view with whatever sections were already added.
			formDb = dHandler.getFormByID(id, formId);
			formSchemaDb = dHandler.getFormSchema(formId);
			hiddenComtrols=dHandler.getHiddenControls(id);
			hiddencntrls=new ArrayList<String>();
				// Filled before parseSchema and parseData, which both consult it to drop hidden
				// controls.
				for(int i=0;i<hiddenComtrols.length();i++){hiddencntrls.add(hiddenComtrols.getString(i));}
			isMenuEditable(formSchemaDb);
			
			String title = formDb.getName();
			getActivity().getActionBar().setTitle(title);
			 LayoutInflater systemService = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 JSONObject jb = new JSONObject(formDb.getData());
			 JSONObject jbshcema =new JSONObject(formSchemaDb.getData());
			 if(AppConf.DEBUG)Log.d("form", "Form data JSON = "+jb.toString()+" Form schema JSON = "+jbshcema.toString());	
			  parseSchema(jbshcema);
			  Keys=new ArrayList<String>();
			  values=new ArrayList<String>();
			  MediaMap=new HashMap<String,List<String>>();  
			  // parseData needs Keys, values and MediaMap created first because it appends to all
			  // three.
			  parseData(jb); 
			  HashMap <String,String> dataMap=new HashMap<String, String>();
			 
			  for(int y=0;y<Keys.size();y++){
				  // Wraps the single pair so the key name and raw value can be tested together for
				  // formType and SUBFORMDATA.
				  JSONObject obj = new JSONObject();
				  try {
					obj.put(Keys.get(y), values.get(y));
				} catch (Exception e) {
					if(AppConf.DEBUG)Log.e("SUBFORM","FormDetailFragment/oncreateView"+e.toString());
				}
				  	String name ="";
					// A data key literally named formType sets subformId and the sub-form label
					// used by later sections; subformId is shared state that getTitleDescription
					// reads.
					if(obj.has("formType")){
						subformId = obj.getString("formType");
						FormSchemaDb db = dHandler.getFormSchema(Integer.parseInt(subformId));
						name =db.getName();
					}
				  	String subform = obj.toString();
					// The test runs on the pair's JSON text, so it matches SUBFORMDATA in the key
					// or anywhere in the value; the value must then itself parse as a JSON object.
					if(subform.contains("SUBFORMDATA")){
						JSONObject json = new JSONObject(values.get(y)); 
						// A formType inside the sub-form value overrides one set earlier by a
						// formType key.
						if(json.has("formType")){
							subformId = json.getString("formType");
							FormSchemaDb db = dHandler.getFormSchema(Integer.parseInt(subformId));
							name =db.getName();
						}
						StringBuilder sb= new StringBuilder();
						JSONArray array = json.getJSONArray("SUBFORMDATA");
						int length = array.length();
						for (int i=0; i<length; i++){
							// Each array entry must be a string; anything else makes this cast
							// throw and the outer catch stops building the view.
							String s =(String) array.get(i);
							String formID = array.getString(i);
							// The second dot-separated part is the sub-form id; entries with no
							// dot still count toward length but add no title line.
							String[] split = formID.split("\\.");
							if(split.length>1){
								formID =split[1];
								String formdata = dHandler.getSubForm(formID);
								if(!formdata.equals("")){
									JSONObject o = new JSONObject(formdata);
									String titlename = getTitleDescription(o);
									sb.append("\n"+titlename);
								}
							}
						}
						// Example: two entries whose schema is named Visit give "2 Visit forms
						// submitted" followed by one title line per resolved entry, while a single
						// entry gives "1 Visit form submitted". getValue turns any JSONDATA
						// fragments in the titles into plain values.
						dataMap.put(Keys.get(y),length+" "+name+" form"+((length>1)?"s":"")+" submitted "+"\n"+getValue(sb.toString()));
					}else{
						// Other values are shown as parseData already converted them.
						dataMap.put(Keys.get(y),values.get(y));
					}
			  }
			  Collections.sort(priorityList);
			  for (Integer i : priorityList) {
				// The group is found by the integer's decimal text, so schema priorities must be
				// written in that plain form, such as "5".
				for (String control : priorityMap.get(i+"")) {
					LinearLayout section=(LinearLayout)systemService.inflate(R.layout.readonly_section, null);
					TextView view_header=(TextView) section.findViewById(R.id.txt_readonly_section_label);
					TextView view_content=(TextView) section.findViewById(R.id.txt_readonly_section_values);
					 view_header.setText(headerMap.get(control));
					 // Controls whose name contains plainText show only their label; the value
					 // line is hidden.
					 if(control != null && !control.contains("plainText")){
					 view_content.setText(dataMap.get(control));
					 }else{
					 view_content.setVisibility(View.GONE);	 
					 }
					 // A media control's filename text is replaced by the image, play button or
					 // gallery added into the same section.
					 if(MediaMap.containsKey(control))
					 {
					List <String> list =MediaMap.get(control);
						if(list!=null){
							addGallery(list,section);
							view_content.setText("");
						}
					}
					// Hidden controls are still in priorityMap but have no label, so this check
					// keeps them off the screen.
					if( headerMap.get(control) != null)
						cont.addView(section);
				}
			}
		} catch (JSONException e) {
			if(AppConf.DEBUG)Log.e("FORMREADONLY","onCreate :json " +e.toString());
		} catch (Exception e) {
			if(AppConf.DEBUG)Log.e("FORMREADONLY","onCreate : " +e.toString());
		}
		 // This cast sits outside the try, so the host activity must implement
		 // ExternalFragmentHandler or onCreateView throws.
		 ExternalFragmentHandler fh= (ExternalFragmentHandler) getActivity();
		fh.getActiveFragments();
		
		return parentView;	
	}	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

			// Every item, handled or not, is reported as consumed by returning true.
			int itemID = item.getItemId();
			switch (itemID) {
			
			case R.id.menu_item_formreadonly_edit:
				// Passes the submitted form id as text, an empty task id and singleForm true.
				generateForm(formSchemaDb,""+id,"", true);
				break;
			default:
				break;
			}
			return true;
		
	}

	/**
	 * Returns false on every path; any exception from the two getter calls is caught and ignored.
	 */
	public boolean isMenuEditable(FormSchemaDb fschema) {
		boolean result = false;
		try {
			fschema.getData();
			fschema.getDetails();
			}catch(Exception e){
				}
		return result;
	}
	
	/**
	 * Opens the current form schema in the editable form detail screen.
	 */
	public void generateForm(FormSchemaDb formschemadb,String formID,String taskID,boolean singleForm) {
		try	{
			// Id and name come from the formSchemaDb field, and this local formId shadows the
			// field of the same name; the id is stored in the map as text.
			int formId = formSchemaDb.getFormId();
			String formName = formSchemaDb.getName();
			
			IFragmentController fc = (IFragmentController)getActivity();
			Map<String, Object> dataMap = new HashMap<String, Object>();	
			dataMap.put("formId", ""+formId);
			dataMap.put("formSubmittedID", formID);
			dataMap.put("formTaskID", taskID);
			dataMap.put("formName", formName);
			dataMap.put("formSchemaDb", formSchemaDb);
			dataMap.put("singleForm", singleForm);
			
			// The map keys are the arguments the editable FORM_DETAIL fragment receives; this
			// fragment itself is registered as FORM_DETAIL_READONLY.
			fc.changeFragment(FragmentType.FORM_DETAIL, dataMap);
		} catch (Exception e) {
			if(AppConf.DEBUG)Log.e("FormDetailFragment","Error Occured while Generating form "+formSchemaDb.getFormId()+" Name : "+formSchemaDb.getName(), e);
		}
	}	
	
	/**
	 * Get the title description
	 * @param object sub-form data
	 * @return the title built from the sub-form schema's TitleFormat, or "" on failure
	 */
	protected String getTitleDescription(JSONObject object) {
		String displaytiltle = "";
		try {
			if(AppConf.DEBUG)Log.d("SUBFORM", "array = "+object);
			// The schema is chosen by the subformId field, not by the object passed in, so callers
			// set subformId first, as onCreateView does before each sub-form list.
			FormSchemaDb db = dHandler.getFormSchema(Integer.parseInt(subformId));
			String details = db.getDetails();
			JSONObject obj = new JSONObject(details);
			// Details must be a JSON object with a TitleFormat string; otherwise the catch leaves
			// the title empty.
			String title =obj.getString("TitleFormat");
			displaytiltle = replaceTokens(title, object);
		} catch (JSONException e) {
			if(AppConf.DEBUG)Log.d("SUBFORM", "JSONException e in getTitleDescription  = " + e.getMessage());
		} catch (Exception e) {
			if(AppConf.DEBUG)Log.d("SUBFORM", "Exception e in getTitleDescription  = " + e.getMessage());
		}
		return displaytiltle;
	}

	/**
	 * Fills a title template from form data: each key's value replaces the token [form.key] with
	 * the key in lower case, so {"Name":"Ann"} turns "Visit [form.name]" into "Visit Ann". Keys
	 * whose value cannot be read substitute an empty string, and a null or empty template gives
	 * "". Any other failure is rethrown as DataConversionException, which getTitleDescription
	 * turns into "".
	 */
	private String replaceTokens(String data, JSONObject jformData) throws DataConversionException {
		if(data==null || data.isEmpty())
			return "";
		try {
			Iterator itr = jformData.keys();
			while (itr.hasNext()) {
				String key = itr.next().toString();
				String value ="";
				try {
					value = jformData.getString(key);
				} catch (JSONException e) {
				}
				data=data.replace("[form."+key.toLowerCase()+"]", value);			
			}
			// evaluate a substring(input,begin,end) expression
			String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";
			Pattern p = Pattern.compile(patternSubstring);
			Matcher m = p.matcher(data);
			// Only the first match is evaluated, and the greedy group takes everything before the
			// last two numbers, so the input may contain commas. The second number is used as the
			// end index: substring(ABCDEF,1,3) becomes "BC", and an end beyond the input throws.
			if (m.find()) {
				String input = m.group(1);
				int index = Integer.parseInt(m.group(2));
				int length = Integer.parseInt(m.group(3));
				// replace swaps every copy of the matched text, not only the first.
				data = data.replace(data.substring(m.start(), m.end()),
						input.substring(index, length));
			}
		} catch (Exception e) {
			throw new DataConversionException("Exception occured during conversion of "+data);
		}
		return data;
	}
	
	/**
	 * Rebuilds the three lookup collections from scratch on each call. Every schema value must be
	 * a JSON object, and entries with a control name must also carry a name and a numeric
	 * priority, or the JSONException or NumberFormatException reaches onCreateView's catch.
	 */
	protected void parseSchema(JSONObject jbshcema) throws JSONException {
		
		priorityMap=new HashMap<String,List<String>>();
		priorityList=new ArrayList<Integer>();
		headerMap   =new HashMap<String, String>();
		Iterator<String> itr = jbshcema.keys();
		while (itr.hasNext()) {
			JSONObject control = jbshcema.getJSONObject(itr.next());
			if(control.has(FormWidgetFactory.SCHEMA_KEY_CONTROLNAME)){
				String key,value,priority;
				key=control.getString(FormWidgetFactory.SCHEMA_KEY_CONTROLNAME);
				value=control.getString(FormWidgetFactory.SCHEMA_KEY_NAME);
				priority=control.getString(FormWidgetFactory.SCHEMA_KEY_PRIORITY);
				if(!hiddencntrls.contains(key))
						headerMap.put(key, value);
				// Groups controls sharing a priority: controls a and b both at "2" give
				// priorityMap "2" to [a, b] and a single 2 in priorityList.
				if(priorityMap.containsKey(priority)){
						priorityMap.get(priority).add(key);
				}else{
						List<String>list=new ArrayList<String>();
						list.add(key);
						priorityMap.put(priority,list);
				}
				if (!priorityList.contains(Integer.parseInt(priority)))
							priorityList.add(Integer.parseInt(priority));
					
			}
		}
			
	}  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext and dHandler are set here because onCreateView uses both and runs after
		// onCreate.
		mContext = getActivity();
		dHandler = new DatabaseHandler(mContext);
	}

	@Override
	public String getName() {
		return "Form_Detail_Fragment";
	}

	@Override
	public FragmentType getKey() {
		// Registered under the read-only key, distinct from the FORM_DETAIL screen that the edit
		// menu opens.
		return FragmentType.FORM_DETAIL_READONLY;
	}

	/**
	 * Two passes: first the visible keys, then one converted value per key, so Keys is complete
	 * before any value is read.
	 */
	public void parseData(JSONObject jb){
		
		Iterator itr = jb.keys();
		//filter out hidden controls
		while (itr.hasNext()) {
			String s = itr.next()+"";
			if(!hiddencntrls.contains(s)){
				Keys.add(s);
			}
		}
		
		//extract values for non hidden fields
		int size =Keys.size();
		for(int i=0;i<size;i++){
			try {
				String vals=jb.getString(Keys.get(i));
				// parseFilename may also record media URLs in MediaMap under this key.
				vals = parseFilename(vals,Keys.get(i));
				values.add(vals);
			} catch (JSONException e) {
				if(AppConf.DEBUG)Log.e("FORMREADONLY", "parseData: "+e.toString());
			}
		}
			
	}


	/**
	 * Chooses a conversion by substring test: text containing FILEUPLOAD becomes its filenames and
	 * records its URLs in MediaMap, text containing JSONDATA becomes its plain values, and
	 * anything else is kept. A failure inside either conversion returns "".
	 */
	public String parseFilename(String controlValues,String Key){
		String result="";
		String val = controlValues;
		try {
		if(val.contains("FILEUPLOAD")){
			result = getFilnames(val);
			List<String> list = getMediaFilesUrl(val);
			MediaMap.put(Key,list);
		}else if(val.contains("JSONDATA")){
			result = getValue(val);
		}
		else{
			result = controlValues;
		} 
		} catch (Exception e) {
			if(AppConf.DEBUG)Log.e("FORMREADONLY", "parsFilename"+e.toString());
		}
	return result;	
	}
	
	/**
	 * Repeats until no JSONDATA remains, so a value with several embedded fragments is converted
	 * one at a time; text without it is returned unchanged.
	 */
	public String getValue(String data){
		String result="";
	try {
		
		// Each pass backs up 2 characters from "JSONDATA", on the assumption that the key is
		// preceded by an opening brace and quote. It then parses that object and replaces the text
		// it was read from with the extracted value.
		for(;data.contains("JSONDATA");){
			result = "";
			String jobjString =	data.substring((data.indexOf("JSONDATA")-2));
			JSONObject valobj = new JSONObject(jobjString);
			Object res = valobj.get("JSONDATA");
			// A nested object yields its Value; an array yields its Values joined by ", ", so
			// [{"Value":"A"},{"Value":"B"}] gives "A, B".
			if(res.toString().startsWith("{")){
			JSONObject resobj = new JSONObject(res.toString());
			result =(resobj).getString("Value");
			}
			else{
				JSONArray resobj = new JSONArray(res.toString());
				for(int i=0;i<resobj.length();i++){
					JSONObject j =resobj.getJSONObject(i);
					result +=(((i==0)?"":", ")+j.getString("Value"));	
				}
			
			}
			data = data.replace(JsonText.leadingObject(jobjString),result);	
	    }
		// After the loop, result becomes the whole rewritten text rather than the last extracted
		// value.
		result = data;
	}catch (Exception e) {
		Log.e("",e.toString()); 
	}
	return result;
	}
	
	/**
	 * Returns null when the text is not a JSON object or has no FILEUPLOAD key; if an entry lacks
	 * FileUrl, the list holds only the URLs read before it.
	 */
	public List<String> getMediaFilesUrl(String controlvalue) {
		List<String> links = null;
		try {
			JSONObject jobj = new JSONObject(controlvalue);
			if (jobj.has("FILEUPLOAD")) {
				JSONArray jarray = jobj.getJSONArray("FILEUPLOAD");
				int length = jarray.length();
				
				links = new ArrayList<String>();
				for (int i = 0; i < length; i++) {
					String s = jarray.getJSONObject(i).getString("FileUrl");
					links.add(s);
					if (AppConf.DEBUG)Log.d("FORMREADONLY", links.get(i));
				}

			}
		} catch (JSONException e) {
			if (AppConf.DEBUG)Log.e("FORMREADONLY", "getFilename" + e.toString());
		}
		return links;
	}
	
	
	/**
	 * Reduces each FileUrl to the part after its last slash, one per line: "/x/y/a.jpg" gives
	 * "a.jpg\n". If the text does not parse, lacks FILEUPLOAD, or any entry fails, the input is
	 * returned unchanged, since it is replaced only after the loop finishes.
	 */
	public String getFilnames(String uls){
			String result="";
		try {
			JSONObject jobj = new JSONObject(uls);
			if (jobj.has("FILEUPLOAD")) {
				JSONArray jarray = jobj.getJSONArray("FILEUPLOAD");
				int length = jarray.length();
				String[] links = new String[length];
				for(int i=0;i<length;i++){
					String s = jarray.getJSONObject(i).getString("FileUrl");
					String[] split = s.split("/");
					int size = split.length;
					links[i]=split[size-1];
					if(AppConf.DEBUG)Log.d("FORMREADONLY",links[i]);
					result+=links[i]+"\n";
					
				}
				uls = result;	
			} 
		}catch (JSONException e) {
			if(AppConf.DEBUG)Log.e("FORMREADONLY", "getFilename"+e.toString());
		}
		
	
	return uls;	
	}
	/**
	 * Feeds a horizontal Gallery with one 150 by 150 thumbnail per media path; the item count is
	 * fixed when the adapter is built.
	 */
	class GalleryAdapter extends BaseAdapter {
		List <String> mediaList;
		Context context;
		int Count=0;
		public GalleryAdapter(Context context,List<String> mediaList) {
			this.mediaList=mediaList;
			this.context=context;
			Count=this.mediaList.size();
		}
		@Override
		public int getCount() {
			return Count;
		}
		@Override
		public Object getItem(int position) {
			return mediaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img=null;
			try{
				if (convertView == null) {
					img = new ImageView(context);
					img.setLayoutParams(new Gallery.LayoutParams(150, 150));
					ImageFilter filter=new ImageFilter(mediaList.get(position));
					// Paths the ImageFilter accepts are decoded at reduced size and cropped to
					// fill the cell; others show the phone icon.
					if(filter.accept(mediaList.get(position))){
						Bitmap bm=Shrink(mediaList.get(position),1500,150);
							img.setImageBitmap(bm);
							img.setScaleType(ImageView.ScaleType.CENTER_CROP);
							
					}else{
						Bitmap bm =BitmapFactory.decodeResource(getResources(),R.drawable.icon_phone);
						img.setImageBitmap(bm);
					}
				}else{
					img = (ImageView) convertView;
				}
			}catch (Exception e) {
				if (AppConf.DEBUG) Log.e("FORMREADONLY", "GalleryAdapter:" + e.toString());
			}	
			return img;
		}
	}
		
	/**
	 * Adds the media of one control to its section. A single path gets one view chosen by type: a
	 * 150 by 150 image, a 100 by 60 play button for audio, or a generic media icon. Any other
	 * count, including an empty list, gets a scrolling Gallery.
	 */
	public void addGallery(List<String> medialist,LinearLayout view){
		try {
			if (medialist.size() == 1) {
				
					ImageView img = new ImageView(mContext);
					img.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
					ImageFilter filter=new ImageFilter(medialist.get(0));
					if(filter.accept(medialist.get(0))){
							Bitmap bm=Shrink(medialist.get(0),1500,150);
						    img.setImageBitmap(bm);
						    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						    img.setPadding(10, 0, 0, 0);
						    view.addView(img);
					}else if(filter.acceptAudio(medialist.get(0))){
						final String pathname = medialist.get(0);
						img.setLayoutParams(new ViewGroup.LayoutParams(100, 60));
						Bitmap bm =BitmapFactory.decodeResource(getResources(),R.drawable.play);
						img.setImageBitmap(bm);
						img.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								File file =new File(pathname);
								// Every tap creates a new MediaPlayer, released when it has played.
								MediaPlayer mp =MediaPlayer.create(mContext, Uri.fromFile(file));
								// create() returns null when the file cannot be played
								if(mp==null)
									return;
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer player) {
										player.release();
									}
								});
								mp.start();
								int duration = mp.getDuration();
								mp.getCurrentPosition();
								// The toast appears only when the player reports a known duration;
								// -1 means none.
								if(duration!=-1)
									Toast.makeText(mContext, "playing ...", Toast.LENGTH_SHORT).show();
							}
						});
						view.addView(img);
						
					}else{
						Bitmap bm =BitmapFactory.decodeResource(getResources(),R.drawable.media);
						img.setImageBitmap(bm);
						view.addView(img);
						}
			} else {
					Gallery gallery= new Gallery(mContext);
					
					gallery.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					GalleryAdapter adapter = new GalleryAdapter(mContext, medialist);
					gallery.setAdapter(adapter);
					gallery.setSpacing(5);
					gallery.setSelection(1);
					view.addView(gallery);
			}
		}
		catch (Exception e) {
			if(AppConf.DEBUG)Log.e("FORMREADONLY", "addGallery: "+e.toString());
		}
	}
	/**
	 * Decodes in two passes: the first reads only the dimensions into options, the second decodes
	 * with the sample size calcSize derives from them. Returns null if the file cannot be decoded.
	 */
	public Bitmap Shrink(String file, int width,int height){ 
    	 BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(file, options);
         int inSampleSize = calcSize(options,width,height);
         options.inSampleSize = inSampleSize;
         options.inJustDecodeBounds=false;
         Bitmap bmp =BitmapFactory.decodeFile(file, options);
         return bmp ;
    }
	
	/**
	 * Once either side exceeds its limit, landscape images are scaled by the height ratio and
	 * others by the width ratio. With the 1500 by 150 limits used here, a 3000 wide by 2000 high
	 * image gives round(2000/150) = 13, and a 1000 by 2000 portrait gives round(1000/1500) = 1. A
	 * wide, short image can round to 0, which the decoder treats as 1.
	 */
	public int calcSize(BitmapFactory.Options options,
            int width,int height) {
		final int uHeight = options.outHeight;
		final int uWidth = options.outWidth;
		int inSampleSize = 1;
		if (uHeight > height || uWidth > width) {
			if (uWidth > uHeight) {
				inSampleSize = Math.round((float) uHeight / (float) height);
			} else {
				inSampleSize = Math.round((float) uWidth / (float) width);
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Height sets the factor first, then the width is checked at that factor and overrides it if
	 * still too wide. For a 4000 by 600 image and an 800 by 600 target, height needs nothing, the
	 * expected width 4000 exceeds 800, so the factor becomes 5. RGB_565 uses half the memory per
	 * pixel of the default ARGB_8888.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) { 

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    // Calculate inSampleSize
	    int height = options.outHeight;
	    int width = options.outWidth;
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    int inSampleSize = 1;

	    if (height > reqHeight) {
	        inSampleSize = Math.round((float)height / (float)reqHeight);
	    }
	    int expectedWidth = width / inSampleSize;

	    if (expectedWidth > reqWidth) {
	        inSampleSize = Math.round((float)width / (float)reqWidth);
	    }
	    options.inSampleSize = inSampleSize;
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
}
