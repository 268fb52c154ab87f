/*
 * Loads tasks from the local database, keeps only those each task type's purge setting allows, and
 * shows them in a swipeable list backed by one shared adapter. Broadcasts drive updates: a
 * download broadcast parses the new data off the main thread, writes it to stored rows, reloads
 * the list and starts the distance service with each task's coordinates, whose reply then writes
 * distances onto the listed tasks. tasksList is the list handed to the adapter, while tasklist1
 * holds the last loaded list, which the sort menu reorders before copying it into tasksList.
 * Receivers registered in onCreate are unregistered in onDestroy; the form status receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.alvario.mobiliteam;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.domain.TaskClass;
import com.cynolin.mobiliteam.core.exception.DataConversionException;
import com.cynolin.mobiliteam.core.parsers.DataWrapper;
import com.cynolin.mobiliteam.core.parsers.JsonParser_Tasks;
import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskDb;
import com.cynolin.mobiliteam.lib_persistence.utils.TaskSchemaDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.cynolin.mobiliteam.lib_hardware.LocationDistanceCalculatorService;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.alvario.mobiliteam.utils.SwipeListSettingsManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TasksActivity extends MTFragment {
	/**
	 * Action for formStatusReceiver, registered only while the fragment is resumed.
	 */
	private final String ACTION_UPDATE_FORM_STATUS = "ACTION_UPDATE_FORM_STATUS";
	private static final String TAG = "TAsksActivity";
	/**
	 * Static, so it holds the activity of the most recently created view; receivers and onDestroy
	 * use it after onCreateView has set it.
	 */
	public static Context mContext;
	private View parentView;
	protected ListViewAdapter_Tasks adapter;
	/**
	 * Each toggle is flipped before its sort runs, so starting at true makes the first pick give
	 * the opposite of the true branch.
	 */
	private boolean sortToggle = true;
	private boolean datesortToggle = true;
	public static boolean showGpsAlert;
	private SwipeListView swipeTasksListView;
	private List<TaskClass> tasksList;
	/**
	 * Task type id to schema, loaded once per view creation and read by the adapter and
	 * getPurgeProcessedItem.
	 */
	private Map<Integer, TaskSchemaDb> mapTaskSchema;
	/**
	 * Null until updateListView or a download assigns it; the sort menu reorders this list, not
	 * tasksList.
	 */
	List<TaskClass> tasklist1;

	private MenuItem sortByDate;
	private MenuItem sortByPriority;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must be set first, because the database handler, preferences and adapter below are all
		// built from it.
		this.mContext = getActivity();
		this.spref = PreferenceManager.getDefaultSharedPreferences(mContext);
		this.dbHandler = new DatabaseHandler(mContext);
		parentView = inflater.inflate(R.layout.taskslist_activity, null);
		swipeTasksListView = (SwipeListView) parentView
				.findViewById(R.id.listview_main);
		tasksList = new ArrayList<TaskClass>();
		mapTaskSchema = new HashMap<Integer, TaskSchemaDb>();

		DatabaseHandler dbHandler = new DatabaseHandler(mContext);
		// Replaces the empty map just created, so the adapter receives the stored schemas.
		mapTaskSchema = dbHandler.getAllTaskSchemas();

		// The adapter keeps this tasksList instance, so later code refills it in place rather than
		// replacing it, and then notifies the adapter.
		adapter = new ListViewAdapter_Tasks(mContext, tasksList, mapTaskSchema);

		swipeTasksListView.setAdapter(adapter);
		swipeTasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Ids are gathered in the current display order of tasksList.
					ArrayList<Integer> idList = new ArrayList<Integer>();
					for (TaskClass taskObject : tasksList) {
						int taskId = taskObject.getID();
						idList.add(taskId);
					}

					Intent form_detail = new Intent(getActivity(),
							ExternalFragmentHandler.class);
					form_detail.putIntegerArrayListExtra("tasksortorder",
							idList);
					form_detail.putExtra("tasksortorder", 4);

				} catch (Exception e) {

					if (AppConf.DEBUG)
						Log.e(TAG, "Errorrr: " + e.getMessage());

					Dialog d = new Dialog(mContext);
					TextView tv = new TextView(mContext);
					tv.setText("Network Error" + e.getMessage());
					d.setContentView(tv);
					d.show();
				}
			}
		});

		// Listeners and swipe settings are installed before the first load; updateListView then
		// fills the list synchronously from the database.
		installListViewSwapListeners();
		updateListView();

		return parentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


    // Required for onCreateOptionsMenu to be called and the sort menu to appear.
    this.setHasOptionsMenu(true);
		// These three receivers stay registered until onDestroy, so they update the list even
		// while the fragment is paused.
		registerAppReceiver(tasksReceiver,
				new IntentFilter("ACTION_UPDATE_TASKS"));

		registerAppReceiver(refreshTask, 
        new IntentFilter("TASK_REFRESH_FROM_DB"));
		registerAppReceiver(distanceReceiver,
				new IntentFilter(LocationDistanceCalculatorService.BROADCAST_ACTION_DISTUPDATE));
	}

	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// From API 33 a runtime receiver can be marked not exported, so only broadcasts from this
		// app reach it; before that only senders holding the app's signature permission do.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// A null scheduler runs onReceive on the main thread, which the receivers rely on when
			// they touch the adapter.
			getActivity().registerReceiver(receiver, filter,
					Manifest.permission.APP_BROADCAST, null);
		}
	}

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    super.onCreateOptionsMenu(menu,inflater);

    inflater.inflate(R.menu.sort_menu, menu);
    // References to the date and priority items are kept after inflating the menu.
    sortByDate = menu.findItem(R.id.menu_item_by_Date);
    sortByPriority = menu.findItem(R.id.menu_item_byPriority);

  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any exception while sorting, such as tasklist1 still being null, is logged in debug
		// builds only, and the adapter is still notified below.
		try {
			switch (item.getItemId()) {
			case R.id.menu_item_byDistance:

				// Largest distance first, so distances 5, 2 and 9 end up as 9, 5, 2.
				Collections.sort(tasklist1, new Comparator<TaskClass>() {
					public int compare(TaskClass o1, TaskClass o2) {
						if (o1.getDistance() > o2.getDistance()) {
							return -1;
						} else if (o1.getDistance() == o2.getDistance()) {
							return 0;
						} else {
							return 1;
						}

					}
				});

				tasksList.clear();
				tasksList.addAll(tasklist1);

				break;

			case R.id.menu_item_byPriority:

				// Tasks are bucketed by priority 0, 1 or 2; a task with any other priority lands
				// in no bucket and is left out of tasksList until the next reload.
				List<TaskClass> tl0 = new ArrayList<TaskClass>(); // priority 0
				List<TaskClass> tl1 = new ArrayList<TaskClass>(); // priority 1
				List<TaskClass> tl2 = new ArrayList<TaskClass>(); // priority 2
				for (int i = 0; i < tasklist1.size(); i++) {
					switch (tasklist1.get(i).getPriority()) {
					case 0:
						tl0.add(tasklist1.get(i));
						break;
					case 1:
						tl1.add(tasklist1.get(i));
						break;
					case 2:
						tl2.add(tasklist1.get(i));
						break;
					}

				}

				// The toggle starts true, so the first pick flips it to false and lists priority 0
				// first; the next pick lists priority 2 first.
				sortToggle = !sortToggle;

				tasksList.clear();
				if (sortToggle) {
					tasksList.addAll(tl2);
					tasksList.addAll(tl1);
					tasksList.addAll(tl0);
				} else {
					tasksList.addAll(tl0);
					tasksList.addAll(tl1);
					tasksList.addAll(tl2);
				}

				break;
			case R.id.menu_item_by_Date:

				// The comparator reads this field at compare time, so the flip must come before
				// the sort: the first pick, with the field now false, orders the latest due date
				// first.
				datesortToggle = !datesortToggle;
				Collections.sort(tasklist1, new Comparator<TaskClass>() {

					@Override
					public int compare(TaskClass lhs, TaskClass rhs) {
						int result = 0;
						// Locale.US keeps the numeric parse independent of the device locale; if
						// either due date fails to parse, the pair compares as equal.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss", Locale.US);
						Date dateA;
						try {
							dateA = sdf.parse(lhs.getDueOn());
							Date dateB = sdf.parse(rhs.getDueOn());

							if (datesortToggle) {
								result = dateA.compareTo(dateB);
							} else {
								result = dateB.compareTo(dateA);
							}

						} catch (ParseException e) {
							if (AppConf.DEBUG)
								e.printStackTrace();
						}

						return result;
					}
				});
				tasksList.clear();
				tasksList.addAll(tasklist1);
				break;

			}
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "Option Menu" + e.getMessage());
		}

		// Runs for every menu item, including ones no case matched.
		adapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onResume() {
		super.onResume();
		try {		
			// Paired with the unregister in onPause, so form status broadcasts arrive only while
			// the fragment is in the foreground.
			registerAppReceiver(formStatusReceiver,
					new IntentFilter(ACTION_UPDATE_FORM_STATUS));			
		} catch (Exception e) {		
			if (AppConf.DEBUG)
				e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(formStatusReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// catch keeps onDestroy from failing on it.
			if (tasksReceiver != null) {
				mContext.unregisterReceiver(tasksReceiver);
			}
      if (refreshTask != null) {
        mContext.unregisterReceiver(refreshTask);
      }
			mContext.unregisterReceiver(distanceReceiver);
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
	
	public void onClickTaskBar(View view) {			
	}	

	/**
	 * Runs on the background thread of CreateTaskslist and returns null only when data is null.
	 * Incoming tasks that already have a stored row overwrite it, keeping the stored status,
	 * unless the stored copy is marked deleted; tasks with no stored row are not inserted here.
	 * The list is then rebuilt from all stored rows. A JSONException ends the work and returns
	 * whatever was built so far.
	 */
	private List<TaskClass> getTaskListData(String data) {

		DatabaseHandler dbHandler = new DatabaseHandler(mContext);
		JsonParser_Tasks jsonParser = new JsonParser_Tasks();

		if (AppConf.DEBUG)
			Log.d("ACKProblem",
					"data of task downloaded in TaskActivity is data = " + data);

		List<TaskClass> taskClassList = null;

		if (data != null) {
			taskClassList = new ArrayList<TaskClass>();

			try {

				List<JSONObject> taskObjList = jsonParser.getTaskObjects(data);

				for (JSONObject taskObject : taskObjList) {

					TaskDb taskDb = new TaskDb();
					taskDb.setData(taskObject.toString());
					// ID and CreatedOn are required: getInt and getString throw when they are
					// missing, which stops the whole loop.
					taskDb.setTaskId(taskObject.getInt("ID"));
					String updatedOn = taskObject.getString("CreatedOn");
					taskDb.setTimestamp(updatedOn);
							
					if (taskObject != null) {
						TaskDb taskDbObj = dbHandler.getTask(taskObject
								.getInt("ID"));

						if (taskDbObj != null) {

							String Status = taskDbObj.getStatus();

							// An empty stored status becomes "not done", which the purge filter
							// treats as still pending.
							if (Status.equals("")) {
								taskDb.setStatus("not done");
							} else {
								taskDb.setStatus(Status);
							}

						// The deleted flag is read from the stored copy, not from the incoming
						// object.
						if (!(new JSONObject(taskDbObj.getData())
									.getBoolean("IsDeleted")))
								dbHandler.updateTask(taskDb);

						}

					}

				}

				List<TaskDb> taskList = dbHandler.getAllTasks();
				for (TaskDb task : taskList) {

					TaskClass taskObject = jsonParser.getParsedDataNew(
							new JSONObject(task.getData()), task.getStatus());
					if (taskObject == null)
						continue; // a task the parser refuses is not listed

					// A task is kept when its type does not purge, or when it purges and the
					// status is "not done" in any case; a purging type with status "done" is
					// dropped.
					if (!getPurgeProcessedItem(taskObject.getTaskType_ID()))
						taskClassList.add(taskObject);
					else if (getPurgeProcessedItem(taskObject.getTaskType_ID())
							&& taskObject.getStatus().equalsIgnoreCase(
									"not done"))
						taskClassList.add(taskObject);
				}

			} catch (JSONException e) {	
			}

		}

		return taskClassList;

	}

	/**
	 * Reloads synchronously on the calling thread. Unlike getTaskListData, a row whose JSON fails
	 * only skips that row, because the catch is inside the loop.
	 */
	private void updateListView() {

		JsonParser_Tasks jsonParser = new JsonParser_Tasks();
		List<TaskDb> taskList = dbHandler.getAllTasks();

		List<TaskClass> taskClassList = new ArrayList<TaskClass>();

		for (TaskDb task : taskList) {

			try {
				TaskClass taskObject = jsonParser.getParsedDataNew(
						new JSONObject(task.getData()), task.getStatus());
				if (taskObject == null)
					continue; // a task the parser refuses is not listed

				if (!getPurgeProcessedItem(taskObject.getTaskType_ID()))
					taskClassList.add(taskObject);
				else if (getPurgeProcessedItem(taskObject.getTaskType_ID())
						&& taskObject.getStatus().equalsIgnoreCase("not done"))
					taskClassList.add(taskObject);

			} catch (JSONException e) {
				if (AppConf.DEBUG)
					e.printStackTrace();
			}

		}

		tasksList.clear();
		tasksList.addAll(taskClassList);
		// tasklist1 becomes the freshly built list, separate from tasksList, so later sorts start
		// from database order.
		tasklist1 = taskClassList;
		adapter.notifyDataSetChanged();

	}

	/**
	 * Re-reads the list from the database without any download data.
	 */
	private BroadcastReceiver refreshTask = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			updateListView();
		}
	};

	/**
	 * Returns false when the type has no schema, when its plugin settings lack purgeProcessedItem,
	 * or when they do not parse, because every exception is caught here.
	 */
	private boolean getPurgeProcessedItem(int tasktypeId) {

		boolean purgeProcessedItem = false;

		try {

			if (mapTaskSchema != null && mapTaskSchema.containsKey(tasktypeId)) {

			}

			TaskSchemaDb taskSchemaDb = mapTaskSchema.get(tasktypeId);

			if (taskSchemaDb != null) {

				purgeProcessedItem = new JSONObject(
						taskSchemaDb.getTaskTypePluginSettings())
						.getBoolean("purgeProcessedItem");
			}
			else{
				if (AppConf.DEBUG)
					Log.e(TAG,"In getPurgeProcessedItem taskSchemaDb is NULL");
			}


		} catch (Exception e) {

			if (AppConf.DEBUG)
				Log.e("TAsksActivity getPurgeProcessedItem", e.toString());

		}

		return purgeProcessedItem;
	}

	private BroadcastReceiver tasksReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent intent) {
			if (AppConf.DEBUG) Log.d("TaskReceiver", "In BroadcastReceiver tasksReceiver in TaskActivity ");
			// Only broadcasts that carry download_data start a background load.
			String data = intent.getStringExtra("download_data");
			if (data != null) {
				new CreateTaskslist().execute(data);

			}
		}
	};

	/**
	 * doInBackground does the parsing and database work off the main thread; onPostExecute then
	 * updates the lists and adapter on the main thread.
	 */
	class CreateTaskslist extends AsyncTask<String, String, List<TaskClass>> {

		@Override
		protected List<TaskClass> doInBackground(String... params) {

			List<TaskClass> tasklist = getTaskListData(params[0]);

			return tasklist;
		}

		@Override
		protected void onPostExecute(List<TaskClass> tasklist) {
			// A null result leaves the shown list and tasklist1 unchanged and starts no distance
			// service.
			if (tasklist != null) {
				tasksList.clear();
				tasksList.addAll(tasklist);
				tasklist1 = tasklist;
				adapter.notifyDataSetChanged();

				// Task id mapped to latitude and longitude strings; HashMap is Serializable, so it
				// can travel as an intent extra, and the service's reply comes back through
				// distanceReceiver.
				HashMap<Integer, String[]> geoLocMap = new HashMap<Integer, String[]>();
				for (TaskClass taskObj : tasklist) {
					String latitude = taskObj.getLatitude();
					String longitude = taskObj.getLongitude();

					geoLocMap.put(taskObj.getID(), new String[] { latitude,
							longitude });
				}
				mContext.startService(new Intent(mContext, LocationDistanceCalculatorService.class)
						.putExtra("geoLocMap", geoLocMap));

			}

			super.onPostExecute(tasklist);
		}
	}

	// Puts the distances the distance service worked out on the listed tasks
	private BroadcastReceiver distanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unchecked")
			HashMap<Integer, Float> distMap = (HashMap<Integer, Float>) intent.getSerializableExtra("distMap");
			for (TaskClass task : tasksList) {
				if (distMap.containsKey(task.getID()))
					task.setDistance(distMap.get(task.getID()));
			}
			adapter.notifyDataSetChanged();
		}
	};

	// Refreshes the list when a form status update is broadcast
	private BroadcastReceiver formStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int taskId = intent.getIntExtra("taskId", 0);
			int formSchemaId = intent.getIntExtra("formSchemaId", 0);
			String formStatus = intent.getStringExtra("formstatus");

			if (AppConf.DEBUG)
				Log.d("ACKFORM", "Broadcast recived");

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	// SwipeListView related methods
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void installListViewSwapListeners() {

		// Multi-select mode exists only from API 11, so the action mode callbacks below occur only
		// there.
		if (Build.VERSION.SDK_INT >= 11) {
			swipeTasksListView
					.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		}

		if (Build.VERSION.SDK_INT >= 11) {
			swipeTasksListView
					.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

						@Override
						public void onItemCheckedStateChanged(ActionMode mode,
								int position, long id, boolean checked) {
							// The title shows the count the list view reports after each check
							// change.
							mode.setTitle("Selected ("
									+ swipeTasksListView.getCountSelected()
									+ ")");
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							switch (item.getItemId()) {
							case R.id.menu_delete:
								swipeTasksListView.dismissSelected();
								return true;
							default:
								return false;
							}
						}

						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							mode.getMenuInflater().inflate(
									R.menu.menu_choice_items, menu);
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							swipeTasksListView.unselectedChoiceStates();
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							// Returning false tells the framework the action menu was not changed.
							return false;
						}
					});
		}

		swipeTasksListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {

			}

			@Override
			public void onClosed(int position, boolean fromRight) {

			}

			@Override
			public void onListChanged() {

			}

			@Override
			public void onMove(int position, float x) {

			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {

			}

			@Override
			public void onStartClose(int position, boolean right) {

			}

			@Override
			public void onClickFrontView(int position) {

				// position indexes into tasksList in its current order, which may be sorted or
				// have dismissed rows removed.
				Map<String, Object> dataMap = new HashMap<String, Object>();

				dataMap.put("position", position);
				dataMap.put("taskslist", new DataWrapper(tasksList));

				Intent form_detail = new Intent(getActivity(),
						ExternalFragmentHandler.class);
				
				Bundle b = new Bundle();

				b.putSerializable("fragmenttype", FragmentType.TASK_DETAIL);
				b.putSerializable("dataMap", (Serializable) dataMap);
				form_detail.putExtras(b);			

				startActivity(form_detail);
				
			}

			@Override
			public void onClickBackView(int position) {
				if (AppConf.DEBUG)
					Log.d("swipe", String.format("onClickBackView %d", position));

			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {

				// Positions arrive in descending order, so each removal leaves the lower indexes
				// still to be removed in place; for example, 5 and 2 remove index 5, then index 2.
				// Rows are removed from tasksList only, so the next sort or reload brings them
				// back.
				for (int position : reverseSortedPositions) {
					tasksList.remove(position);
				}
				adapter.notifyDataSetChanged();
			}

		});
		// Swipe settings are applied after the listeners are set.
		reload();
	}

	private void reload() {
		// Offsets are stored in dp and converted to pixels for the list view.
		SwipeListSettingsManager settings = SwipeListSettingsManager
				.getInstance();
		swipeTasksListView.setSwipeMode(settings.getSwipeMode());
		swipeTasksListView.setSwipeActionLeft(settings.getSwipeActionLeft());
		swipeTasksListView.setSwipeActionRight(settings.getSwipeActionRight());
		swipeTasksListView.setOffsetLeft(convertDpToPixel(settings
				.getSwipeOffsetLeft()));
		swipeTasksListView.setOffsetRight(convertDpToPixel(settings
				.getSwipeOffsetRight()));
		swipeTasksListView.setAnimationTime(settings.getSwipeAnimationTime());
		swipeTasksListView.setSwipeOpenOnLongPress(settings
				.isSwipeOpenOnLongPress());
	}

	private int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// One dp is one pixel at 160 dpi, so 80 dp at 320 dpi gives 160 px; the cast truncates any
		// fraction.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	@Override
	public String getName() {
		return "Tasks";
	}

	@Override
	public FragmentType getKey() {
		return FragmentType.TASKS;
	}

	/**
	 * Looks up the descType template in the schema details and fills it from the task data; any
	 * JSON or conversion error yields an empty string.
	 */
	private String getDescription(String tasksdata, String descType,
			String taskSChemaDetails) {

		String replaceData = "";
		try {
			JSONObject jformData = new JSONObject(tasksdata);
			JSONObject jdetails = new JSONObject(taskSChemaDetails);
			String data = jdetails.getString(descType);
			replaceData = replaceTokens(data, jformData);

		} catch (JSONException e) {
			if (AppConf.DEBUG)
				Log.e(TAG, e.getMessage());
		} catch (DataConversionException e) {
			if (AppConf.DEBUG)
				Log.e(TAG, e.getMessage());
		}

		return replaceData;

	}

	private String replaceTokens(String data, JSONObject jformData)
			throws DataConversionException {

		// A null or empty template returns an empty string without reading the form data.
		if (data != null && !data.isEmpty()) {
			try {
				Iterator itr = jformData.keys();
				String key = "";
				String value = "";
				while (itr.hasNext()) {

					key = itr.next().toString();
					try {
						value = jformData.getString(key);
					} catch (JSONException e) {
						value = "";
					}
					// Each form key replaces its lowercase placeholder, so key "Name" with value
					// "Bob" turns "[form.name]" into "Bob"; a value getString cannot read becomes
					// an empty string.
					data = data.replace("[form." + key.toLowerCase() + "]",
							value);
				}

				// Only the first substring(text,a,b) match is replaced; substring(ABCDEF,1,3)
				// becomes input.substring(1, 3), which is "BC". Any exception, such as an out of
				// range index, becomes a DataConversionException.
				String patternSubstring = "substring\\((.+),([0-9]+),([0-9]+)\\)";

				Pattern p = Pattern.compile(patternSubstring);
				Matcher m = p.matcher(data);
				if (m.find()) {
					String input = m.group(1);
					int index = Integer.parseInt(m.group(2));
					int length = Integer.parseInt(m.group(3));

					String sub = data.substring(m.start(), m.end());
					data = data.replace(sub, input.substring(index, length));
				}

			} catch (Exception e) {
				throw new DataConversionException(
						"Exception occured during conversion of " + data);
			}

		} else {
			return "";
		}

		return data;

	}

}
