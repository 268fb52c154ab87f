/*
 * Hosts the app's navigation drawer and swaps registered fragments into the content area, while
 * also binding to the form uploader service and reacting to broadcasts. onCreate builds the
 * fragment registry (fragmentMap and the menu-only data list), then the drawer rows from fixed
 * entries plus database object types, and finally shows the Outbox. Drawer clicks go through
 * getDataByKey and selectItem; other screens call changeFragment by FragmentType. An upgrade
 * broadcast opens a dialog whose download runs on a worker thread, reports progress to the main
 * thread through handler, and ends by launching the package installer and killing the process.
 */
package com.alvario.mobiliteam;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.MetaObjectType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.IResourceProvider;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.cynolin.mobiliteam.lib_userinterface.utils.CustomOperators;
import com.alvario.mobiliteam.activity.MTActivity;
import com.alvario.mobiliteam.fm.IFragmentController;
import com.alvario.mobiliteam.utils.DrawerItemHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends MTActivity implements IResourceProvider,
		IFragmentController {

	private final String TAG = getClass().getName();
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Set to this activity in onCreate; the upgrade Handler and DownloadUpdate use it for the
	 * progress dialog, toasts and DatabaseHandler.
	 */
	public static Context context;
	private ActionBar actionBar;
	/**
	 * One map per menu fragment only, with keys "title" and "fragment", in fragmentMap insertion
	 * order; rebuilt by every registerFragments call.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Drawer rows in display order; selectItem indexes it by list position to pick the title, so
	 * it must stay aligned with the ListView.
	 */
	private List<DrawerItemHolder> draweritemList;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerListAdapter adapter;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so getFormUploderService
	 * may return null.
	 */
	private IFormUploaderService service;
	private DatabaseHandler dHandler;
	private ServiceConnection connectService = null;
	private String BROADCAST_UPGRADE = "BROADCAST_UPGRADE";
	private String BROADCAST_OBJECT_UPGRADE = "ACTION_UPDATE_OBJECT";
	private String SHOW_IN_MENU = "showInMenu";

	/**
	 * Deletes each direct child of the fixed directory one by one; File.delete does not remove a
	 * subdirectory that still has contents, so such entries are left in place.
	 */
	public void clearData() {
		File dir = new File("/data/data/com.cynolin.mobiliteam/");
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The steps below run in a fixed order: receivers and the service binding come first,
		// requestFeature must precede setContentView, dHandler must exist before
		// initializeActionBar reads object types, and registerFragments must fill data before the
		// first selectItem.
		getLastSyncFragmant(true);
		getTimerAndRegisterReceiver();
		context = this;
		CustomOperators customOperators = new CustomOperators();
		customOperators.initializeCustomOperators();
		resetAlarm();
		bindToService();
		// Only senders holding Manifest.permission.APP_BROADCAST can deliver BROADCAST_UPGRADE
		// here; the other two receivers accept any sender.
		registerReceiver(upgradeReciver, new IntentFilter(BROADCAST_UPGRADE),
				Manifest.permission.APP_BROADCAST, null);
		registerReceiver(objectsReceiver, new IntentFilter(
				BROADCAST_OBJECT_UPGRADE));
		registerReceiver(reportProblemReciever, new IntentFilter(
				"REPORT_PROBLEM"));
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		// Android requires window features to be requested before setContentView, which follows
		// immediately.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		dHandler = new DatabaseHandler(this);
		setContentView(R.layout.drawer);

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_background));
		registerFragments();
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Forces the framework's private ViewConfiguration field to false so the action bar
			// treats the device as having no hardware menu key; any reflection failure is
			// swallowed and only printed in debug builds.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}

		} catch (Exception ex) {

			if (AppConf.DEBUG)
				ex.printStackTrace();
		}

		initializeActionBar();

		// Show the outbox on first launch.
		if (savedInstanceState == null) {
			// Only on a fresh start; FORMS is the Outbox row, which initializeList always puts at
			// position 0, so the position and the map agree.
			selectItem(0, getDataByKey(FragmentType.FORMS));
			mDrawerList.invalidateViews();
		}

	}

	/**
	 * Asks for the alarm to be reset by broadcasting a fixed action string; any exception is only
	 * logged when debugging.
	 */
	public void resetAlarm() {
		try {
			Intent setAlarm = new Intent(
					"com.cynolin.mobiliteam.lib_communication.services.STARTSERVICE");
			sendBroadcast(setAlarm);
			if (AppConf.DEBUG)
				Log.i(TAG + " resetAlarm",
						"Alarm set at"
								+ new Date(System.currentTimeMillis()));
		} catch (Exception x) {
			if (AppConf.DEBUG)
				Log.e(TAG + " resetAlarm", x.toString());
		}

	}

	/**
	 * Runs again on every objectsReceiver broadcast, so it rebuilds the drawer rows, a new
	 * adapter, a new click listener (which forgets its highlighted row) and a new drawer toggle
	 * each time.
	 */
	private void initializeActionBar() {
		initializeList();
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// set a custom shadow that overlays the main content when the drawer
		// opens

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		// set up the drawer's list view with items and click listener
		adapter = new DrawerListAdapter(this,
				R.layout.drawer_list_item, draweritemList);
		mDrawerList.setAdapter(adapter);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			// Closing restores the current screen title; opening shows the activity title captured
			// in initializeActionBar.
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Row order is Outbox, Tasks, then one row per database object type whose plugin setting
	 * showInMenu is "true", then Profile and Settings. For example, with two object types of which
	 * only one is flagged, the list holds five rows and Profile sits at position 3.
	 */
	private void initializeList() {

		draweritemList = new ArrayList<DrawerItemHolder>();
		DrawerItemHolder row = new DrawerItemHolder();
		String itemName = null;
		Bitmap itemImage;
		itemImage = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_outbox);
		row.setItemImage(itemImage);
		itemName = "Outbox";

		row.setItemName(itemName);
		row.setItemKey(FragmentType.FORMS);
		draweritemList.add(row);

		DrawerItemHolder row1 = new DrawerItemHolder();
		String itemName1 = null;
		Bitmap itemImage1 = null;
		itemImage1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_tasks);
		row1.setItemImage(itemImage1);
		itemName1 = "Tasks";
		row1.setItemName(itemName1);
		row1.setItemKey(FragmentType.TASKS);
		draweritemList.add(row1);

		List<MetaObjectType> list_ObjectType = dHandler.getObjectTypeMetaList();
		int size = list_ObjectType.size();
		if (size > 0) {
			for (MetaObjectType obj : list_ObjectType) {
				String objName = obj.getName();
				DrawerItemHolder row2 = new DrawerItemHolder();
				Bitmap itemImage2 = null;
				itemImage2 = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.icon_contacts);
				row2.setItemImage(itemImage2);
				row2.setItemName(objName);
				row2.setItemKey(FragmentType.OBJECT_TYPE);
				// Records the total number of object types, including those hidden from the menu,
				// so a row shown alone from two types still gets 2.
				row2.setObjectTypeSize(size);
				// parseBoolean yields false for null or any text other than "true" in any case, so
				// a missing setting hides the row.
				boolean showInMenu = Boolean.parseBoolean(obj
						.getFromPluginSettings(SHOW_IN_MENU));
				if (showInMenu)
					draweritemList.add(row2);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		DrawerItemHolder row2 = new DrawerItemHolder();
		String itemName2 = null;
		Bitmap itemImage2 = null;
		itemImage2 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_user);
		row2.setItemImage(itemImage2);
		itemName2 = "Profile";
		row2.setItemName(itemName2);
		row2.setItemKey(FragmentType.PROFILE);
		draweritemList.add(row2);

		DrawerItemHolder row3 = new DrawerItemHolder();
		String itemName3 = null;
		Bitmap itemImage3 = null;
		itemImage3 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_settings);
		row3.setItemImage(itemImage3);
		itemName3 = "Settings";
		row3.setItemName(itemName3);
		row3.setItemKey(FragmentType.SECURITY_SETTINGS);
		draweritemList.add(row3);

	}

	/**
	 * Rebuilds the fragment registry with fresh instances each time the activity resumes,
	 * replacing both fragmentMap and data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerFragments();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppConf.DEBUG)
			Log.v(TAG, "in pause");
		// Clears the forms search box text if that static field is set, so the filter starts empty
		// when the activity returns.
		if (FormsListActivity.searchEditText != null)
			FormsListActivity.searchEditText.setText("");
		if (FormsListActivity.searchEditText != null)
			FormsListActivity.searchEditText.setText("");
	}

	/**
	 * Unbinds and unregisters everything bound or registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connectService);
		unregisterReceiver(objectsReceiver);
		unregisterReceiver(upgradeReciver);
		unregisterReceiver(reportProblemReciever);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the action bar's selected navigation index under STATE_SELECTED_NAVIGATION_ITEM.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Linear search of the menu-only data list; it returns null for any key without a menu
	 * fragment, such as a non-menu type like ADD_FORM.
	 */
	public Map<String, Object> getDataByKey(FragmentType fragmentType) {
		for (Map<String, Object> map : data) {
			MTFragment fragment = (MTFragment) map.get("fragment");
			if (fragmentType == fragment.getKey()) {
				return map;
			}
		}
		return null;
	}

	/** Swaps fragments in the main content view */
	public void selectItem(int position, Map<String, Object> map) {
		Object o = map.get("fragment");
		if (o instanceof MTFragment) {
			MTFragment fragment = (MTFragment) o;
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction tx = fragmentManager.beginTransaction();
			// An ObjectsList is removed and re-added within the same transaction before the
			// replace.
			if (fragment instanceof ObjectsList) {
				tx.remove(fragment);
			}
			tx.replace(R.id.content_frame, fragment);
			// Non-menu fragments are pushed onto the back stack under the name "tag" and menu
			// fragments with no name; both are added either way.
			if (!fragment.isMenu()) {
				tx.addToBackStack("tag");
			} else
				tx.addToBackStack(null);
			tx.commit();
		}
		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position, true);
		setTitle(draweritemList.get(position).getItemName());
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeps mTitle in sync so onDrawerClosed restores the last selected screen's title.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Starts ExternalFragmentHandler with FragmentType.ADD_FORM under the "fragmenttype"
		// extra, then does not return early: the item still goes to the drawer toggle and the
		// superclass.
		if (item.getItemId() == R.id.add_form) {
			Intent add_form = new Intent(this, ExternalFragmentHandler.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("fragmenttype",
					FragmentType.ADD_FORM);
			add_form.putExtras(bundle);
			startActivity(add_form);

		}

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/* The click listener for ListView in the navigation drawer */
	class DrawerItemClickListener implements ListView.OnItemClickListener {
		/**
		 * Last highlighted row, reset to white on the next click; it lives only as long as this
		 * listener instance.
		 */
		View previousview = null;

		@SuppressWarnings("deprecation")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (previousview != null) {
				previousview.setBackgroundColor(Color.WHITE);
			}
			view.setBackgroundColor(getBaseContext().getResources().getColor(
					R.color.login_background));
			previousview = view;
			DrawerItemHolder item = (DrawerItemHolder) parent
					.getItemAtPosition(position);

			selectItem(position, getDataByKey(item.getItemKey()));
		}
	}

	/**
	 * Instantiates each fragment by class name and flags whether it belongs in the drawer menu.
	 * The LinkedHashMap keeps insertion order, so data lists forms, tasks, objects, profile and
	 * settings in that order. A fragment whose getKey matches an earlier one replaces it in the
	 * map.
	 */
	private void registerFragments() {
		fragmentMap = new LinkedHashMap<FragmentType, MTFragment>();
		MTFragment forms = (MTFragment) Fragment.instantiate(this,
				FormsListActivity.class.getName());
		forms.setMenu(true);

		MTFragment dynform = (MTFragment) Fragment.instantiate(this,
				DynamicFormActivity.class.getName());
		dynform.setMenu(false);

		MTFragment settings = (MTFragment) Fragment.instantiate(this,
				SecuritySettingsActivity.class.getName());
		settings.setMenu(true);

		MTFragment tasks = (MTFragment) Fragment.instantiate(this,
				TasksActivity.class.getName());
		tasks.setMenu(true);

		MTFragment taskDetail = (MTFragment) Fragment.instantiate(this,
				TaskDetailActivity.class.getName());
		taskDetail.setMenu(false);

		MTFragment question = (MTFragment) Fragment.instantiate(this,
				ChangeSecurityQuestion.class.getName());
		question.setMenu(false);

		MTFragment reset = (MTFragment) Fragment.instantiate(this,
				ResetPasscode.class.getName());
		reset.setMenu(false);

		MTFragment addForm = (MTFragment) Fragment.instantiate(this,
				AddForm.class.getName());
		addForm.setMenu(false);

		MTFragment profile = (MTFragment) Fragment.instantiate(this,
				ProfileFragment.class.getName());
		profile.setMenu(true);

		MTFragment fragment_detail_readonly = (MTFragment) Fragment
				.instantiate(this, FormDetailFragment.class.getName());
		fragment_detail_readonly.setMenu(false);

		MTFragment objFragment = (MTFragment) Fragment.instantiate(this,
				ObjectsList.class.getName());
		objFragment.setMenu(true);

		// register for call back

		fragmentMap.put(forms.getKey(), forms);
		fragmentMap.put(tasks.getKey(), tasks);
		fragmentMap.put(objFragment.getKey(), objFragment);
		fragmentMap.put(profile.getKey(), profile);
		fragmentMap.put(settings.getKey(), settings);
		fragmentMap.put(dynform.getKey(), dynform);
		fragmentMap.put(addForm.getKey(), addForm);
		fragmentMap.put(taskDetail.getKey(), taskDetail);
		fragmentMap.put(question.getKey(), question);
		fragmentMap.put(reset.getKey(), reset);
		fragmentMap.put(fragment_detail_readonly.getKey(),
				fragment_detail_readonly);
		// Only fragments with isMenu true go into data; the others are reachable only through
		// changeFragment.
		data = new ArrayList<Map<String, Object>>();
		Iterator it = fragmentMap.entrySet().iterator();
		while (it.hasNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			Map.Entry pairs = (Map.Entry) it.next();
			MTFragment fragment = (MTFragment) pairs.getValue();
			if (fragment.isMenu()) {
				map.put("title", fragment.getName());
				map.put("fragment", fragment);
				data.add(map);
			}
		}
	}

	/**
	 * Guards against binding twice; set from bindService's result.
	 */
	private boolean bound;

	/**
	 * Creates the connection once. On connect it casts the binder to IFormUploaderService and
	 * calls refreshAll then submitProfile; a RemoteException is only logged. If bindService
	 * reports failure, a RuntimeException aborts onCreate.
	 */
	private void bindToService() {
		if (connectService == null) {
			connectService = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder s) {

					service = IFormUploaderService.Stub.asInterface(s);
					try {
						service.refreshAll();
						service.submitProfile();
					} catch (RemoteException re) {
						if (AppConf.DEBUG)
							Log.e(TAG, "Error occured while form submission");
					}
				}
			};

		}
		if (!bound) {
			bound = bindService(new Intent(this, FormUploaderService.class),
					connectService, Context.BIND_AUTO_CREATE);
			if (AppConf.DEBUG)
				Log.d(getClass().getSimpleName(), "Bound to service: " + bound);
		}
		if (!bound) {
			if (AppConf.DEBUG)
				Log.e(getClass().getSimpleName(), "Failed to bind to service");
			throw new RuntimeException("Failed to find to service");
		}

	}

	@Override
	public IFormUploaderService getFormUploderService() {
		return service;
	}

	private Map<FragmentType, MTFragment> fragmentMap;

	/**
	 * The type must be registered in fragmentMap, which covers non-menu fragments as well; a null
	 * dataMap becomes an empty map so the fragment always receives a non-null map.
	 */
	@Override
	public void changeFragment(FragmentType type, Map<String, Object> dataMap) {
		MTFragment fragment = fragmentMap.get(type);
		fragment
				.setDataMap(dataMap == null ? new HashMap<String, Object>() : dataMap);
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(android.R.id.content, fragment);
		if (!fragment.isMenu()) {
			tx.addToBackStack("tag");
		} else
			tx.addToBackStack(null);
		tx.commit();
	}

	@Override
	public int getLastSynchId() {
		// Hands callers the R.id.fragment_container layout id.
		return R.id.fragment_container;
	}

	@Override
	public void onBackPressed() {
		// Back always finishes the activity instead of popping the fragment back stack.
		finish();
	}

	/**
	 * Weak references to every fragment attached to this activity, so a tracked fragment can still
	 * be garbage-collected.
	 */
	List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>(); // for
																						// hiding
																						// last
																						// synch
																						// text.

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Attaching a DynamicFormActivity or a ProfileFragment calls getLastSyncFragmant with
		// false.
		fragList.add(new WeakReference<Fragment>(fragment));
		if (fragment instanceof DynamicFormActivity)
			getLastSyncFragmant(false);
		if (fragment instanceof ProfileFragment)
			getLastSyncFragmant(false);

	}

	/**
	 * Returns the attached fragments still alive, skipping cleared references, and as a side
	 * effect commits a separate removal transaction for each LastSyncFragment found.
	 */
	public List<Fragment> getActiveFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for (WeakReference<Fragment> ref : fragList) {
			Fragment f = ref.get();
			if (f != null) {
				ret.add(f);
				if (f instanceof LastSyncFragment) {
					getFragmentManager().beginTransaction().remove(f).commit();
				}
			}
		}
		return ret;
	}

	public BroadcastReceiver reportProblemReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent bintent) {
			// Copies the four string extras into an AlertDialogActivity intent; any absent extra
			// is passed on as null.
			String url = bintent.getStringExtra("url");
			String statuscode = bintent.getStringExtra("statuscode");
			String message = bintent.getStringExtra("message");
			String body = bintent.getStringExtra("body");

			Intent intent = new Intent(context, AlertDialogActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("statuscode", statuscode);
			intent.putExtra("message", message);
			intent.putExtra("body", body);
			startActivity(intent);

		}

	};
	/* For upgrade */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getString("message").equals("error")) {
				proDialog.hide();
				download_flag = false;
				Toast.makeText(context, "Failed. Try again later",
						Toast.LENGTH_SHORT).show();
			} else {
				proDialog = new ProgressDialog(context);
				proDialog.setMessage("Downloading please wait");
				proDialog.setCancelable(false);
				proDialog.show();
				download_flag = true;
			}
		}
	};
	ProgressDialog proDialog;
	/**
	 * True while a download is in progress; it keeps upgradeReciver from showing another update
	 * dialog.
	 */
	boolean download_flag = false;

	public BroadcastReceiver upgradeReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent bintent) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			// Expects "url", "name" and a Boolean "IS_MAJOR" extra; the cast and unboxing of
			// IS_MAJOR fail if it is missing, while CAN_CANCEL defaults to false.
			final String downloadurl = bintent.getExtras().get("url")
					.toString();
			final String filename = bintent.getExtras()
					.getString("name");
			boolean isMajor = (Boolean) bintent.getExtras().get(
					"IS_MAJOR");
			final boolean ismajor = isMajor;
			final boolean cancancel = bintent.getExtras().getBoolean(
					"CAN_CANCEL");
			dialog.setMessage(R.string.update);
			dialog.setPositiveButton(R.string.update_positive_button,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (ismajor && AppConf.DEBUG) {
								Log.d("UPGRADE", "Deleting data");
							}
							// The download runs on a new thread so network and file I/O stay off
							// the main thread.
							Thread t = new Thread(new DownloadUpdate(
									downloadurl, filename, ismajor));
							t.start();

						}
					});
			// A decline button exists only when the broadcast allows cancelling.
			if (cancancel) {
				dialog.setNegativeButton(R.string.update_negative_button,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (AppConf.DEBUG)
									Log.d("UPGRADE", "Dialog count");
								dialog.dismiss();
							}
						});
			}
			// Consumes every key; Back finishes the whole activity and dismisses the dialog rather
			// than just closing it.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						dialog.dismiss();
					}
					return true;
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling a dialog that was not marked cancellable finishes the activity.
					if (!cancancel)
						finish();
				}
			});
			if (!download_flag) {
				Dialog d = dialog.create();
				d.show();
			}
		}
	};

	/**
	 * Holds the url, file name and major flag captured from the upgrade broadcast for use on the
	 * worker thread.
	 */
	class DownloadUpdate implements Runnable {
		String downloadurl;
		String filename;
		boolean ismajor;

		public DownloadUpdate(String downloadurl, String filename,
				boolean isMajor) {
			this.downloadurl = downloadurl;
			this.filename = filename;
			this.ismajor = isMajor;
		}

		public void run() {
			DownloadFromUrl(downloadurl, filename, context);
		}

		/**
		 * Sends a "please wait" message first so the main thread shows progress, then saves the
		 * file under the external storage directory's mobiliteam folder and installs it. Any
		 * exception posts "error" instead.
		 */
		public void DownloadFromUrl(String DownloadUrl, String fileName,
				Context cotx) {
			if (AppConf.DEBUG)
				Log.d("UPGRADE", " download method[" + DownloadUrl + "]");

			try {
				Message msgObj = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("message", "please wait");
				msgObj.setData(b);
				handler.sendMessage(msgObj);

				File root = Environment.getExternalStorageDirectory();
				String filepath = root.getAbsolutePath() + "/mobiliteam";
				if (AppConf.DEBUG)
					Log.v(getClass().getName(), " while downloading filepath["
							+ filepath + "]");
				File dir = new File(filepath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				URL url = new URL(DownloadUrl);
				File file = new File(dir, fileName);
				// Rejects a name that resolves outside the folder: "../x.apk" canonicalises to the
				// parent directory, fails the prefix test and ends in the error message.
				String dirPath = dir.getCanonicalPath() + File.separator;
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("Invalid file name: " + fileName);
				}

				long startTime = System.currentTimeMillis();
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "download begining");
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "download url:" + url);
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "downloaded file name:" + fileName);
				URLConnection ucon = url.openConnection();
				// The 60000 ms (60 s) limit applies only to establishing the connection, not to
				// reading.
				ucon.setConnectTimeout(60000);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				if (AppConf.DEBUG)
					Log.i("UPGRADE", "Download Started");

				byte[] buffer = new byte[1024];
				int current;
				FileOutputStream fos = new FileOutputStream(file);

				// read returns -1 at end of stream; a 2500-byte file is written in chunks of 1024,
				// 1024 and 452 bytes.
				while ((current = bis.read(buffer)) > 0) {

					fos.write(buffer, 0, current);
					if (AppConf.DEBUG)
						Log.i("UPGRADE", "Current " + current);
				}

				fos.flush();
				fos.close();
				if (AppConf.DEBUG)
					Log.d("UPGRADE", "download ready in"
							+ ((System.currentTimeMillis() - startTime) / 1000)
							+ " sec");

				if (ismajor) {
					DatabaseHandler db = new DatabaseHandler(context);
				}
				// Only reached after the file is flushed and closed, so the installer sees a
				// complete file.
				installNow(fileName);

			} catch (IOException e) {
				Message msgObj = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("message", "error");
				msgObj.setData(b);
				handler.sendMessage(msgObj);

				if (AppConf.DEBUG)
					Log.d("UPGRADE", "Error:IOEXCEPTION " + e);
			} catch (Exception e) {
				Message msgObj = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("message", "error");
				msgObj.setData(b);
				handler.sendMessage(msgObj);

				if (AppConf.DEBUG)
					Log.d("UPGRADE", "Error:Exeption: " + e);
			}

		}

		/**
		 * Rebuilds the same path used for the download, opens it with the package-archive MIME
		 * type in a new task, then finishes the activity and kills this process.
		 */
		public void installNow(String apkname) {
			File root = Environment.getExternalStorageDirectory();
			String filepath = root.getAbsolutePath() + "/mobiliteam/"
					+ apkname;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(filepath)),
					"application/vnd.android.package-archive");

			startActivity(intent);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Any object update broadcast rebuilds the drawer so new or re-flagged object types appear.
	 */
	private BroadcastReceiver objectsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mintent) {
			initializeActionBar();
		}
	};

}
