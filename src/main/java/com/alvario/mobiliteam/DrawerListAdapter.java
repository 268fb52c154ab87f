/*
 * Binds drawer item holders to rows showing each item's name and bitmap. A divider is made visible
 * on the second row and on the third row from the end. The row count is fixed at construction.
 */
package com.alvario.mobiliteam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvario.mobiliteam.utils.DrawerItemHolder;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<DrawerItemHolder>{

	private List<DrawerItemHolder> draweritemList;
	private Context context;
	private int size = 0;

	public DrawerListAdapter(Context context, int resource, List<DrawerItemHolder> draweritemList) {
		super(context, resource, draweritemList);
		this.context = context;
		this.draweritemList = draweritemList;
		// getCount returns this captured size, so items added to or removed from the list later do
		// not change the row count.
		this.size = draweritemList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.drawer_list_item, null);
		}
		DrawerItemHolder drawerItem = draweritemList.get(position);
		TextView item_text = (TextView) v.findViewById(R.id.txt_item_name);
		ImageView item_image = (ImageView) v.findViewById(R.id.image1);
		item_text.setText(drawerItem.getItemName());
		item_image.setImageBitmap(drawerItem.getItemImage());
		// With 8 items the divider shows at positions 1 and 5.
		if(position == 1 || position == size-3)
		{
			View view = v.findViewById(R.id.drawer_divider);
			view.setVisibility(View.VISIBLE);
		}
		return v;
	}

	@Override
	public int getCount() {
		return this.size;
	}

}
