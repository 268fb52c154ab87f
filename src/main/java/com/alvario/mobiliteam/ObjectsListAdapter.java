/*
 * Adapts a list of object instances for a ListView, each row showing the title over the two
 * descriptions joined. The list is held by reference, not copied, so the caller's changes appear
 * once the caller calls notifyDataSetChanged.
 */
package com.alvario.mobiliteam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TwoLineListItem;

import com.cynolin.mobiliteam.lib_persistence.utils.ObjectDetailDb;

import java.util.List;

/**
 * Rows of object instances: the title over the descriptions. It shows the caller's list as the
 * caller changes it.
 */
public class ObjectsListAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<ObjectDetailDb> objects;

	public ObjectsListAdapter(Activity activity, List<ObjectDetailDb> objects) {
		this.activity = activity;
		this.objects = objects;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id moves when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TwoLineListItem row = (TwoLineListItem) (convertView != null ? convertView : activity
				.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false));
		ObjectDetailDb object = objects.get(position);
		row.getText1().setText(object.getTitle());
		// Trimming drops the joining space when either description is empty, so "A" and "" give
		// "A".
		row.getText2().setText((object.getDescription1() + " " + object.getDescription2()).trim());
		return row;
	}
}
