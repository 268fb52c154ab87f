/*
 * Activity that gates the app behind a passcode kept as the lockcode setting in the database. With
 * no lockcode it shows a set-password screen; otherwise it shows an enter-password screen, whose
 * forgot button leads to a hint question and, on a correct answer, back to set-password. Each
 * screen is a freshly inflated layout swapped in with setContentView. A successful set or entry
 * calls hideWidget, which clears the shared shown flag, broadcasts ACTION_WIDGET_HIDE, moves on to
 * MainActivity or simply finishes, and resets the background and screen flags that AppLockManager
 * writes.
 */
package com.alvario.mobiliteam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.alvario.mobiliteam.MainActivity;
import com.alvario.mobiliteam.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LockScreenWidget extends Activity{

	private DatabaseHandler databaseHandler;
	private Context context;
	private Activity activity;
	/**
	 * Static, so it reflects the last show or hide across all instances; it is read through
	 * getWidgetStatus.
	 */
	private static boolean isShown	=	false;
	public static final String ACTION_WIDGET_HIDE="com.cynolin.mobiliteam.utils.ACTION_WIDGET_HIDE";
	private SharedPreferences sharedPreferences;
	private TextView txt_loginbottomline;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context	=	getApplicationContext();
		// Util is built with the application context before its static helpers are used below; the
		// instance itself is not kept.
		new Util(context);
    	activity	=	this;
		databaseHandler = new DatabaseHandler(this);
		this.showWidget();
	}
	
	/**
	 * Method to display the lock screen widget
	 */
    public void showWidget()
    {
				isShown	=	true;
				sharedPreferences	=	
						PreferenceManager.getDefaultSharedPreferences(context);
	    		String passcode = databaseHandler.getSettings("lockcode");
	    		// An empty stored lockcode leads to the set-password screen, and a non-empty one
	    		// to the entry screen.
	    		if(passcode.equals(""))
	    			setPassword();
	    		else
	    			enterPassword();
	    		
    }
		
   public static boolean getWidgetStatus(){
	   return isShown;
   }
	/**
	 * Displays the set password xml and checks for the code
	 */
	private void setPassword(){
		final View container	=	activity.getLayoutInflater().inflate(R.layout.unlock_setpassword, null);
		activity.setContentView(container);
		EditText passcode = (EditText)container.findViewById(R.id.edittext_unlock_password);
		EditText cnfpasscode = (EditText)container.findViewById(R.id.edittext_unlock_cnfpassword);
		passcode.setTypeface(Typeface.DEFAULT);
		passcode.setTransformationMethod(new PasswordTransformationMethod());
		cnfpasscode.setTypeface(Typeface.DEFAULT);
		cnfpasscode.setTransformationMethod(new PasswordTransformationMethod());
		container.findViewById(R.id.buttonClickOK).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClick_OK_setPassword(container);
					}
				});
		
	}

	/**
	 * Displays the enter password xml and checks for password matching
	 */

	private void enterPassword(){
		final View container	=	activity.getLayoutInflater().inflate(R.layout.unlock_enterpassword, null);
		activity.setContentView(container);
		txt_loginbottomline = (TextView)container.findViewById(R.id.txt_login_bottomline);
		// Shows the bottom line text followed by the app's current version name.
		txt_loginbottomline.setText(getResources().
				getString(R.string.login_bottomline)+ " "+ Util.getCurrentVersionName());
		EditText passcode = (EditText)container.findViewById(R.id.edittext_unlock_enterpassword);
		passcode.setTypeface(Typeface.DEFAULT);
		passcode.setTransformationMethod(new PasswordTransformationMethod());
		container.findViewById(R.id.buttonClickForgot).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClick_forgotPassword();
					}
				});
		container.findViewById(R.id.buttonClickOK).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClick_OK_enterPassword(container);
					}
				});
	}
	
	
	
	public void onClick_OK_setPassword(View view)
	{
		EditText etext_password;
		EditText etext_confirmPassword;
		etext_password = (EditText)view.findViewById(R.id.edittext_unlock_password);
		etext_confirmPassword = (EditText)view.findViewById(R.id.edittext_unlock_cnfpassword);
		String sPassword = etext_password.getText().toString();
		String sConfirmPassword = etext_confirmPassword.getText().toString();
		// Length over 4 means at least 5 characters. For example, "abcd" fails with the length
		// message, while "abcde" with confirmation "abcdx" fails with the mismatch message. Only
		// the first field shows errors.
		if(sPassword.length()>4 && sPassword.equals(sConfirmPassword))
		{
			etext_password.setError(null);
			// Stored through Util.hashPasscode, not as typed.
			databaseHandler.updateSettings("lockcode", Util.hashPasscode(sPassword));
			hideSoftKeyboard(etext_password);
			hideSoftKeyboard(etext_confirmPassword);
			hideWidget();
		}
		else if(sPassword.length()< 5 ){
			etext_password.setError("Password must be atleast 5 characters.");
		}
		else{
			etext_password.setError("Passwords not matching.");
		}
	}

	private void onClick_OK_forgotPassword(View view){
		String hintAnswer = databaseHandler.getSettings("HintAnswer");
		EditText etext_hintA = (EditText)view.findViewById(R.id.edittext_unlock_hintA);
		String sHintA = etext_hintA.getText().toString();
		// Exact, case-sensitive match against the stored HintAnswer; on success the set-password
		// screen replaces this one, and its OK button overwrites lockcode.
		if(sHintA.equals(hintAnswer))
		{
			etext_hintA.setError(null);
			setPassword();
		}
		else{
			etext_hintA.setError("Hint Answer incorrect!");
		}
	}
	private void onClick_OK_enterPassword(View view)
	{
		EditText etext_password;
		
		String passcode = databaseHandler.getSettings("lockcode");
	
		// The stored Mobile value is passed to Util.putCustomData on every attempt, before the
		// passcode is checked and whatever the result.
		String sMobile = databaseHandler.getSettings("Mobile");
		Util.putCustomData(sMobile);
		etext_password = (EditText)view.findViewById(R.id.edittext_unlock_enterpassword);
		String sPassword = etext_password.getText().toString();
		// A passcode stored as MD5 before is accepted, and then stored salted.
		boolean storedAsMD5 = passcode.equals(generateMD5Hash(sPassword));
		if(storedAsMD5)
			databaseHandler.updateSettings("lockcode", Util.hashPasscode(sPassword));
		// passcodeMatches is skipped by short-circuiting when the MD5 form matched, since passcode
		// still holds the old stored value.
		if(storedAsMD5 || Util.passcodeMatches(passcode, sPassword))
		{
			hideSoftKeyboard(etext_password);
			etext_password.setError(null);
			hideWidget();
		}
			else{
				etext_password.setError("Password incorrect!");
			}
		
	}
	
	private void onClick_forgotPassword(){
			final View container	=	activity.getLayoutInflater().inflate(R.layout.unlock_forgotpassword, null);
			activity.setContentView(container);
			container.findViewById(R.id.buttonClickGotoEnterPassword).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Going back re-inflates the enter-password screen, dropping anything
							// typed here.
							enterPassword();
						}
					});
			container.findViewById(R.id.buttonClickOK).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onClick_OK_forgotPassword(container);
						}
					});
			String hintQuestion = databaseHandler.getSettings("HintQuestion");
			TextView etext_hintQ = (TextView)container.findViewById(R.id.edittext_unlock_hintQ);
			etext_hintQ.setText(hintQuestion);
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
	 * characters long. Adding 0x100 and dropping the first hex digit keeps a leading zero: byte
	 * 0x0a gives 266, then "10a", then "0a".
	 */
	private String generateMD5Hash(String pass){
		String password = pass;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			if(AppConf.DEBUG)e.printStackTrace();
		}
		md.update(password.getBytes());
		 
		byte byteData[] = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < byteData.length ; i++)
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		return sb.toString();
	}
	
	private void savePreferences(String type, String key, String value){
		databaseHandler.updateSettings(key, value);
	}
	
	public void hideWidget()
	{
		// The flag is cleared and the broadcast sent before finishing, so listeners learn of the
		// unlock even when the activity closes.
		isShown	=	false;
		Intent	broadcastIntent	=	new Intent();
		broadcastIntent.setAction(ACTION_WIDGET_HIDE);
		context.sendBroadcast(broadcastIntent);
		
		// parseBoolean is true only for "true", ignoring case; any other value, including null,
		// counts as not logged in, so that unlock marks the user logged in and opens MainActivity.
		Boolean isLoggedIn = Boolean.parseBoolean(databaseHandler.getSettings("isLoggedIn"));
		if(isLoggedIn)
			finish();
		else
		{
			this.databaseHandler.updateSettings("isLoggedIn", "true");
		Intent mainIntent = new Intent(getBaseContext(),MainActivity.class);
        startActivity(mainIntent);
		finish();
		}
		// Still runs after finish, since finish only schedules the activity to close; both flags
		// are written false.
		setAppBackgroundStatus(false);
		
	}
	
	@Override
	public void finish() {
		// A caller that started this activity for a result always receives RESULT_OK, including
		// when hideWidget closes it.
		setResult(RESULT_OK, new Intent());
		super.finish();
	}

	//Set User to home view on back button press
	@Override
	public void onBackPressed() {
		if(AppConf.DEBUG)Log.d(this.getClass().getName(), "onBackPressed Called");
		// Back opens the home screen instead of calling super, so pressing back never dismisses
		// the lock.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}
	
	private void hideSoftKeyboard(EditText editText){
		InputMethodManager	imm	=	(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	private void setAppBackgroundStatus(boolean status){
		// Writes the same value to both flags that AppLockManager reads.
		SharedPreferences sharedPreferences	=	PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor	=	sharedPreferences.edit();
		editor.putBoolean("isAppInBackground", status);
		editor.putBoolean("isScreenOff", status);
		editor.commit();
	}
}
