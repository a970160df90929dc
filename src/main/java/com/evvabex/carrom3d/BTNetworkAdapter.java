/*
 * An ArrayAdapter over BTNetworkEntry items that inflates the given row layout only when the list
 * hands back no recycled view, then fills the row_device_name and row_device_address text views
 * from the entry.
 */
package com.evvabex.carrom3d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each BTNetworkEntry's name and address in a row_bt_network row.
 */
class BTNetworkAdapter extends ArrayAdapter<BTNetworkEntry> {
	/**
	 * The layout inflated for new rows; it must contain row_device_name and row_device_address, or
	 * getView fails on a null view.
	 */
	int rowLayout;

	BTNetworkAdapter(Context context, int rowLayout, List<BTNetworkEntry> entries) {
		super(context, rowLayout, entries);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is, so only its two texts change.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		}
		BTNetworkEntry entry = getItem(position);
		((TextView) view.findViewById(R.id.row_device_name)).setText(entry.device);
		((TextView) view.findViewById(R.id.row_device_address)).setText(entry.ip);
		return view;
	}
}
