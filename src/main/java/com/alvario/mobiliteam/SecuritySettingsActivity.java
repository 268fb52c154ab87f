/*
 * Shows and stores device settings: the auto-lock timeout, the distance unit, the Bluetooth
 * printer, and the location refresh interval and distance, with links to the security question and
 * passcode screens. onCreateView wires every control, then populateControls loads the saved
 * values. Timeout and unit stay in the controls and fields until onPause writes them through Util.
 * Location choices are written as soon as their dialog is saved, and the location service is then
 * restarted. The printer is picked in BTWrapperActivity, and its name is read back from the
 * "bluetoothPrinterName" database setting when request 8960 returns.
 */
package com.alvario.mobiliteam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_hardware.LocationFinderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.printer.BTWrapperActivity;
import com.alvario.mobiliteam.utils.Util;

public class SecuritySettingsActivity extends MTFragment {

	private View parentView;
	private SharedPreferences sharedPreferences;
	/**
	 * Holds the lock timeout between seekbar changes and onPause; populateControls replaces this
	 * starting value with the stored one.
	 */
	private int timeout = 5;
	private TextView configuredDevice;
	private SeekBar lockTime;
	TextView txtVersion;
	Context mContext;
	Util util;
	Button locationPrefrences;
	Dialog locationDialog;
	Spinner timeSpinner;
	Spinner distanceSpinner;
	/**
	 * Last values picked in the location dialog's spinners, committed to preferences only when
	 * Save is pressed.
	 */
	String stime = "2";
	String sdistance = "10";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = this.getActivity();
		// dbHandler is inherited, and it must be set before populateControls reads the printer
		// name.
		this.dbHandler = new DatabaseHandler(mContext);
		parentView = inflater.inflate(R.layout.security_settings, null);
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity()
						.getApplicationContext());
		this.util = new Util(mContext);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				mContext, R.array.measuretype_array,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Button searchDevice = (Button) parentView
				.findViewById(R.id.searchDevice);
		this.configuredDevice = (TextView) parentView
				.findViewById(R.id.configuredDevice);

		searchDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent BTIntent = new Intent(getActivity()
						.getApplicationContext(), BTWrapperActivity.class);
				BTIntent.putExtra("forDeviceSetup", true);
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult, which matches the code 8960.
				startActivityForResult(BTIntent, 8960);

			}
		});

		lockTime = (SeekBar) parentView.findViewById(R.id.lock_time_seekBar);
		lockTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Ignores the first change, which comes from populateControls()
			int progressChanged = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// After the first call, the seekbar's zero-based progress maps to a timeout one
				// higher: progress 0 gives 1 and progress 4 gives 5, and the label shows the same
				// number.
				if (progressChanged != 0) {
					timeout = progress + 1;
					TextView timer = (TextView) parentView
							.findViewById(R.id.timer_value);
					timer.setText("" + (progress + 1));
				}
				progressChanged = 1;

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		TextView change_question = (TextView) parentView
				.findViewById(R.id.change_question);
		TextView change_passcode = (TextView) parentView
				.findViewById(R.id.change_passcode);

		change_question.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both links open ExternalFragmentHandler and name the fragment it should host
				// through a serializable "fragmenttype" extra.
				Intent question = new Intent(getActivity(),
						ExternalFragmentHandler.class);
				Bundle b = new Bundle();
				b.putSerializable("fragmenttype", FragmentType.SECURITY_QUESTION);
				question.putExtras(b);
				startActivity(question);
			}
		});
		change_passcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent reset = new Intent(getActivity(),
						ExternalFragmentHandler.class);
				Bundle b = new Bundle();
				b.putSerializable("fragmenttype", FragmentType.RESET_PASSCODE);
				reset.putExtras(b);
				startActivity(reset);
			}
		});
		this.locationPrefrences = (Button) parentView
				.findViewById(R.id.btn_location_prefrences);
		this.locationPrefrences.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The choices are strings so they can be matched directly against the stored
				// preference strings.
				String[] time = { "1", "2", "4", "5", "10" };
				String[] distance = { "10", "20", "40", "50", "100", "1000" };
				locationDialog = new Dialog(getActivity());
				locationDialog.setTitle("Location Prefrences");
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_gps_config, null);

				timeSpinner = (Spinner) view
						.findViewById(R.id.dialog_gps_config_Interval_spinner);
				ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(
						mContext, android.R.layout.simple_spinner_item, time);
				timeSpinner.setAdapter(timeAdapter);

				distanceSpinner = (Spinner) view
						.findViewById(R.id.dialog_gps_config_SetRefreshDistance_spinner);
				ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(
						mContext, android.R.layout.simple_spinner_item,
						distance);
				distanceSpinner.setAdapter(distanceAdapter);

				// Preselects the stored value: a refresh time of "4" sits at position 2 of the
				// time array, and a distance of "100" at position 4 of the distance array.
				int position = timeAdapter.getPosition(getStime().trim());
				timeSpinner.setSelection(position);
				timeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								stime = parent.getItemAtPosition(pos)
										.toString();

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}

						});
				position = distanceAdapter.getPosition(getSdistance().trim());
				distanceSpinner.setSelection(position);
				distanceSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int pos, long id) {
								sdistance = parent.getItemAtPosition(pos)
										.toString();

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}

						});
				Button save = (Button) view
						.findViewById(R.id.dialog_gps_config_btnsave);
				save.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString("refreshtime", stime);
						editor.putString("refreshdistance", sdistance);
						// commit writes synchronously, so the new values are stored before the
						// service is restarted below.
						editor.commit();
						try {
							// Stopping and starting LocationFinderService replaces any running
							// instance with one started after the new values are stored; the
							// dialog closes only when both calls succeed.
							getActivity()
									.getApplicationContext()
									.stopService(
											new Intent(
													getActivity(),
													LocationFinderService.class));
							getActivity()
									.getApplicationContext()
									.startService(
											new Intent(
													getActivity(),
													LocationFinderService.class));
							locationDialog.dismiss();
						} catch (Exception e) {
							// On failure the service is started again so that location tracking
							// keeps running, and the dialog stays open.
							getActivity()
									.getApplicationContext()
									.startService(
											new Intent(
													getActivity(),
													LocationFinderService.class));
							if (AppConf.DEBUG) {
								Log.e("SecuritySetting",
										"Error occured during refreshing data");
							}

						}
					}
				});
				locationDialog.setContentView(view);
				// A touch outside does not close the dialog, so it is left through Save or the
				// back key.
				locationDialog.setCanceledOnTouchOutside(false);
				locationDialog.show();
			}
		});

		this.txtVersion = (TextView) parentView
				.findViewById(R.id.txtsettingversion);
		txtVersion.setText("Version: " + Util.getCurrentVersionName());

		populateControls();
		return parentView;
	}

	@Override
	public void onPause() {

		super.onPause();
		// Settings are saved on every pause, including when the user leaves for the passcode or
		// printer screens.
		saveSettings();

	}

	private void saveSettings() {
		util.savePreferences("int", "timeout", timeout);

		RadioGroup units = (RadioGroup) parentView
				.findViewById(R.id.units_radioGroup);
		int unit_id = units.getCheckedRadioButtonId();
		if (unit_id != -1) {
			RadioButton unit = (RadioButton) parentView.findViewById(unit_id);
			// The stored unit is the radio button's label, so the Kms button's label must read
			// "Kms" for populateControls to check it again next time.
			String unit_text = (String) unit.getText();
			util.savePreferences("string", "unit", unit_text);
		}
	}

	private void populateControls() {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Set Auto-lock time
		timeout = sharedPreferences.getInt("timeout", 2);
		TextView timer = (TextView) parentView.findViewById(R.id.timer_value);
		timer.setText("" + timeout);
		lockTime.setProgress(timeout);

		// Check the unit for distance
		RadioButton unit;
		// Any stored unit other than "Kms" checks the miles button; with nothing stored, Kms is
		// chosen.
		if (sharedPreferences.getString("unit", "Kms").equals("Kms"))
			unit = (RadioButton) parentView.findViewById(R.id.kms_radio);
		else
			unit = (RadioButton) parentView.findViewById(R.id.miles_radio);

		unit.setChecked(true);

		// Load the configured device
		String deviceName = dbHandler.getSettings("bluetoothPrinterName");
		// An empty printer setting is shown as "None".
		if (deviceName.equals("")) {
			deviceName = "None";
		}
		this.configuredDevice.setText(deviceName);

	}

	@Override
	public String getName() {
		return "Security Settings";
	}

	@Override
	public FragmentType getKey() {
		return FragmentType.SECURITY_SETTINGS;
	}

	public String getStime() {
		// These defaults match the starting values of stime and sdistance, so a fresh install
		// preselects "2" and "10".
		return sharedPreferences.getString("refreshtime", "2");
	}

	public String getSdistance() {
		return sharedPreferences.getString("refreshdistance", "10");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case 8960:
			try {
				String deviceName = dbHandler
						.getSettings("bluetoothPrinterName");
				// Shows the printer name read from the database after the device screen returns,
				// whatever its result code.
				this.configuredDevice.setText(deviceName);
				this.configuredDevice.invalidate();
			} catch (Exception e) {
				if (AppConf.DEBUG) {
					e.printStackTrace();

				}

			}
			break;

		default:
		}

	}

}
