/*
 * Lists the locally stored forms, each row showing the name over the status and timestamp, and
 * narrows the list by the search text as it is typed. showForms is the one path that reloads. It
 * runs on resume, on each change of the search text and on every form status broadcast from the
 * uploader service. That receiver is registered only between onResume and onPause. A tapped row
 * opens ExternalFragmentHandler in read-only detail mode, passing the form's formId and local id.
 */
package com.alvario.mobiliteam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.FormDb;
import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;
import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;

import java.util.HashMap;
import java.util.List;

/**
 * The Outbox: the saved and sent forms, newest first, with their status and time, filtered by the
 * search text. A tap opens the form read-only.
 */
public class FormsListActivity extends MTFragment {

	/**
	 * Null until onCreateOptionsMenu runs; the receiver then falls back to an empty search.
	 */
	public static EditText searchEditText;
	private ArrayAdapter<FormDb> adapter;
	private List<FormDb> forms;

	/**
	 * Reloads from the database on each status broadcast and keeps whatever is typed in the search
	 * box, so a form's new status shows without leaving the screen.
	 */
	private final BroadcastReceiver formStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showForms(searchEditText == null ? "" : searchEditText.getText().toString());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.add_form, container, false);
		setHasOptionsMenu(true);
		adapter = new ArrayAdapter<FormDb>(getActivity(), android.R.layout.simple_list_item_2) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled convertView is reused, so only rows the list has not handed back are
				// inflated.
				TwoLineListItem row = (TwoLineListItem) (convertView != null ? convertView : LayoutInflater
						.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
				FormDb form = getItem(position);
				row.getText1().setText(form.getName());
				row.getText2().setText(form.getStatus() + "  " + form.getTimestamp());
				return row;
			}
		};
		ListView list = (ListView) parentView.findViewById(R.id.add_forms_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FormDb form = adapter.getItem(position);
				// The detail screen gets formId and the local row id inside one serializable map
				// under dataMap, next to the fragment type.
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("formId", form.getFormId());
				dataMap.put("id", form.getId());
				Bundle bundle = new Bundle();
				bundle.putSerializable("fragmenttype", FragmentType.FORM_DETAIL_READONLY);
				bundle.putSerializable("dataMap", dataMap);
				startActivity(new Intent(getActivity(), ExternalFragmentHandler.class).putExtras(bundle));
			}
		});
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("Outbox");
		// Registered here and unregistered in onPause, so broadcasts arrive only while the screen
		// is in front. The two calls must stay paired, as unregisterReceiver throws for a receiver
		// that is not registered.
		getActivity().registerReceiver(formStatusReceiver,
				new IntentFilter(FormUploaderService.ACTION_UPDATE_FORM_STATUS));
		// Resuming always shows the whole list, whatever the search box holds.
		showForms("");
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(formStatusReceiver);
	}

	private void showForms(String search) {
		// The whole table is read again on every call; the forms field keeps that unfiltered
		// result.
		forms = new DatabaseHandler(getActivity()).getAllForms("all");
		adapter.clear();
		// Walking from the last index down adds rows in reverse of the order getAllForms returns.
		// The search is trimmed and both sides are lower-cased, so a blank search matches every
		// name, and " Ins " matches a form named "Site Inspection".
		for (int i = forms.size() - 1; i >= 0; i--) {
			if (forms.get(i).getName().toLowerCase().contains(search.trim().toLowerCase()))
				adapter.add(forms.get(i));
		}
		// Without this the ListView keeps drawing the rows it had before the reload.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Uses the activity's inflater and casts the search item's action view, so the menu layout
		// must give that item an EditText.
		getActivity().getMenuInflater().inflate(R.menu.formsearch, menu);
		searchEditText = (EditText) menu.findItem(R.id.action_search).getActionView();
		searchEditText.setHint("Type to search");
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke reloads and filters the list.
				showForms(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public String getName() {
		return "Outbox";
	}

	@Override
	public FragmentType getKey() {
		return FragmentType.FORMS;
	}
}
