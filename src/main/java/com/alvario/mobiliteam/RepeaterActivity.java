/*
 * Shows one stored object as a form inside this activity, picked by intent extras. onCreate reads
 * the "type" extra; for "object" it loads the record by typeID and keyID through DatabaseHandler,
 * titles the action bar with it and adds the view that FormDataRepeater builds to the main layout.
 * Other types add nothing. The Home button closes the activity.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;
import com.alvario.mobiliteam.controls.FormDataRepeater;

public class RepeaterActivity extends Activity {
	Context context;
	private Object datasource;
	Intent intent;
	private LinearLayout mainLayout;
	private String type = "";
	String TAG = "RepeaterAcitivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_repeater);
		context = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mainLayout = (LinearLayout) findViewById(R.id.repeaterActivity_mainLayout);
		Intent intent = this.getIntent();
		type = intent.getStringExtra("type");
		// The "type" extra must be present, since equalsIgnoreCase is called on it directly; the
		// match ignores case, so "Object" also loads an object.
		if (type.equalsIgnoreCase("object"))
			doForObject(intent);
		else if (type.equalsIgnoreCase("task"))
			doForTask();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.repeater, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Home finishes this activity and returns to whatever started it, without building a
		// parent stack.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	public void doForObject(Intent intent) {

		try {
			String typeID = intent.getStringExtra("typeID");
			String keyID = intent.getStringExtra("keyID");

			DatabaseHandler handler = new DatabaseHandler(context);

			ObjectDetailDb objectinstance = handler
					.getObjectInstanceBy_KEY(typeID, keyID);

			// When no record matches the two keys, nothing is added and the title stays unchanged.
			if (objectinstance != null) {

				this.datasource = objectinstance;

				this.getActionBar().setTitle(objectinstance.getTitle());

				FormDataRepeater repeater = new FormDataRepeater(this);
				View view = repeater.setObjectInstance(objectinstance);

				mainLayout.addView(view);
			}

		} catch (Exception e) {
			// Any failure while loading or building the form is swallowed and logged only in debug
			// builds, which leaves an empty layout.
			if (AppConf.DEBUG) {
				Log.e(TAG, "doForObject :" + e.toString());
			}
		}
	}

	public void doForTask() {

	}

}
