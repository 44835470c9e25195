package com.ixtetra.utils.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Swipe-to-refresh layout that asks the ListView passed to setListView whether it can still scroll
 * up.
 */
public class ListViewSwipeRefreshLayout extends SwipeRefreshLayout {

	private ListView listView;

	public ListViewSwipeRefreshLayout(final Context context) {
		super(context);
	}

	public ListViewSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public boolean canChildScrollUp() {
		// With no list, or an empty one, a downward pull always starts a refresh.
		if (listView == null || listView.getCount() == 0) {
			return false;
		}

		return ViewCompat.canScrollVertically(listView, -1);
	}
}
