/*
 * Backs a gallery of file paths in which each tile shows a downscaled decode of the file when
 * ImageFilter accepts the path, and a generic file icon otherwise. The adapter keeps a reference
 * to the caller's list rather than a copy, so getCount and getView read whatever that list holds
 * when the view asks. Thumbnails are decoded again on every getView call, with nothing cached
 * between calls.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cynolin.mobiliteam.lib_userinterface.utils.ImageFilter;

import java.util.List;

/**
 * The gallery of a file field: one tile a file path, a thumbnail for a picture and a file icon for
 * anything else. It shows the caller's list as it changes.
 */
public class Gadapter extends BaseAdapter {

	/**
	 * Target longest side in pixels; thumbnail divides the image's larger dimension by this to
	 * pick a sample size.
	 */
	private static final int THUMBNAIL_SIZE = 80;

	private final Context context;
	private final List<String> urls;

	public Gadapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and shift when entries are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled tile when the list view offers one, so its image is always overwritten
		// below.
		View tile = convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(R.layout.sub_image_control, parent, false);
		ImageView image = (ImageView) tile.findViewById(R.id.sub_image_control_image);
		String path = urls.get(position);
		// Only paths that ImageFilter accepts are decoded; a null result from a failed decode also
		// falls back to the file icon.
		Bitmap thumbnail = new ImageFilter(path).accept(path) ? thumbnail(path) : null;
		if (thumbnail != null)
			image.setImageBitmap(thumbnail);
		else
			image.setImageResource(R.drawable.file);
		return tile;
	}

	private Bitmap thumbnail(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass fills only outWidth and outHeight and builds no bitmap.
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For a 4000x3000 image this gives 4000 / 80 = 50; when the image is no larger than 80 or
		// its bounds are unknown, the sample size stays 1.
		options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / THUMBNAIL_SIZE);
		return BitmapFactory.decodeFile(path, options);
	}
}
