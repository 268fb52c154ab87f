/*
 * Lets the user change the lock passcode through three masked fields. Submit checks the old
 * passcode against the stored "lockcode" setting and requires a new passcode of at least five
 * characters, typed twice alike. On success it stores a hash of the new passcode in both shared
 * preferences and the database settings, then closes the host activity. Cancel closes the activity
 * without saving. Errors are shown on the fields themselves.
 */
package com.alvario.mobiliteam;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResetPasscode extends MTFragment {

	private View parentView;
	EditText old_passcode;
	EditText new_passcode;
	EditText confirm_passcode;
	Util util;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.mContext = this.getActivity();
		parentView = inflater.inflate(R.layout.reset_passcode, null);
		getActivity().getActionBar().setTitle("Reset Passcode");
		this.util = new Util(this.mContext);
		old_passcode = (EditText) parentView
				.findViewById(R.id.editText_old_passcode);
		new_passcode = (EditText) parentView
				.findViewById(R.id.editText_new_passcode);
		confirm_passcode = (EditText) parentView
				.findViewById(R.id.editText_confirm_passcode);
		Button cancel_passcode = (Button) parentView
				.findViewById(R.id.button_cancel_reset_passcode);
		Button submit_passcode = (Button) parentView
				.findViewById(R.id.button_submit_reset_passcode);

		// Each field masks its text with dots through PasswordTransformationMethod while keeping
		// the default typeface.
		old_passcode.setTypeface(Typeface.DEFAULT);
		old_passcode.setTransformationMethod(new PasswordTransformationMethod());
		new_passcode.setTypeface(Typeface.DEFAULT);
		new_passcode.setTransformationMethod(new PasswordTransformationMethod());
		confirm_passcode.setTypeface(Typeface.DEFAULT);
		confirm_passcode
				.setTransformationMethod(new PasswordTransformationMethod());

		submit_passcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		cancel_passcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ResetPasscode.this.getActivity().finish();

			}
		});

		return parentView;
	}

	public void submit() {

		boolean pass = true;

		String old = String.valueOf(old_passcode.getText());
		String newP = String.valueOf(new_passcode.getText());
		String cnf = String.valueOf(confirm_passcode.getText());

		PreferenceManager.getDefaultSharedPreferences(this.mContext);

		DatabaseHandler databaseHandler = new DatabaseHandler(this.getActivity());

		// Reset Password Setting
		String lockcode = databaseHandler.getSettings("lockcode");
		String entered_passcode = generateMD5Hash(old.trim());
		// A passcode stored as MD5 before a salted one still counts.
		boolean oldMatches = lockcode.equals(entered_passcode)
				|| Util.passcodeMatches(lockcode, old.trim());

		// Only the trimmed old passcode is compared, so surrounding spaces are ignored, and a
		// blank entry is rejected whatever the match result.
		if (!(old.trim().length() == 0) && oldMatches) {
			old_passcode.setError(null);
		} else {
			old_passcode.setError("Invalid passcode");
			pass = false;
		}

		// The new passcode is not trimmed, so spaces count toward the five characters and go into
		// the stored hash. A wrong old passcode also fails this check, so both fields show errors
		// together; both checks always run before pass is read.
		if ((newP.length() >= 5) && newP.equals(cnf)
				&& oldMatches) {
			new_passcode.setError(null);
		} else {
			new_passcode
					.setError("Your passwords must match and must be 5 characters in length.");
			pass = false;
		}

		if (pass) {
			// The same hash goes to shared preferences and to the database "lockcode" setting, and
			// the next submit reads the database copy.
			String hash = Util.hashPasscode(newP);
			util.savePreferences("string", "lockcode", hash);
			databaseHandler.updateSettings("lockcode", hash);
			this.getActivity().finish();
		}

	}

	/**
	 * Generate a MD5 Hash for password
	 * 
	 * @param pass
	 * @return
	 */
	private String generateMD5Hash(String pass) {
		String etext_password = pass;
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			if (AppConf.DEBUG) {
				e.printStackTrace();
			}
		}

		// getBytes uses the platform default charset, so non-ASCII passcodes hash according to it.
		md.update(etext_password.getBytes());
		byte byteData[] = md.digest();

		// convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which gives a
		// zero-padded byte: 0x0a becomes 266, then "10a", then "0a". A 16-byte digest yields 32
		// characters.
		for (int i = 0; i < byteData.length; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public String getName() {
		return "Reset Passcode";
	}

	@Override
	public FragmentType getKey() {
		// SecuritySettingsActivity opens this fragment by passing this same value as its
		// "fragmenttype" extra.
		return FragmentType.RESET_PASSCODE;
	}
}
