/*
 * Backs a feed list with a database cursor: each row is read into a FeedDescriptor and drawn as a
 * title, a date and an optional thumbnail. getView does all the inflating and binding itself, so
 * the newView and bindView overrides are never reached through it. Configuration flags decide
 * title capitalization, whether the time is shown and whether thumbnails appear. A thumbnail comes
 * from an in-memory bitmap map keyed by local path, or else from decoding and shrinking the local
 * file, or else from the category's default image, or else from a generic icon. setSelectedFeed
 * marks one row by id for highlighting.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtetra.utils.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FeedsAdapter extends CursorAdapter {

	private static final String TAG = "FeedsAdapter";
	
    /**
     * Decoded bitmaps, scaled where needed, keyed by local thumbnail path; this class only adds
     * entries and never removes them.
     */
    private HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
    /**
     * Starts as WHITE and is switched to TRANSPARENT the first time a non-selected row is drawn,
     * so non-selected rows end up transparent.
     */
    private int backgroundColor = Color.WHITE;
    private FeedDescriptor selectedFeed;
    
    /**
     * The application context is kept rather than the caller's context, so the adapter does not
     * hold on to an activity.
     */
    private Context context;
    
	public FeedsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context.getApplicationContext();
	}
	public FeedsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context.getApplicationContext();
	}

	public FeedsAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context.getApplicationContext();
	}
	
    public void setSelectedFeed(FeedDescriptor selectedFeed) {
		this.selectedFeed = selectedFeed;
	}
    
	/**
	 * Left empty because getView inflates and fills rows itself.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	/**
	 * Reads whichever row the cursor is on, so the caller must position it first;
	 * getColumnIndexOrThrow throws if any expected column is missing. The date column holds epoch
	 * milliseconds.
	 */
	public FeedDescriptor readFeedDescriptor(Cursor cursor) {
		
		if (cursor.isClosed()) throw new IllegalStateException("Cursor is closed");
		
		String title = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.TITLE_FIELD_NAME));
		long dateValue = cursor.getLong(cursor.getColumnIndexOrThrow(FeedsDB.DATE_FIELD_NAME));
		Date date = new Date(dateValue);
		String category = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CATEGORY_FIELD_NAME));
		String origCategory = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.ORIG_CATEGORY_FIELD_NAME));
		String url = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CONTENT_URL_FIELD_NAME));
    	String path = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CONTENT_PATH_FIELD_NAME));
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(FeedsDB.ID_FIELD_NAME));
		String thumbRemoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME));
		String thumbLocalPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME));
		String currentRemoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CURRENT_THUMBNAIL_URL_FIELD_NAME));

		FeedDescriptor res = new FeedDescriptor(title, null, category, url, date);
		res.setOrigCategory(origCategory);
		res.setContentLocalPath(path);
		res.setThumbnailRemoteUrl(thumbRemoteUrl);
		res.setThumbnailLocalPath(thumbLocalPath);
		res.setCurrentThumbnailRemoteUrl(currentRemoteUrl);
		res.setId(id);
		return res;
	}
	
	@Override
    public Object getItem(int idx) {
    	Cursor cursor = getCursor();
    	boolean moved = cursor.moveToPosition(idx);
    	return (moved)? readFeedDescriptor(cursor) : null;
    }
	
    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);
    }
	
	@Override
    public View getView(int idx, View convertView, ViewGroup viewParent) {
    	View view;
    	if (convertView == null) {
    		// A new row is inflated only when there is no recycled view to reuse.
    		view = View.inflate(context, R.layout.view_feed_item, null);
    	} else {
    		view = convertView;
    	}

		ImageView imageView = (ImageView) view.findViewById(R.id.feed_thumbnail);
		TextView titleView = (TextView) view.findViewById(R.id.feed_title);
		TextView dateView = (TextView) view.findViewById(R.id.feed_date);
		View imageViewContainer = view.findViewById(R.id.feed_thumbnail_container);
		
		Cursor cursor = getCursor();
		boolean moved = cursor.moveToPosition(idx);
		// If the cursor cannot move to idx, the view is returned with whatever it showed before.
		if (moved) {
			FeedDescriptor feed = readFeedDescriptor(cursor);
			Configuration config = Configuration.getInstance(context);
			String title = feed.getTitle();
			if (config.getCapitalizeTitleInNewsList()) {
				title = title.toUpperCase(Locale.getDefault());
			}
			Date date = feed.getDate();
			String printableDate = null;
			if (config.getShowTimeInNewsList()) {
				// getInstance gives a short date plus time, while getDateInstance gives the date
				// alone in the default style.
				printableDate = DateFormat.getInstance().format(date);
			} else {
				printableDate = DateFormat.getDateInstance().format(date);
			}
			
			// The selected row is matched by id, not by object identity, and gets a light gray
			// title background.
			if (selectedFeed != null && selectedFeed.getId() == feed.getId() ) {
				titleView.setBackgroundColor(Color.LTGRAY);
			} else {
				if (backgroundColor == Color.WHITE) {
					backgroundColor = Color.TRANSPARENT;
				}
				titleView.setBackgroundColor(backgroundColor);
				view.setBackgroundColor(backgroundColor);
			}
			titleView.setText(title);
			dateView.setText(printableDate);
			
			if (config.getShowThumbInNewsList()) {
				imageViewContainer.setVisibility(View.VISIBLE);
				String thumbLocalPath = feed.getThumbnailLocalPath();
				// A null path always misses here, because entries are only stored for non-null
				// paths.
				Bitmap b = imagesMap.get(thumbLocalPath);
				if (b != null) {
					imageView.setImageBitmap(b);
				} else {
					boolean realImage = false;
					if (thumbLocalPath != null) {
						try {
							Bitmap origB = BitmapFactory.decodeFile(thumbLocalPath);
							if (origB != null) {
								
								b = origB;
								
								int origWidth = origB.getWidth();
								int origHeight = origB.getHeight();
								int h = context.getResources().getDimensionPixelSize(R.dimen.feed_thumb_height);
								int w = context.getResources().getDimensionPixelSize(R.dimen.feed_thumb_width);
								
								// Images are shrunk only when both sides exceed the target by more
								// than 16 px; with a 100x80 target, a 400x200 image qualifies
								// because 400 > 116 and 200 > 96.
								if (origWidth > w + 16 && origHeight > h + 16) {
									if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Resizing image before showing it " +origWidth + ","+origHeight);
									
									// resize
									float scalex = ((float)w)/origWidth;
									float scaley = ((float)h)/origHeight;
									// The larger ratio is used so the result still covers both
									// target sides: 100/400 = 0.25 and 80/200 = 0.4, so the scale
									// is 0.4.
									float scale = (scalex > scaley)? scalex : scaley;
									if (scale > 1) scale = 1;
		
									// The +1 makes up for truncation, so the example becomes
									// 161x81.
									int newHeight = ((int)(scale * origHeight)) + 1;
									int newWidth = ((int)(scale * origWidth)) + 1;
									
									b = Bitmap.createScaledBitmap(origB, newWidth, newHeight, false);
									// The full-size original is recycled once the scaled copy
									// exists, so only the smaller bitmap stays in memory and in
									// the map.
									origB.recycle();
								}
								
								imageView.setImageBitmap(b);
								realImage = true;
								
								imagesMap.put(thumbLocalPath, b);
							}
						} catch (Throwable t) { 
							// to handle the case in which the bitmap is too large for memory
							Log.error(TAG, "Cannot load bitmap", t);
						}
					}
					if (!realImage) {
						try {
							// Used when there is no local file or it could not be decoded; this
							// shows the category's default thumbnail if the category is known.
							realImage = matchThumbnailForCategory(feed.getOrigCategory(), imageView);
						} catch (Throwable t) {
							// to handle the case in which the bitmap is too large for memory
							Log.error(TAG, "Cannot load bitmap", t);
						}
					}
					if (!realImage) {
						try {
							// The last fallback when neither a local image nor a category image
							// was applied.
							imageView.setImageResource(CategoryInfo.getGenericThumbIconResId());
						} catch (Throwable t) { 
							// to handle the case in which the bitmap is too large for memory
							Log.error(TAG, "Cannot load bitmap", t);
						}
					}					
				}
			} else {
				// When thumbnails are turned off, the whole container is removed from the layout.
				imageViewContainer.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
    
    
    /**
     * Returns true only when CategoryInfo knows the category, in which case its default thumbnail
     * resource is applied to the given view.
     */
    boolean matchThumbnailForCategory(String origCategory, ImageView fallbackView) {
    	boolean res = false;
        CategoryInfo categoryInfo = CategoryInfo.getCategoryInfo(origCategory);
        if (categoryInfo != null) {
			fallbackView.setImageResource(categoryInfo.getDefaultThumbnailResourceId());
			res = true;
        }
        return res;
    }
}
