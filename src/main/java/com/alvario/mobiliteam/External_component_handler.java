/*
 * Bare activity whose onCreate only calls the superclass and reads the intent's extras into a
 * local bundle.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.os.Bundle;

public class External_component_handler extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
	}

}
