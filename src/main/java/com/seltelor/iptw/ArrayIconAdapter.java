/*
 * Adapter for a list of string resource ids paired by index with drawable ids. Each row shows the
 * resolved text beside its icon. The items list sets the row count, so images must have at least
 * as many entries.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayIconAdapter extends ArrayAdapter<Integer> {
	Context ctx;
	LayoutInflater mInflater;
	private List<Integer> items;
	private List<Integer> images;

	public ArrayIconAdapter(Context context, Integer[] items, Integer[] images) {
		// The same items array backs the ArrayAdapter, which drives getCount; images is indexed by
		// the same position.
		super(context, R.layout.item_arrayiconadapter, Arrays.asList(items));
		this.items = Arrays.asList(items);
		this.images = Arrays.asList(images);
		this.ctx = context;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		View rowView = mInflater.inflate(R.layout.item_arrayiconadapter, parent, false);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.text);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		txtTitle.setText(ctx.getResources().getString(items.get(position)));
		imageView.setImageResource(images.get(position));

		FontsHelper.setStylesFont(rowView);
		return rowView;
	}
}
