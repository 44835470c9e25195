/*
 * Swipe-to-refresh container that decides from an attached GridView whether a downward pull
 * scrolls the grid or starts a refresh, and that logs rather than throws when touch handling
 * fails.
 */
package com.ixtetra.utils.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.ixtetra.utils.log.Log;

public class GridViewSwipeRefreshLayout extends SwipeRefreshLayout {
	
	private static final String TAG = "GridViewSwipeRefreshLayout";
	private GridView gridView;

    public GridViewSwipeRefreshLayout(final Context context) {
        super(context);
    }

    public GridViewSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setGridView(GridView gridView){
    	this.gridView = gridView;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
    	boolean retValue = false;
    	try{
    		retValue =  super.onTouchEvent(ev);
    	}catch(Exception ex){
    		Log.error(TAG, "Cannot handle touch event. Did you set a listener?");
    	}
    	return retValue;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no grid or an empty one, any pull counts as a refresh gesture.
        if(gridView == null || gridView.getCount() == 0){
            // nothing to do as there is no grid view
        	return false;
        }
        
        // Before API 14 the grid counts as scrolled if its first visible item is past position 0
        // or the first child's top sits above the top padding.
        if (Build.VERSION.SDK_INT < 14) {
        	final GridView gv =  gridView;
        	return gv.getChildCount() > 0
        			&& (gv.getFirstVisiblePosition() > 0 || gv.getChildAt(0)
        					.getTop() < gv.getPaddingTop());
        } else {
        	return ViewCompat.canScrollVertically(gridView, -1);
        }
    }
}
