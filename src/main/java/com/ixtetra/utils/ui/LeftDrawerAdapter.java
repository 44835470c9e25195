/*
 * Turns the drawer's menu items into list rows by reusing the platform one-line row and decorating
 * its text view.
 */
package com.ixtetra.utils.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the left drawer menu: each DrawerMenuItem shows its icon and title.
 */
public class LeftDrawerAdapter extends ArrayAdapter<DrawerMenuItem> {

	public LeftDrawerAdapter(Context context) {
		// The root of simple_list_item_1 is a TextView, which getView relies on when it casts the
		// row.
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		DrawerMenuItem item = getItem(position);
		view.setText(item.getTitle());
		view.setTextColor(0xFFFFFFFF);
		view.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
		// The gap between icon and title, in pixels.
		view.setCompoundDrawablePadding(16);
		return view;
	}
}
