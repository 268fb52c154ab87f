/*
 * Shows the latest status text that the uploader service broadcasts, in a centred TextView built
 * in code. The text is kept in a static field, so a strip created later starts with the last
 * status any instance saw. The receiver listens only while the fragment is resumed.
 */
package com.alvario.mobiliteam;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;

/**
 * The strip that shows what the sync service is doing, ending with the last sync time. The last
 * status stays for the next strip shown.
 */
public class LastSyncFragment extends Fragment {

	/**
	 * Shared by all instances and empty until the first broadcast.
	 */
	private static String lastStatus = "";
	private TextView statusText;

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a status extra stores null, which the TextView shows as empty
			// text.
			lastStatus = intent.getStringExtra("status");
			statusText.setText(lastStatus);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		statusText = new TextView(getActivity());
		statusText.setGravity(Gravity.CENTER);
		// These padding values are in pixels.
		statusText.setPadding(8, 4, 8, 4);
		statusText.setText(lastStatus);
		return statusText;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(statusReceiver,
				new IntentFilter(FormUploaderService.ACTION_SERVICE_STATUS));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(statusReceiver);
	}
}
