/*
 * Shows a date, time or date-and-time field as a tappable TextView that opens pickers instead of
 * taking typed input. The mode given to the constructor selects the hint, which picker opens, how
 * setValue formats text, and which checks isValid runs. In date and datetime modes a date dialog
 * starts on today's date, and DateSetListener writes dd/mm/yyyy. In datetime mode that listener
 * also keeps the date in datetimeboth and opens a time dialog, whose TimeSetListener appends
 * HH:mm. isValid checks the shape of the text, whether the field is required and, for dates, min
 * and max limits read through DateValidations, reporting problems on the field and in toasts.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_userinterface.utils.DateValidations;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONObject;

public class FormDatePicker extends FormWidget {

	protected String TAG = this.getClass().getName();

	protected JSONObject _options;
	protected Map<String, String> _propmap;
	protected TextView _label;
	protected TextView _input;
	protected String description = "";
	/**
	 * Holds the date picked in datetime mode so the time listener can append " HH:mm"; only a new
	 * date choice replaces it.
	 */
	private String datetimeboth = "";

	protected TextView txtDescription;
	protected ArrayAdapter<String> _adapter;

	private String mode = "";
	/**
	 * Returned by getDefaultValue; setDefaultValue only stores it and never writes it into _input.
	 */
	private String defaulValue = "";
	TimePickerFragment time;

	public FormDatePicker(Context context, String name, String mode,
						  JSONObject propertyJson) {
		super(context, name);

		// Any exception here is swallowed and printed only in debug builds. If propertyJson is
		// null, setMode is skipped, mode stays empty, and isValid then falls through to returning
		// true.
		try {

			_label = new TextView(context);
			_label.setText(getDisplayText());
			_label.setLayoutParams(FormCreator.defaultLayoutParams);
			_label.setTypeface(null, Typeface.BOLD);

			_input = new TextView(context);
			_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calender, 0);

			_input.setPadding(10, 10, 10, 10);
			_input.setBackgroundResource(R.drawable.shape_login_edittext);
			_input.setLayoutParams(FormCreator.defaultLayoutParams);
			_input.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					_input.setError(null);
					showDatePicker();
				}
			});

			txtDescription = new TextView(context);
			txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			txtDescription.setLayoutParams(FormCreator.defaultLayoutParams);
			txtDescription.setTypeface(null, Typeface.ITALIC);

			// txtDescription is not added here; setDescription adds it only when it has text.
			_layout.addView(_label);
			_layout.addView(_input);

			// Either key may be missing; it then stays null.
			validationExpression = propertyJson
					.optString("Validation Expression", null);
			validationMessage = propertyJson.optString("Validation Message", null);

			this.setMode(mode);
			if (mode.equalsIgnoreCase("time")) {
				_input.setHint("HH:mm");
			} else {
				_input.setHint("dd/mm/yyyy");
			}

		} catch (Exception ex) {
			if (AppConf.DEBUG) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public String getValue() {
		// The value is whatever the pickers or setValue last wrote into the visible text.
		String value = _input.getText().toString();

		return value;
	}

	@Override
	public void setValue(String value) {

        // Null or empty input leaves the current text unchanged.
        if (!(value == null || value.equals(""))) {
            String vl = "";
            if ((this.getMode().equalsIgnoreCase("date")
                    || this.getMode().equalsIgnoreCase("datetime"))
                    && value.matches("[0-9][0-9]/[0-9][0-9]/[0-9][0-9][0-9][0-9]( [0-9][0-9]:[0-9][0-9])?")) {
                // A saved date, or date and time, is shown as it was stored.
                vl = value;
            } else if (this.getMode().equalsIgnoreCase("date")
                    || this.getMode().equalsIgnoreCase("datetime")) {
                // Any other text is resolved by DateValidations.getRelativeDate with offset 0 and
                // then formatted by getDateFormate; those helpers decide which forms they accept.
                vl = DateValidations.getDateFormate(DateValidations
                        .getRelativeDate(value, 0));
                // In datetime mode the current clock time is appended with zero padding, so 9:05
                // becomes " 09:05".
                if (this.getMode().equalsIgnoreCase("datetime")) {
                    Calendar _calender = Calendar.getInstance();
                    int hourOfDay = _calender.get(Calendar.HOUR_OF_DAY);
                    int minute = _calender.get(Calendar.MINUTE);
                    String timeFormate = hourOfDay + "";
                    String minuteFormate = minute + "";

                    if (hourOfDay < 10) {
                        timeFormate = "0" + hourOfDay;
                    }
                    if (minute < 10) {
                        minuteFormate = "0" + minute;
                    }

                    vl += " " + timeFormate + ":" + minuteFormate;
                }
            } else if (this.getMode().equalsIgnoreCase("time")) {
                vl = value;
            }

            // If no branch produced text, for example in an unknown mode, the field keeps its old
            // contents.
            if (!(vl == null || vl.equals(""))) {
                _input.setText(vl);
            }

        }
	}

	public void setDefaultValue(String value) {
		defaulValue = value;
	}

	@Override
	public void setToggleHandler(FormCreator.FormWidgetToggleHandler toggleHandler) {

		super.setToggleHandler(toggleHandler);
	}

	@SuppressLint("DefaultLocale")
	private void showDatePicker() {

		// A picker opens only if context is an Activity; otherwise a tap does nothing.
		if (this.getMode().equalsIgnoreCase("time")) {
			Integer sdkversion = Build.VERSION.SDK_INT;
			if (sdkversion >= 4) {
				time = new TimePickerFragment();
				TimeSetListener timelistener = new TimeSetListener(_input);
				time.setCallBack(timelistener);

				if (context instanceof Activity) {
					time.show(((Activity) context).getFragmentManager(),
							"Time Picker");
				}
			}
		} else {

			// Get default select date
			Calendar _calender = Calendar.getInstance();

			// Creating a Bundle object
			Bundle b = new Bundle();

			// Storing the data in bundle
			b.putInt("year", _calender.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
			b.putInt("month", _calender.get(Calendar.MONTH));
			b.putInt("day", _calender.get(Calendar.DATE));

			DateSetListener datelistener = new DateSetListener(_input);

			// At SDK 4 and above the framework DialogFragment is used. Below that the
			// support-library fragment is used, and it needs context to be a FragmentActivity to
			// pass the cast.
			Integer sdkversion = Build.VERSION.SDK_INT;
			if (sdkversion >= 4) {

				DatePickerFragment date = new DatePickerFragment();
				date.setArguments(b);

				date.setCallBack((android.app.DatePickerDialog.OnDateSetListener) datelistener);

				if (context instanceof Activity) {
					date.show(((Activity) context).getFragmentManager(),
							"Date Picker");
				}

			} else {
				DatePickerFragmentDG date = new DatePickerFragmentDG();
				date.setArguments(b);

				date.setCallBack((android.app.DatePickerDialog.OnDateSetListener) datelistener);
				if (context instanceof Activity) {
					date.show(((FragmentActivity) context)
							.getSupportFragmentManager(), "Date Picker");
				}

			}

		}

	}

	@Override
	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}

	@Override
	public boolean isValid() {
		boolean valid = false;
		// Date mode needs a value only when the field is required. An empty text splits into one
		// part and fails.
		if (this.getMode().equalsIgnoreCase("date")) {
			String currentdate = this.getValue();

			Calendar _datecalender = new GregorianCalendar();

			// Text such as "07/11/" followed by a year splits into three parts. A part that is not
			// a number throws NumberFormatException out of isValid, because the parsing is not
			// guarded.
			String[] currentdatearray = currentdate.split("/");
			if (currentdatearray.length == 3) {
				// Calendar months count from 0.
				_datecalender.set(Integer.parseInt(currentdatearray[2]),
						Integer.parseInt(currentdatearray[1]) - 1,
						Integer.parseInt(currentdatearray[0]));

				// GregorianCalendar is lenient and rolls day 32 into the next month, so
				// validateMinMaxValue checks the day and month limits separately.
				valid = validateMinMaxValue(_datecalender, currentdatearray);
			} else if (!this.isRequired() && currentdate.equals("")) {
				valid = true;
			} else {
				_input.setError("Please select date ");
				showToast("Please select date ");
				valid = false;
			}

		} else if (this.getMode().equalsIgnoreCase("time")) {
			// Time mode only checks that a required field is not empty; it does not check the
			// format.
			if (this.isRequired()) {
				if (!(this.getValue().equalsIgnoreCase(""))) {
					valid = true;
				} else {
					_input.setError("field is required");
					showToast("field is required");
					valid = false;
				}
			} else {

				valid = true;
			}

		} else if (this.getMode().equalsIgnoreCase("datetime")) {
			// The exact "dd/mm/yyyy HH:mm" shape is enforced only when the field is required, so
			// an optional field passes with any text.
			if (this.isRequired()) {
				if (!(this.getValue().equalsIgnoreCase(""))) {
					String regularExpressionDateTime = "[0-9][0-9]/[0-9][0-9]/[0-9][0-9][0-9][0-9] [0-9][0-9]:[0-9][0-9]";

					if (this.getValue().matches(regularExpressionDateTime)) {
						valid = true;
					} else {
						_input.setError("Enter proper date time");
						showToast(getDisplayText()
								+ ": Enter proper date time");
						valid = false;
					}
				} else {
					_input.setError("Enter proper date time");
					showToast("field is required");
					valid = false;
				}
			} else {
				valid = true;
			}
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Compares the chosen date with the min and max limits through DateValidations.validate. The
	 * code treats -1 as before the minimum and 1 as after the maximum. A limit that is empty or
	 * "null" leaves its result at 0, which passes.
	 */
	private boolean validateMinMaxValue(Calendar _datecalender,
										String[] currentdatearray) {
		boolean valid = false;
		try {
			String minDate = this.getMinDate();
			String maxDate = this.getMaxDate();

			int validateMinDate = 0;
			int validateMaxDate = 0;

			if (!(minDate.equals("") || minDate.equals("null"))) {
				validateMinDate = DateValidations.validate(_datecalender,
						minDate);
			}
			if (!(maxDate.equals("") || maxDate.equals("null"))) {
				validateMaxDate = DateValidations.validate(_datecalender,
						maxDate);
			}

			// Passes when the min result is 0 or more and the max result is 0 or less.
			if (validateMinDate > -1 && validateMaxDate < 1) {
				valid = true;
			} else {
				valid = false;
			}

			if (validateMinDate == -1) {
				String avoiddate = DateValidations
						.getDateFormate(DateValidations.getRelativeDate(
								this.getMinDate(), 0));

				_input.setError("Date should be minimum " + avoiddate);
				showToast("Date should be minimum " + avoiddate);
			}

			// If both limits fail, this setError call replaces the minimum message on the field,
			// although both toasts still appear.
			if (validateMaxDate == 1) {
				String avoiddate = DateValidations
						.getDateFormate(DateValidations.getRelativeDate(
								this.getMaxDate(), 0));

				_input.setError("Date should be maximum " + avoiddate);
				showToast("Date should be maximum " + avoiddate);
			}

			int _selectedDay = Integer.parseInt(currentdatearray[0]);
			int _selectedMonth = Integer.parseInt(currentdatearray[1]);

			// Only upper bounds are checked here; a day of 45 or a month of 13 fails even when the
			// limit checks passed.
			if (_selectedDay > 31 || _selectedMonth > 12) {
				valid = false;
				_input.setError("Please enter date in dd/mm/yyyy format");
				showToast("Please enter date in dd/mm/yyyy format");
			}
		} catch (Exception e) {
			// After an exception the method returns valid as it was last assigned before the
			// throw.
			Log.e("FormDatePicker validateMinMaxValue", e.toString());
		}

		return valid;
	}

	private void showToast(String validationMessage) {

		Toast.makeText(context, validationMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Support-library date dialog used below SDK 4. setArguments also copies year, month and day
	 * into fields that onCreateDialog reads, so it must run before show.
	 */
	public static class DatePickerFragmentDG extends
			android.support.v4.app.DialogFragment {

		private int year;
		private int month;
		private int day;
		private DatePickerDialog.OnDateSetListener ondateSet;

		public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
			ondateSet = ondate;
		}

		@SuppressLint("WrongCall")
		public void setArguments(Bundle args) {
			super.setArguments(args);
			year = args.getInt("year");
			month = args.getInt("month");
			day = args.getInt("day");
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {

			return new DatePickerDialog(getActivity(), ondateSet, year, month,
					day);
		}
	}

	/**
	 * Framework version of the same date dialog, used at SDK 4 and above, with the same
	 * requirement that setArguments runs before show.
	 */
	public static class DatePickerFragment extends DialogFragment {

		private int year;
		private int month;
		private int day;
		DatePickerDialog.OnDateSetListener ondateSet;

		public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
			ondateSet = ondate;
		}

		@SuppressLint("WrongCall")
		public void setArguments(Bundle args) {
			super.setArguments(args);
			year = args.getInt("year");
			month = args.getInt("month");
			day = args.getInt("day");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			return new DatePickerDialog(getActivity(), ondateSet, year, month,
					day);
		}
	}

	/**
	 * Static, so it is shared by every TimePickerFragment in the process. It is set when a time
	 * dialog is created and cleared when its fragment detaches.
	 */
	public static boolean isFired = false;

	public static class TimePickerFragment extends DialogFragment {

		TimePickerDialog.OnTimeSetListener ontimeset;

		public void setCallBack(TimePickerDialog.OnTimeSetListener ontimeset) {
			this.ontimeset = ontimeset;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			isFired = false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			TimePickerDialog tmdialog = null;
			// A back press or an outside tap does not dismiss this dialog.
			setCancelable(false);
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Only one time picker dialog is created until this fragment detaches
			if (!isFired) {
				tmdialog = new TimePickerDialog(getActivity(), ontimeset,
						hour, minute,
						android.text.format.DateFormat
								.is24HourFormat(getActivity()));
				isFired = true;
			}

			return tmdialog;

		}

	}

	class TimeSetListener implements TimePickerDialog.OnTimeSetListener,
			SearchManager.OnCancelListener {

		TextView _input;

		public TimeSetListener(TextView childview) {

			_input = childview;
		}

		public void onCancel() {

		}

		/**
		 * Zero-pads both parts, so hour 7 and minute 5 give "07:05".
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			String minuteFormate = minute + "";
			String timeFormate = hourOfDay + "";
			if (minute < 10) {
				minuteFormate = "0" + minute;
			}

			if (hourOfDay < 10) {
				timeFormate = "0" + hourOfDay;
			}

			String aTime = timeFormate + ":" + minuteFormate;
			_input.setText(aTime);

			if (getMode().equalsIgnoreCase("datetime")) {

				// If the chosen time already appears in datetimeboth, it is not appended again. A
				// different time appends another " HH:mm", because only a new date resets
				// datetimeboth.
				if (!datetimeboth.contains(aTime)) {
					datetimeboth = datetimeboth + " " + aTime;
				}
				_input.setText(datetimeboth);

			}

		}
	}

	class DateSetListener implements DatePickerDialog.OnDateSetListener {

		private TextView _input;
		TimePickerFragment timePicker;

		DateSetListener(TextView inputText) {
			_input = inputText;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			// The picker gives zero-based months, so a month index of 2 with day 5 becomes
			// "05/03/" followed by the year.
			monthOfYear = monthOfYear + 1;

			String dateFormate = dayOfMonth + "";
			String monthFormate = monthOfYear + "";

			if (dayOfMonth < 10) {
				dateFormate = "0" + dateFormate;
			}
			if (monthOfYear < 10) {
				monthFormate = "0" + monthFormate;
			}

			String sdate = dateFormate + "/" + monthFormate + "/" + year;

			_input.setText(sdate);
			// In datetime mode, picking a date opens the time dialog, which completes the value.
			if (getMode().equalsIgnoreCase("datetime")) {
				datetimeboth = sdate;

				Integer sdkversion = Build.VERSION.SDK_INT;
				if (sdkversion >= 4) {
					timePicker = new TimePickerFragment();
					TimeSetListener timelistener = new TimeSetListener(_input);
					timePicker.setCallBack(timelistener);

					if (context instanceof Activity) {
						timePicker.show(
								((Activity) context).getFragmentManager(),
								"Time Picker");
					}
				}

			}
		}
	}

	@Override
	public String getDefaultValue() {
		return defaulValue;
	}

	@Override
	public void setDescription(String value) {
		description = value;
		// The literal "null" counts as empty, and the description view is added to the layout only
		// when it has text.
		if (!(description.equals("") || description.equals("null"))) {
			txtDescription.setText(value);
			_layout.addView(txtDescription);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public void removeFocus() {
	}

	/**
	 * Field initializers run before the constructor body, so the value read from propertyJson is
	 * not overwritten by this null.
	 */
	private String validationExpression = null;

	public String getValidationExpression() {
		return validationExpression;
	}

	public void setValidationExpression(String validationExpression) {
		this.validationExpression = validationExpression;
	}

	private String validationMessage = null;

	public String getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(String validationMessage) {
		this.validationMessage = validationMessage;
	}

	@Override
	public void setError(String message) {
		// Shows the message as an error on the input field.
		_input.setError(message);
	}
}
