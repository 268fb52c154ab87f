/*
 * Builds a read-only view of one stored form submission. It loads the form record, its schema and
 * its hidden controls through dHandler, then runs the inherited parse steps, which fill the shared
 * lists and maps read later. Each key/value pair becomes display text. Subform values become a
 * count followed by the titles of the referenced subforms, with any embedded JSONDATA reduced by
 * getValue. Sections are then inflated in ascending priority order, and a gallery takes the place
 * of text where media exist. setArguments must run before onCreateView, because it supplies formId
 * and id.
 */
package com.alvario.mobiliteam;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.core.util.JsonText;
import com.cynolin.mobiliteam.lib_persistence.utils.FormSchemaDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFormFragment extends FormDetailFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// A null args bundle throws here; missing keys read as 0.
		formId = args.getInt("formId");
		id = args.getInt("id");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		parentView = inflater.inflate(R.layout.form_detail_fragment, (ViewGroup) null);
		try {
			LinearLayout linearlayout = (LinearLayout)parentView.findViewById(R.id.linear_container_dynamicform_readonly);

			// Form Details From Table
			formDb = dHandler.getFormByID(this.id, this.formId);

			// Form Schema From Table
			formSchemaDb = dHandler.getFormSchema(this.formId);
			hiddenComtrols = dHandler.getHiddenControls(id);

			// Copies the JSON array of hidden control names into a plain list.
			hiddencntrls = new ArrayList<String>();
			for(int i=0;i<hiddenComtrols.length();i++){
				hiddencntrls.add(hiddenComtrols.getString(i));
			}

			String title = formDb.getName();
			getActivity().getActionBar().setTitle(title);
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			JSONObject jb = new JSONObject(formDb.getData());
			JSONObject jbshcema = new JSONObject(formSchemaDb.getData());
			if(AppConf.DEBUG)
				Log.d("form", "Form data JSON = "+jb.toString() + " Form schema JSON = "+jbshcema.toString());

			// Saving Positions 
			parseSchema(jbshcema);


			// Keys and values are parallel lists, matched by index, so both are reset before
			// parseData refills them.
			Keys = new ArrayList<String>();
			values = new ArrayList<String>();
			MediaMap = new HashMap<String, List<String>>();
			parseData(jb);

			HashMap<String, String> dataMap = new HashMap<String, String>();
			for(int y=0 ;y<Keys.size();y++){

				// Wrapping a single pair means has("formType") is true only when this key is
				// formType itself.
				JSONObject obj = new JSONObject();
				try {
					obj.put(Keys.get(y), values.get(y));
				}
				catch(Exception e){
					if(AppConf.DEBUG)
						Log.e("SUBFORM", "FormDetailFragment/oncreateView"+e.toString());
				}
				String name = "";

				if(obj.has("formType")){

					// A non-numeric formType throws NumberFormatException, which the JSONException
					// handler below does not catch.
					subformId = obj.getString("formType");
					FormSchemaDb db = dHandler.getFormSchema(Integer.parseInt(subformId));

					name = db.getName();
				}
				String subform = obj.toString();

				// Matches the text anywhere in the serialized pair, key or value; a value that is
				// not an object holding SUBFORMDATA is shown as it is.
				JSONObject json = null;
				if(subform.contains("SUBFORMDATA")){
					try {
						json = new JSONObject(values.get(y));
					} catch (JSONException notAnObject) {
						// json stays null, and the value is shown as it is
					}
				}
				if(json != null && json.has("SUBFORMDATA")){

					if(json.has("formType")){

						subformId = json.getString("formType");
						FormSchemaDb db = dHandler.getFormSchema(Integer.parseInt(subformId));

						name = db.getName();
					}
					StringBuilder sb1 = new StringBuilder();

					JSONArray array = json.getJSONArray("SUBFORMDATA");
					int length = array.length();



					for ( int i = 0; i < length; ++i) {

						String s = (String) array.get(i);

						String formID = array.getString(i);

						// The entry is split on a literal dot. For "x.42", the part after the
						// first dot, "42", is used as the subform key. Entries without a dot still
						// count toward length but add no title.
						String[] cntrlId = formID.split("\\."); 


						if(cntrlId.length>1){

							formID = cntrlId[1];

							String formdata = dHandler.getSubForm(formID);
							JSONObject o = new JSONObject(formdata);

							String titleName = getTitleDescription(o);
							sb1.append("\n"+titleName);

						}


					}

					// For example, two entries whose schema is named Inspection give "2 Inspection
					// form(s) submitted", followed by one title per line.
					dataMap.put(Keys.get(y), ""+length+" "+name+" form(s) submitted "+getValue(sb1.toString()));

				}else{
					dataMap.put(Keys.get(y), values.get(y));
				}

			}

			// Lower priority numbers are shown first; keys that share a priority keep their map
			// order.
			Collections.sort(priorityList);
			for(Integer i: priorityList){

				for(String key: priorityMap.get(""+i)){

					LinearLayout rdolayout = (LinearLayout)inflater.inflate(R.layout.readonly_section, null);
					TextView view_header = (TextView)rdolayout.findViewById(R.id.txt_readonly_section_label);
					TextView view_content = (TextView)rdolayout.findViewById(R.id.txt_readonly_section_values);

							view_header.setText(headerMap.get(key));
							view_content.setText(dataMap.get(key));

							// A non-null media list swaps the text for a gallery in the same
							// section.
							if(MediaMap.containsKey(key)){

								List<String> medialist = MediaMap.get(key);
								if(medialist!= null){
									addGallery(medialist, rdolayout);
									view_content.setText("");
								}
							}

							// Keys with no header are built but never attached.
							if(headerMap.get(key) != null)

								linearlayout.addView(rdolayout);

						}




			}

		} 

		catch(JSONException e){
			// Any JSONException stops the remaining sections, but those already added stay, and
			// the partly filled view is still returned.
			if(AppConf.DEBUG)
				e.printStackTrace();
			if(AppConf.DEBUG)
				Log.e("FORMREADONLY", "onCreate : "+e.toString());
		}



		return this.parentView;
	}






	@Override
	public String getValue(String data){
		String result = "";{
			try{
				// Replace each embedded JSONDATA object with its display value(s)
				while(data.contains("JSONDATA")){
					result = "";
					// Stepping back two characters starts the substring at the opening brace
					// before "JSONDATA" in text shaped like {"JSONDATA":...}.
					String jobjString = data.substring(data.indexOf("JSONDATA")-2);
					JSONObject valobj= new JSONObject(jobjString);
					Object res = valobj.get("JSONDATA");
					// An object yields its Value. An array joins its Values, so
					// [{"Value":"A"},{"Value":"B"}] gives "A, B".
					if(res.toString().startsWith("{")){
						JSONObject resobj = new JSONObject(res.toString());

						result = resobj.getString("Value");

					}
					else {
						JSONArray resobj = new JSONArray(res.toString());
						for(int i=0;i<resobj.length();i++){

							JSONObject j = resobj.getJSONObject(i);


							result = result+(i==0?"" :", ")+j.getString("Value");

						}
					}

					// The text the object was read from is replaced, so each pass removes one
					// JSONDATA occurrence.
					data = data.replace(JsonText.leadingObject(jobjString), result);

				}
				// Once no JSONDATA remains, the rewritten text becomes the result.
				result = data;
			}
			catch(Exception e){
				// On failure, whatever result held is returned instead of the input data, which
				// may be empty.
				Log.e("",e.toString());
			}

			return result;


		}
	}
}
