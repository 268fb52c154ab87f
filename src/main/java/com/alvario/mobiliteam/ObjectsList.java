/*
 * Lists the object instances of the type whose name is the action bar title, with a live text
 * search and an optional map menu item. objectList is the list the adapter shows, originalList the
 * unfiltered copy, and the text watcher copies matches from originalList into objectList. An
 * update broadcast or a resume reloads from the database and reapplies the current search text.
 * The map item opens ObjectTypeMapFragment for the whole type, and its result can rebuild this
 * list.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.EditText;
import android.widget.ListView;

import com.cynolin.mobiliteam.core.domain.ObjectTypeClass;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.MetaObjectType;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Shows the Object Instances of one Object Type in a ListView.
 *  The custom adapter used is ObjectsListAdapter.
 */
public class ObjectsList extends MTFragment {
	/** The database handler */
	DatabaseHandler databaseHandler;
	
	/** The TAG name for logging */
	String TAG = getClass().getSimpleName();
	
	/** the object type Id of the listed objects */
	String objectTypeId;
	
	private List<ObjectDetailDb> objectList;
	
	private ObjectsListAdapter objectListAdapter;
	
	private String objectInstanceId = "objectInstanceId";
	
	private String showWithMap = "showWithMap";
	
	private String OPEN_WITH_MAP = "openWithMap";
	
	private boolean openWithMap;
	
	private List<ObjectTypeClass> objectTypes;
	
	private View parentView;
	
	private boolean showList = false ;
	
	public static EditText searchEditText;
	
	public static String UPDATE_OBJECT = "ACTION_UPDATE_OBJECTS_LIST";
	
	BroadcastReceiver objectsUpdate = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String currentSearchString = "";
			// searchEditText is static, so it holds the field of the most recently created menu.
			if(searchEditText!=null && !searchEditText.getText().toString().equals("")){
				currentSearchString = searchEditText.getText().toString();
			}
			updateList();
			if (!currentSearchString.equals("")) {
				// Replays the search on the reloaded data; the watcher reads only the text, so the
				// index arguments have no effect.
				textWatcher.onTextChanged(currentSearchString, 0, currentSearchString.length()-1, currentSearchString.length());
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStates) {
		parentView = inflater.inflate(R.layout.objectslist, null);
		setHasOptionsMenu(true);
		
		databaseHandler = new DatabaseHandler(getActivity());		
		populateList();
		return parentView;
	}
	
	/** populate the list, get all data (Object instances of a specific type) from database and populate the list */
	private void populateList() {
		try {
			objectList = new ArrayList<ObjectDetailDb>();		
			// The type is found by its display name, so the action bar title must be set before
			// this view is created.
			objectTypeId = databaseHandler
					.getObjectTypeIDByName((String) getActivity()
							.getActionBar().getTitle());
			List<MetaObjectType> list_ObjectType = databaseHandler.getObjectTypeMetaList();	
			if (list_ObjectType.size() > 0) {
				for (MetaObjectType objectType : list_ObjectType) {
					if (objectTypeId.equals(objectType.getID())) {
						// parseBoolean yields false for anything but "true" in any case, including
						// a missing setting.
						openWithMap = Boolean.parseBoolean(objectType.getFromPluginSettings(OPEN_WITH_MAP));
						break;
					}
				}
			}
			objectList = databaseHandler.getAllObjectInstance(objectTypeId);
			// originalList keeps the unfiltered objects that the search filters from.
			originalList.addAll(objectList);
			// The adapter keeps this list instance, which is why later updates clear and refill
			// objectList rather than replacing it.
			objectListAdapter = new ObjectsListAdapter(getActivity(), objectList);
			ListView objectInstancesList = (ListView) parentView
					.findViewById(R.id.objectList);
			objectInstancesList.setAdapter(objectListAdapter);

			objectInstancesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					HashMap<String, String> dataMap = new HashMap<String, String>();
					// position indexes the filtered objectList, so it matches the row shown.
					String objInstanceId = objectList.get(position).getID();
					dataMap.put(objectInstanceId, objInstanceId);
					// Passes the setting as the text "true" or "false".
					dataMap.put(showWithMap, openWithMap+"");
					Bundle bundle = new Bundle();
					bundle.putSerializable("fragmenttype", FragmentType.OBJECT_DETAIL);
					bundle.putSerializable("dataMap", dataMap);
					Intent intent = new Intent(getActivity(), ExternalFragmentHandler.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}});

		} catch (Exception exception) {
			if (AppConf.DEBUG) {
				Log.d(TAG, exception.toString());
			}
		}
	}

	public void updateList() {
		try {
			// Replaces the unfiltered copy, then refills the adapter's list unfiltered; callers
			// reapply the search afterwards.
			originalList = databaseHandler.getAllObjectInstance(objectTypeId);
			objectList.clear();
			objectList.addAll(originalList);		
			objectListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			if(AppConf.DEBUG){
				Log.e("ObjectsList", "updateList/Error: "+e.toString());
			}
		}
	}

	private List<ObjectDetailDb> filteredList = new ArrayList<ObjectDetailDb>();
	private List<ObjectDetailDb> originalList = new ArrayList<ObjectDetailDb>();
	
	String laststring = ""; 
	/** text watcher -> if the  user enters some characters whatever be the case, the following method will be invoked to retrieve data matching (in any of the fields) the entered keyword.
	 */	
	TextWatcher textWatcher = new TextWatcher(){			
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(final CharSequence searchtext, int arg1, int arg2,
				int arg3) {
			try {
				// An empty keyword matches every object because contains("") is true, which
				// restores the full list when the search is cleared.
				filteredList.clear();		
				String keyword = searchtext.toString().trim().toLowerCase();
				laststring = keyword;


				for (ObjectDetailDb list_contact : originalList) {					
					String name = list_contact.getTitle().trim().toLowerCase();
					String desc1 = list_contact.getDescription1().trim().toLowerCase();
					String desc2 = list_contact.getDescription2().trim().toLowerCase();

					// The else-if chain adds each object at most once, e.g. keyword "ab" matching
					// both the title "Lab" and a description still adds it once.
					if (name.contains(keyword))
						filteredList.add(list_contact);
					else if (desc1.contains(keyword))
						filteredList.add(list_contact);
					else if (desc2.contains(keyword))
						filteredList.add(list_contact);
				}//end of for

				// objectList is null only before populateList has run.
				if (objectList != null) {					
					objectList.clear();
					objectList
							.addAll(filteredList);		
					
					objectListAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				if (AppConf.DEBUG) {
					Log.e("OBJECTSEARCH", "Text watcher " + e.toString());
				}
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
			
		}		
	};	
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(objectsUpdate);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on resume so changes made while paused are shown, with the search still applied.
		// The receiver is unregistered again in onPause.
		getActivity().registerReceiver(objectsUpdate, new IntentFilter(UPDATE_OBJECT));
		// Runs the reload at once; onReceive ignores its intent, so null is accepted.
		objectsUpdate.onReceive(getActivity(), null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.objects_list_menu, menu);
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		
		final MenuItem mapMenu = menu.findItem(R.id.mapMenu);
		
		// Visibility follows openWithMap as set by the last populateList call.
		if(openWithMap){
			mapMenu.setVisible(true);
		}else{
			mapMenu.setVisible(false);
		}
		
		// Stored in the static field so the broadcast receiver can read the current search text.
		searchEditText = (EditText)searchItem.getActionView();
		searchEditText.setHint("Type to search");
		searchEditText.addTextChangedListener(textWatcher);
		
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {			
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				searchEditText.requestFocus();
				return true;
			}			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				// Clearing the text fires the watcher with an empty keyword, which brings back the
				// full list.
				searchEditText.setText("");
				
				Util.toggleSoftKeyboard(getActivity(),searchEditText );
				
				return true;
			}
		});
		
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mapMenu:
			// The list is passed but not sent on; the map loads every instance of the type itself.
			startMapActivity(objectList);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public String getName() {
		return "Object Type Form";
	}

	@Override
	public FragmentType getKey() {
		return FragmentType.OBJECT_TYPE;
	}
	
	private void startMapActivity(List<ObjectDetailDb> objectList) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("objectTypeId",objectTypeId);
			// An empty instance id makes the map screen load all instances of the type.
			bundle.putString("objectInstanceId","");
			Intent intent = new Intent(getActivity(),
					ObjectTypeMapFragment.class);
			intent.putExtra("bundle_objectList", bundle);				
			// The request code is ignored in onActivityResult.
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			if (AppConf.DEBUG) {
				Log.e(TAG + " startMapActivity ", e.toString());
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		if (resultcode == Activity.RESULT_OK) {

			// The showList field persists, so without the extra the previous value is used.
			if(data.hasExtra("showList")){
				showList  = data.getBooleanExtra("showList", false);
			}
			
			if (showList) {								
				// Reloads the type from the database and attaches a new adapter to the list view.
				populateList();
			}
		}
	}
}
