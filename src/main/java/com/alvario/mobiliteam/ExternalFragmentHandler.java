/*
 * Hosts one fragment at a time, chosen from a fixed registry by the FragmentType in the
 * "fragmenttype" extra. onCreate binds FormUploaderService, and a successful connection
 * immediately asks it to submit forms. It then builds the registry and picks the data map: the
 * serialized "dataMap" extra, or a sub-form map if a "formid" extra is present. changeFragment
 * swaps the fragment into the content container and pushes every change onto the back stack. Back
 * and home pop that stack, or finish the activity when one entry is left. Attached fragments are
 * tracked through weak references so getActiveFragments can report the ones still alive.
 */
package com.alvario.mobiliteam;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_hardware.LocationFinderService;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.IResourceProvider;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.activity.MTActivity;
import com.alvario.mobiliteam.fm.IFragmentController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExternalFragmentHandler extends MTActivity implements IFragmentController,IResourceProvider{

	private ActionBar actionBar;
	/**
	 * Null until the connection is made and again after a disconnect, so getFormUploderService can
	 * return null.
	 */
	private IFormUploaderService service;
	private ServiceConnection connectService = null;
	private boolean  bound;
	private Map<FragmentType,MTFragment> fragmentMap;
	private List<Map<String,Object>> data;
	public final String TAG = getClass().getName();
	/**
	 * Weak references let detached fragments be garbage-collected even though the list keeps them.
	 */
	List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTimerAndRegisterReceiver();		
	    setContentView(R.layout.external_fragment);
		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Must succeed before anything else: bindToService throws a RuntimeException if binding
		// fails, which aborts onCreate.
		bindToService();
		// Must run before changeFragment, which looks the fragment up in the registry.
		registerFragments();
		String subformid = getIntent().getStringExtra("formid");
		String isSubForm = getIntent().getStringExtra("isSubForm");
		String subformdataid = getIntent().getStringExtra("subformid");
		FragmentType fragmentType = (FragmentType)getIntent().getExtras().getSerializable("fragmenttype");
		Map<String, Object> dataMap = convertMap(getIntent().getExtras());
		// With a "formid" extra of "F1", the "dataMap" extra is discarded and the map becomes
		// formId=F1, isSubForm and subformid, the last taken from the "subformid" extra.
		if(subformid != null){
			dataMap = new HashMap<String, Object>();
			dataMap.put("formId", subformid);
			dataMap.put("isSubForm", isSubForm);
			dataMap.put("subformid", subformdataid);
		}
		changeFragment(fragmentType, dataMap);
	}
	
	/**
	 * Restarts the location service by stopping and starting it; if stopping throws, it still
	 * starts it.
	 */
	private void refreshGps() {
		try {
			stopService(new Intent(this, LocationFinderService.class));
			startService(new Intent(this, LocationFinderService.class));
		}catch(Exception service) {
			startService(new Intent(this, LocationFinderService.class));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// connectService is non-null once bindToService has run, so an unbind is attempted only
		// after a bind.
		if(connectService != null)
			unbindService(connectService);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The new HashMap is replaced straight away by the unchecked cast. This returns null when
	 * there is no "dataMap" extra, which changeFragment turns into an empty map.
	 */
	private Map<String, Object> convertMap(Bundle bundle){
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap = (Map<String, Object>) bundle.getSerializable("dataMap");	
		return dataMap;
	}
	/**
	 * Each fragment is created once and kept for the life of the activity. setMenu(true) marks
	 * top-level screens. The LinkedHashMap keeps insertion order, and if two fragments returned
	 * the same key, the later put would replace the earlier one.
	 */
	private void registerFragments(){
		fragmentMap = new LinkedHashMap<FragmentType,MTFragment>();
		MTFragment forms =  (MTFragment) Fragment.instantiate(this, FormsListActivity.class.getName());
		forms.setMenu(true);
		MTFragment dynform =  (MTFragment) Fragment.instantiate(this, DynamicFormActivity.class.getName());
		dynform.setMenu(false);
		MTFragment settings =  (MTFragment) Fragment.instantiate(this, SecuritySettingsActivity.class.getName());
		settings.setMenu(true);
		MTFragment tasks =  (MTFragment) Fragment.instantiate(this, TasksActivity.class.getName());
		tasks.setMenu(true);
		MTFragment taskDetail =  (MTFragment) Fragment.instantiate(this, TaskDetailActivity.class.getName());
		taskDetail.setMenu(false);
		MTFragment question =  (MTFragment) Fragment.instantiate(this, ChangeSecurityQuestion.class.getName());
		question.setMenu(false);
		MTFragment reset =  (MTFragment) Fragment.instantiate(this, ResetPasscode.class.getName());
		reset.setMenu(false);
		MTFragment addForm =  (MTFragment) Fragment.instantiate(this, AddForm.class.getName());
		addForm.setMenu(false);
		MTFragment profile = (MTFragment) Fragment.instantiate(this, ProfileFragment.class.getName());
		profile.setMenu(true);
		MTFragment fragment_detail_readonly = (MTFragment) Fragment.instantiate(this, FormDetailFragment.class.getName());
		fragment_detail_readonly.setMenu(false);
		MTFragment objFragment = (MTFragment) Fragment.instantiate(this, ObjectsList.class.getName());
		objFragment.setMenu(true);
		MTFragment objDetailFragment = (MTFragment) Fragment.instantiate(this, ObjectDetailFragment.class.getName());
		objDetailFragment.setMenu(false);

		fragmentMap.put(forms.getKey(), forms);
		fragmentMap.put(tasks.getKey(), tasks);
		fragmentMap.put(profile.getKey(), profile);
		fragmentMap.put(settings.getKey(), settings);
		fragmentMap.put(dynform.getKey(), dynform);
		fragmentMap.put(addForm.getKey(), addForm);
		fragmentMap.put(taskDetail.getKey(), taskDetail);
		fragmentMap.put(question.getKey(), question);
		fragmentMap.put(reset.getKey(), reset);
		fragmentMap.put(fragment_detail_readonly.getKey(), fragment_detail_readonly);
		fragmentMap.put(objDetailFragment.getKey(), objDetailFragment);
		fragmentMap.put(objFragment.getKey(), objFragment);
		
		// Holds one title/fragment entry per registered fragment, in registry order.
		data = new ArrayList<Map<String,Object>>();
		for(Map.Entry<FragmentType, MTFragment> entry : fragmentMap.entrySet()){
			Map<String,Object> map = new HashMap<String, Object>();
			MTFragment fragment = entry.getValue();
			map.put("title", fragment.getName());
			map.put("fragment", fragment);
			data.add(map);
		}
	}
	
	@Override
	public void changeFragment(FragmentType type,Map<String,Object> dataMap) {
		// The type must be one of the keys registered in registerFragments.
		MTFragment fragment = fragmentMap.get(type);
		// The data map is set before the transaction commits, so the fragment has it when its
		// views are created.
		fragment.setDataMap(dataMap==null?new HashMap<String, Object>():dataMap);
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.external_content, fragment);
		// Both branches add the transaction to the back stack and differ only in its name, so
		// every change adds one entry.
		if(!fragment.isMenu())
		{
			tx.addToBackStack("tag");
		}
		else
			tx.addToBackStack(null);
		tx.commit();
	}
	
	@Override
	public IFormUploaderService getFormUploderService() {
		return service;
	}

	/**
	 * Creates the connection object only once, and the bound flag prevents a second bindService
	 * call. BIND_AUTO_CREATE starts the service if it is not running. On connect, the binder is
	 * wrapped through the AIDL Stub and submitForms is called right away; a RemoteException there
	 * is only logged.
	 */
	public void bindToService() {
		if(connectService == null) {
			connectService = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					service = IFormUploaderService.Stub.asInterface(binder);
					try {
						service.submitForms();
					} catch (RemoteException e) {
						if (AppConf.DEBUG)
							Log.e(TAG, "Error occured while form submission");
					}
				}
			};
		}
		if(!bound)
		{
			bound = bindService(new Intent(this,FormUploaderService.class), connectService, Context.BIND_AUTO_CREATE);
			if (AppConf.DEBUG) 
				Log.d(getClass().getSimpleName(), "Bound to service: "+bound);
		}
		if(!bound) {
			if (AppConf.DEBUG) 
				Log.e(getClass().getSimpleName(), "Failed to bind to service");
			throw new RuntimeException("Failed to find to service");	
		}
	}
	
	@Override
	public void onBackPressed() {
		manageBackButton();
	}
	
	  private void manageBackButton() {
		  try {
			  // onCreate commits one back-stack entry, so with only that first screen left, back
			  // closes the activity instead of leaving an empty container.
			  if(getFragmentManager().getBackStackEntryCount() == 1) {
				  finish();
			  } else {
				  getFragmentManager().popBackStack();
			  }
		  } catch (Exception e) {
			  if (AppConf.DEBUG)
				  Log.e(TAG+" manageBackButton", e.toString());
		  }
	  }
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  boolean flag = false;
		  switch(item.getItemId()) {
		  // The action bar's up arrow, enabled in onCreate, follows the same path as the back
		  // button.
		  case android.R.id.home:{
			  manageBackButton();
			  flag =  true;
		  }break;
		  default:
			  flag = super.onOptionsItemSelected(item);
			  break;
		  }
		  return flag;
	  }
	
	@Override
	public int getLastSynchId() {
		// Always reports 0.
		return 0;
	}
	@Override
	public void onAttachFragment(Fragment fragment) {
		// Every attached fragment is recorded, including ones later replaced.
		fragList.add(new WeakReference<Fragment>(fragment));
		boolean isDynamicForm = fragment instanceof DynamicFormActivity;
		boolean isProfile = fragment instanceof ProfileFragment;

    }
	/**
	 * Returns the fragments not yet collected. As a side effect, any LastSyncFragment found is
	 * removed through a committed transaction, and the content container is reset to full width,
	 * wrap-content height and zero margins. The removed fragment is still included in the returned
	 * list.
	 */
	public List<Fragment> getActiveFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for(WeakReference<Fragment> ref : fragList) {
			Fragment f = ref.get();
			if(f != null) {
				ret.add(f);
				if(f instanceof LastSyncFragment) {
					getFragmentManager().beginTransaction().remove(f).commit();
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0,0,0,0);
					findViewById(R.id.external_content).setLayoutParams(layoutParams);
				}
			}
		}
		return ret;
	}
}
