package com.ixtetra.utils.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ixtetra.utils.log.Log;

/**
 * Swipe-to-refresh layout that asks the ListView passed to setListView whether it can still scroll
 * up.
 */
public class ListViewSwipeRefreshLayout extends SwipeRefreshLayout {

	private static final String TAG = "ListViewSwipeRefreshLayout";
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
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean retValue = false;
		try {
			retValue = super.onTouchEvent(ev);
		} catch (Exception ex) {
			Log.error(TAG, "Cannot handle touch event. Did you set a listener?");
		}
		return retValue;
	}

	@Override
	public boolean canChildScrollUp() {
		// With no list, or an empty one, a downward pull always starts a refresh.
		if (listView == null || listView.getCount() == 0) {
			return false;
		}

		if (Build.VERSION.SDK_INT < 14) {
			final ListView lv = listView;
			return lv.getChildCount() > 0
					&& (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < lv.getPaddingTop());
		} else {
			return ViewCompat.canScrollVertically(listView, -1);
		}
	}
}
