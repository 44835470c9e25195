package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stacks exactly two children vertically, each given half of this view's height and its full
 * width.
 */
public class CalendarAndResultsTabLayout extends ViewGroup {

	public CalendarAndResultsTabLayout(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarAndResultsTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarAndResultsTabLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The check runs on every layout pass, so adding or removing a child later fails at layout
		// time, not when the child is added.
		if(getChildCount() != 2) {
			throw new IllegalArgumentException("This layout works only with 2 children");
		}
		
		int usableHeight = b-t;
		int usableWidth = r-l;
		
		View top = getChildAt(0);
		View bottom = getChildAt(1);
		
		top.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(usableHeight/2, MeasureSpec.EXACTLY));
		bottom.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(usableHeight/2, MeasureSpec.EXACTLY));

		top.layout(0, 0, usableWidth, usableHeight/2);
		// The bottom child ends at the full height, so an odd height gives it the spare pixel. For a
		// height of 101, top spans 50 and bottom spans 51, though both were measured at 50.
		bottom.layout(0, usableHeight/2, usableWidth, usableHeight);
	}
}
