/*
 * Fills the window background with a resource image scaled to cover the screen and cropped around
 * its centre, rebuilding it on each onStart and releasing it in onDestroy. Subclasses choose the
 * image through getBackgroundResourceId and an orientation through getOrientation; the drawer
 * hooks return null. The current drawable is kept in one field so that a later start or
 * destruction can detach and recycle its bitmap.
 */
package com.ixtetra.utils.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.ListView;

import com.ixtetra.utils.UIUtils;
import com.ixtetra.utils.log.Log;

public abstract class FragmentActivityWithBackground extends FragmentActivityWithStatusBar{
	
	private static final String TAG = "FragmentActivityWithBackground";
	
	private BitmapDrawable bd;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	protected LeftDrawerAdapter setupLeftDrawerMenuAdapter() {
		return null;
	}

	@Override
	protected ListView getDrawerListView() {
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();

		try{
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			if(getBackgroundResourceId() < 0){
				return; // no background defined
			}
			
			// Detach the old drawable from the window before recycling its bitmap, so the window
			// is not left drawing a recycled bitmap.
			if(bd != null){
				getWindow().setBackgroundDrawable(null);
				bd.getBitmap().recycle();
				bd = null;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size into options, so the sample size can be
			// picked without decoding the pixels.
			options.inJustDecodeBounds = true;
			Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), getBackgroundResourceId(), options);

			// Calculate the input sample size that we're gonna use for fast decoding
			options.inSampleSize = UIUtils.calculateInSampleSize(options, screenWidth, screenHeight);
			options.inJustDecodeBounds = false;

			// Load the bitmap with the calculated sample size
			bmp1 = BitmapFactory.decodeResource(getResources(), getBackgroundResourceId(), options);

			int origWidth = bmp1.getScaledWidth(dm);
			int origHeight = bmp1.getScaledHeight(dm);

			// Scale so that the bitmap covers the whole screen
			int reqWidth = screenWidth;
			int reqHeight = screenHeight;
			float xRatio = ((float)reqWidth) / ((float)origWidth); 
			float yRatio = ((float)reqHeight) / ((float)origHeight);

			// Take the larger ratio so both sides reach the screen. Example: 800x1000 on a
			// 1080x1920 screen gives 1.35 and 1.92, so 1.92 wins and the bitmap becomes 1536x1920.
			float scaleRatio = xRatio;
			if(yRatio > xRatio){
				scaleRatio = yRatio;
			}

			int scaledWidth = Math.round(origWidth * scaleRatio);
			int scaledHeight = Math.round(origHeight * scaleRatio);

			Bitmap bmp = Bitmap.createScaledBitmap(bmp1, scaledWidth, scaledHeight, false);

			if(bmp != bmp1){
				bmp1.recycle();
			}
			bmp1 = bmp;
			bmp = null;

			// Crop the centre of the scaled bitmap to the screen size
			int xOffset = 0;
			int yOffset = 0;
			// After cover scaling one side matches the screen; in the example the heights are
			// equal, so xOffset is (1536-1080)/2 = 228 and the crop keeps the middle 1080 columns.
			if(screenHeight >= scaledHeight){
				xOffset = (scaledWidth - screenWidth) / 2;
				bmp = Bitmap.createBitmap(bmp1, xOffset, yOffset, screenWidth, screenHeight);
			}else{
				yOffset = (scaledHeight - screenHeight) / 2;
				bmp = Bitmap.createBitmap(bmp1, xOffset, yOffset, screenWidth, screenHeight);
			}

			if(bmp != bmp1){
				bmp1.recycle();
			}

			if(bmp.isRecycled()){
				Log.error(TAG, "Cannot set a recycled bitmap as background");
				getWindow().setBackgroundDrawable(null);
			}else{
				bd = new BitmapDrawable(getResources(), bmp);
				bd.setGravity(Gravity.CENTER);
				bd.setTargetDensity(dm);
				getWindow().setBackgroundDrawable(bd);
			}
		}catch(Throwable ex){
			// Any failure, including running out of memory while decoding, ends with no window
			// background rather than propagating out of onStart.
			Log.error(TAG, "Cannot resize background image", ex);
			getWindow().setBackgroundDrawable(null);
		}
	}
	
	protected int getBackgroundResourceId(){
		return -1; // Override with your resource
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release the held bitmap and clear the window background so neither keeps the pixels
		// alive after destruction.
		if(bd != null){
			bd.getBitmap().recycle();
			bd = null;
		}
		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Calls setRequestedOrientation with getOrientation's value unless it is -1, which leaves the
	 * orientation unchanged.
	 */
	protected void setOrientation(){
		// Override to set the orientation of the activity as desired
		
		if(getOrientation() != -1){
			setRequestedOrientation(getOrientation());
		}
		
	}

	protected int getOrientation() {
		return -1;
	}
	
}
