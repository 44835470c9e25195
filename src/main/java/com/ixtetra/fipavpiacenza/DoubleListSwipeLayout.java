/*
 * Decides, for a pull-to-refresh container holding several lists, whether the refresh gesture
 * should give way to scrolling. Lists are registered with addListView, and canChildScrollUp checks
 * them each time the gesture is tested.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DoubleListSwipeLayout extends SwipeRefreshLayout {
	private static final String TAG = "DoubleListsSwipeLayout";

	private List<ListView> listViews = new ArrayList<ListView>();

	public DoubleListSwipeLayout(Context context) {
		super(context);
	}

	public DoubleListSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addListView(ListView listView) {
		listViews.add(listView);
	}

	@Override
	public boolean canChildScrollUp() {
		// With no lists registered or all of them empty, this returns false, so a pull always
		// starts a refresh.
		boolean contentEmpty = true;
		for (ListView list : listViews) {
			if (list.getCount() > 0) {
				contentEmpty = false;
				break;
			}
		}

		if (!contentEmpty) {
			// Check first if some element is focusable
			for (ListView view : listViews) {
				if (view != null) {
					if (view.hasFocusable()) {
						if (Build.VERSION.SDK_INT < 14) {
							// Before API 14 a list counts as scrolled when its first visible row
							// is past position 0 or that row's top sits above the top padding.
							return (view.getChildCount() > 0)
									&& ((view.getFirstVisiblePosition() > 0) || (view
											.getChildAt(0).getTop() < view
											.getPaddingTop()));
						} else {
							return ViewCompat.canScrollVertically(view, -1);
						}
					}
				}
			}

			// At least one of the listView is not at the top. Allow to scroll
			// up
			boolean canScroll = true;
			for (ListView view : listViews) {
				if (view != null) {
					if (Build.VERSION.SDK_INT < 14) {
						if ((view.getChildCount() > 0)
								&& ((view.getFirstVisiblePosition() > 0) || (view
										.getChildAt(0).getTop() < view
										.getPaddingTop()))) {
							canScroll = false;
							break;
						}
					} else {
						if (ViewCompat.canScrollVertically(view, -1)) {
							canScroll = false;
							break;
						}
					}
				}
			}
			return !canScroll;
		}

		return false;
	}

}
