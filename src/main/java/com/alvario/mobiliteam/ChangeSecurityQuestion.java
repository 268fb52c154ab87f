/*
 * A fragment form for replacing the security hint question and answer. submit rejects blank input,
 * writes both values into the most recent profile and into the settings table, marks the profile
 * "unsent", asks the service from getService() to submit the profile, and then closes the host
 * activity.
 */
package com.alvario.mobiliteam;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cynolin.mobiliteam.core.util.AppConf;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;
import com.alvario.mobiliteam.utils.Util;

public class ChangeSecurityQuestion extends MTFragment {

	Util util;
	EditText question_box, answer_box;
	private Context mContext;
	private View parentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// Inflated without a parent, so layout parameters from a container are not applied to the
		// root view.
		parentView = inflater.inflate(R.layout.change_security_question, null);
		getActivity().getActionBar().setTitle("Change Security Question");

		util = new Util(mContext);
		question_box = (EditText) parentView.findViewById(R.id.edittext_new_question);
		answer_box = (EditText) parentView.findViewById(R.id.edittext_new_answer);

		Button submit = (Button) parentView.findViewById(R.id.button_submit_question);
		Button cancel = (Button) parentView.findViewById(R.id.button_cancel_question);

		submit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the whole host activity rather than popping this fragment.
				getActivity().finish();
			}
		});
		return parentView;
	}

	/**
	 * Both fields are checked before deciding, so both error messages can show at once; a field
	 * that passes has its old error cleared.
	 */
	public void submit(){
		boolean pass = true;
		String question = String.valueOf(question_box.getText()) ;
		String answer = String.valueOf(answer_box.getText());

		// trim() makes whitespace-only input invalid, but the untrimmed text is what gets stored.
		if (question.trim().length() == 0)
		{
			pass = false;
			question_box.setError("Invalid question");
		}
		else
			question_box.setError(null);

		if (answer.trim().length() == 0)
		{
			pass = false;
			answer_box.setError("Invalid answer");
		}
		else
			answer_box.setError(null);

		if(pass){
			DatabaseHandler database = new DatabaseHandler(mContext);
			Profile cprofile = database.getRecentProfile();

			cprofile.setHintQuestion(question);
			cprofile.setHintAnswer(answer);
			// Marked "unsent" before the submit call, so the profile keeps that status if the
			// remote call fails.
			cprofile.setStatus("unsent");

			database.updateProfile(cprofile);
			database.updateSettings("HintQuestion", question);
			database.updateSettings("HintAnswer", answer);
			try {
				// A RemoteException is only logged in debug builds; the activity still finishes
				// below.
				getService().submitProfile();
			} catch (RemoteException e) {
				if (AppConf.DEBUG) 
					e.printStackTrace();
			}
			getActivity().finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public String getName() {
		// This name becomes the "title" entry when ExternalFragmentHandler builds its list of
		// fragments.
		return "Security Question";
	}

	@Override
	public FragmentType getKey() {
		// ExternalFragmentHandler stores this fragment under this key and looks it up by it in
		// changeFragment.
		return FragmentType.SECURITY_QUESTION;
	}

}
