/*
 * Stores news feed entries, their media links and a cache of downloaded image paths in a SQLite
 * database of three tables, reached through one shared instance built on first use. The first
 * getInstance call opens the database through the inner SQLiteOpenHelper, which creates or
 * upgrades the tables. It then runs cleanup, which trims the feed table to maxFeeds rows and drops
 * cached images that no feed media still points at. Inserts and updates of feed rows notify a
 * FeedsDBListener, either at once or, between beginTransaction and endTransaction, as id lists
 * handed over on commit. Most writes stamp lastChangeTime, so callers can tell when the data last
 * changed.
 */
package com.ixtetra.feedslibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ixtetra.utils.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedsDB {

  private static final String TAG = "FeedsDB";
  
  /**
   * Column names of the feeds table, public so callers can read columns from the cursors that
   * getFeeds and getFeedsFilteringBySourceIds return.
   */
  public static final String ID_FIELD_NAME = BaseColumns._ID;
  public static final String TITLE_FIELD_NAME = "title";
  public static final String CONTENT_URL_FIELD_NAME = "content_url";
  public static final String CONTENT_PATH_FIELD_NAME = "content_path";
  public static final String CATEGORY_FIELD_NAME = "category";  
  public static final String NEWS_SOURCE_ID_FIELD_NAME = "news_source_id";
  public static final String DATE_FIELD_NAME = "date";
  public static final String ORIG_CATEGORY_FIELD_NAME = "orig_category";
  public static final String REMOTE_THUMBNAIL_URL_FIELD_NAME = "remote_thumbnail_url";
  public static final String LOCAL_THUMBNAIL_PATH_FIELD_NAME = "local_thumbnail_path";
  public static final String CURRENT_THUMBNAIL_URL_FIELD_NAME = "current_thumbnail_url";    
  /**
   * Schema version passed to the helper; onUpgrade walks a stored version of 1 or 2 up to this
   * one.
   */
  private static final int DB_VERSION = 3;
  private static final String DB_NAME = "feeds.db";
  private static final String FEEDS_TABLE_NAME = "feeds";

  /**
   * Secondary sort key in getFeeds; the upgrade from version 2 fills it from date for existing
   * rows.
   */
  public static final String INSERT_DATE_FIELD_NAME = "insert_date";
  
  /**
   * Columns of the images table, one row per media URL attached to a feed through feed_id.
   */
  public static final String IMAGES_ID_FIELD_NAME = BaseColumns._ID;
  public static final String IMAGES_URL_FIELD_NAME = "remote_url";
  public static final String IMAGES_FEED_ID_FIELD_NAME = "feed_id";
  public static final String IMAGES_TITLE_FIELD_NAME = "title";
  public static final String IMAGES_MIME_TYPE_NAME = "mime_type";
  
  /**
   * Columns of images_cache, which maps a downloaded image URL to the local file it was saved to.
   */
  public static final String IMAGES_CACHE_ID_FIELD_NAME = BaseColumns._ID;
  public static final String IMAGES_CACHE_URL_FIELD_NAME = "image_url";
  public static final String IMAGES_CACHE_LOCAL_PATH_FIELD_NAME = "image_local_path";  
  
  /**
   * Default row cap for cleanup; maxFeeds starts at this value and setMaxFeeds replaces it for the
   * whole class.
   */
  private static final int MAX_FEEDS = 100;
  private static int maxFeeds = MAX_FEEDS;
  private static final String IMAGES_TABLE_NAME = "images";
  private static final String IMAGES_CACHE_TABLE_NAME = "images_cache";
  
  /**
   * Ids collected while inTransaction is set and handed to the listener on commit. Additions here
   * and the report-and-clear in endTransaction both hold the dbStore monitor, so a list is not
   * reported while a write is adding to it.
   */
  private List<Long> feedsAddedInTransaction = new ArrayList<Long>();
  private List<Long> feedsUpdatedInTransaction = new ArrayList<Long>();
  private List<Long> feedsDeletedInTransaction = new ArrayList<Long>();
  /**
   * Set by beginTransaction and cleared by endTransaction; while it is set, addFeed and the update
   * methods buffer ids instead of calling the listener.
   */
  private boolean inTransaction = false;
  
  private static FeedsDB instance = null;
  private FeedsDBListener listener;
 
  /**
   * Wall-clock millis of the latest write through this instance; 0 until the first one, though a
   * startup cleanup that removes feeds already sets it inside getInstance.
   */
  private long lastChangeTime;
  
  /**
   * Writable handle opened once in the constructor and used for every query; its monitor also
   * guards the transaction id lists.
   */
  private SQLiteDatabase dbStore;
  
  /**
   * The helper gets the application context, so the caller's Context is not kept.
   * getWritableDatabase triggers the helper's onCreate or onUpgrade, then onOpen, before it
   * returns.
   */
  private FeedsDB(Context ctx) {
    DatabaseHelper dbHelper = new DatabaseHelper(ctx.getApplicationContext(),DB_NAME,FEEDS_TABLE_NAME);
    dbStore = dbHelper.getWritableDatabase();
    lastChangeTime = 0;
  }
  
  /**
   * Only cleanup reads maxFeeds, and cleanup runs once, inside the first getInstance call, so a
   * new cap affects the stored feeds only when it is set before that call.
   */
  public static void setMaxFeeds(int maxFeeds) {
    FeedsDB.maxFeeds = maxFeeds;
  }
  
  /**
   * Builds the instance and runs cleanup on the first call only; later calls return the same
   * object and ignore ctx.
   */
  public static FeedsDB getInstance(Context ctx) {
    if (instance == null) {
      instance = new FeedsDB(ctx);
      instance.cleanup();
    }
    
    return instance;
  }
  
  /**
   * Swaps in a new listener, which may be null to stop notifications, and returns the previous one
   * so a caller can restore it.
   */
  public FeedsDBListener setListener(FeedsDBListener listener) {
    FeedsDBListener oldListener = this.listener;
    this.listener = listener;
    return oldListener;
  }
  
  /**
   * Every feed row in getFeeds order, with the cursor already on its first row; the caller must
   * close it.
   */
  public Cursor getAllFeeds() {    
    return getFeeds(null);
  }
  
  /**
   * Starts a database transaction and switches feed notifications to buffering; each call must be
   * matched by endTransaction, which reports or discards the buffered ids.
   */
  public void beginTransaction() {
    if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Beginning a new transaction");
    dbStore.beginTransaction();
    inTransaction = true;
  }
  
  /**
   * The three lists are reported only when the transaction committed; after a rollback they are
   * just cleared. When no listener is set they are not cleared, and they carry over into the next
   * report.
   */
  public void endTransaction(boolean success) {
    try {
      if (success) {
        if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Committing a transaction");
        // Without this mark, dbStore.endTransaction below rolls back every write made since
        // beginTransaction.
        dbStore.setTransactionSuccessful();
      }      
      if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Terminating a transaction");
    } finally {
      // The nested finally blocks make the flag reset and the list handling run even when ending
      // the database transaction throws.
      try {
        dbStore.endTransaction();
      } finally {
        inTransaction = false;
        if (listener != null) {
          synchronized (dbStore) {
            if (success) {
              listener.transactionClosed(feedsAddedInTransaction, feedsUpdatedInTransaction, feedsDeletedInTransaction);
            }
            feedsAddedInTransaction.clear();
            feedsUpdatedInTransaction.clear();
            feedsDeletedInTransaction.clear();
          }
        }
      }
    }
  }
  
  /**
   * Reads up to num feeds from the head of the getFeeds order, newest date first, into
   * descriptors, then closes the cursor. With 10 rows and num 3 the loop stops after the third
   * row; with 2 rows it returns both.
   */
  public List<FeedDescriptor> getMostRecentFeeds(int num) {
    Cursor cursor = getFeeds(null);    
    List<FeedDescriptor> res = new ArrayList<FeedDescriptor>();
    try {
      if (cursor.moveToFirst()) {
        int i = 0;
        do {
          FeedDescriptor feed = new FeedDescriptor();
          fillFeedDescriptor(cursor,feed);
          res.add(feed);
          i++;
        }while (cursor.moveToNext() && i < num);     
      }
    } finally {
      cursor.close();
    }
      
    return res;
    
  }
  
  /**
   * Joins one news_source_id=? term per id with OR and binds each id as a parameter: for ids a and
   * b the clause is news_source_id=? OR news_source_id=? with values {a, b}. A null list leaves
   * the clause null, which selects every row.
   */
  public Cursor getFeedsFilteringBySourceIds(List<String> newsSourceIds) {
    String whereClause = null;
    String[] whereValues = null;
    if (newsSourceIds != null) {
      StringBuffer w = new StringBuffer();
      List<String> values = new ArrayList<String>();
      for (String sourceId : newsSourceIds) {
        if (w.length() > 0) {
          w.append(" OR ");
        }
        w.append(FeedsDB.NEWS_SOURCE_ID_FIELD_NAME).append("=?");
        values.add(String.valueOf(sourceId));
      }
      whereClause = w.toString();
      whereValues = values.toArray(new String[values.size()]);
    }
    if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Querying feeds table for " + whereClause);
    StringBuilder orderBy = new StringBuilder();
    // Rows sort by ABS(date) descending, then by _id ascending, so a stored date of -5000 comes
    // before one of 3000, and equal dates keep insertion order.
    orderBy.append("ABS(").append(DATE_FIELD_NAME).append(") DESC,").append(ID_FIELD_NAME).append(" ASC");
    Cursor res = dbStore.query(FeedsDB.FEEDS_TABLE_NAME, null, whereClause, whereValues, null, null, orderBy.toString());
    // The dump walks the whole cursor only when debug logging is on; otherwise the cursor is
    // returned untouched.
    if(Log.isLoggable(Log.DEBUG)) {
      if (res.moveToFirst()) {
        do {
          String cat = res.getString(res.getColumnIndexOrThrow(CATEGORY_FIELD_NAME));
          String origCat = res.getString(res.getColumnIndexOrThrow(ORIG_CATEGORY_FIELD_NAME));
          String title = res.getString(res.getColumnIndexOrThrow(TITLE_FIELD_NAME));
          if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Category=" + cat + ",Orig category=" + origCat + ",title=" + title);
        }while (res.moveToNext());      
      } else {
        Log.debug(TAG, "empty DB");
      }
      // Rewound to before the first row, where the query left it when debug logging is off.
      res.moveToPosition(-1);
    }
    return res;
    
  }
  
  /**
   * Filters by exact category when one is given (null means all rows) and sorts by ABS(date)
   * descending, with insert_date ascending breaking ties: two rows dated 7000 with insert_date 20
   * and 10 come back as 10, then 20.
   */
  public Cursor getFeeds(String category) {
    String whereClause = null;
    String[] whereValues = null;
    if (category != null) {
      whereClause = FeedsDB.CATEGORY_FIELD_NAME + "=?";
      whereValues = new String[] { category };
    }
    if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Querying feeds table for " + whereClause);
    StringBuilder orderBy = new StringBuilder();
    orderBy.append("ABS(").append(DATE_FIELD_NAME).append(") DESC,").append(INSERT_DATE_FIELD_NAME).append(" ASC");
    Cursor res = dbStore.query(FeedsDB.FEEDS_TABLE_NAME, null, whereClause, whereValues, null, null, orderBy.toString());
    // Unlike getFeedsFilteringBySourceIds, this walk runs at every log level; only the per-row
    // message is gated.
    if (res.moveToFirst()) {
      do {
        String cat = res.getString(res.getColumnIndexOrThrow(CATEGORY_FIELD_NAME));
        String origCat = res.getString(res.getColumnIndexOrThrow(ORIG_CATEGORY_FIELD_NAME));
        String title = res.getString(res.getColumnIndexOrThrow(TITLE_FIELD_NAME));
        int id = res.getInt(res.getColumnIndexOrThrow(ID_FIELD_NAME));
        if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Id=" + id + ",Category=" + cat + ",Orig category=" + origCat + ",title=" + title);
      }while (res.moveToNext());      
    } else {
      Log.debug(TAG, "empty DB");
    }
    // The cursor is returned on its first row, so a caller that loops with moveToNext alone would
    // skip that row; on an empty result this call simply returns false.
    res.moveToFirst();
    return res;
  }
  
  /**
   * Inserts one feed row, writing optional columns only when non-null, and stores the new row id
   * back into the descriptor so that addMedia can link media to it.
   */
  public void addFeed(FeedDescriptor feed) {
    ContentValues cv = new ContentValues();
    cv.put(FeedsDB.TITLE_FIELD_NAME,feed.getTitle());
    if (feed.getDate() != null) {
      cv.put(FeedsDB.DATE_FIELD_NAME, feed.getDate().getTime());
    }
    else {
      // A missing date falls back to the insert time, so every row added here has a date to sort
      // on.
      cv.put(FeedsDB.DATE_FIELD_NAME, System.currentTimeMillis());
    }
    cv.put(FeedsDB.CATEGORY_FIELD_NAME,feed.getCategory());
    cv.put(FeedsDB.CONTENT_URL_FIELD_NAME,feed.getContentUrl());
    if (feed.getContentLocalPath() != null) {
      cv.put(FeedsDB.CONTENT_PATH_FIELD_NAME,feed.getContentLocalPath());
    }
    
    if (feed.getThumbnailRemoteUrl() != null) {
      cv.put(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME, feed.getThumbnailRemoteUrl());
    }
    if (feed.getThumbnailLocalPath() != null) {
      cv.put(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME, feed.getThumbnailLocalPath());
    }
    if (feed.getOrigCategory() != null) {
      cv.put(FeedsDB.ORIG_CATEGORY_FIELD_NAME, feed.getOrigCategory());
    }
    if (feed.getNewsSourceId() != null) {
      cv.put(FeedsDB.NEWS_SOURCE_ID_FIELD_NAME, feed.getNewsSourceId());

    }
    // insert returns the new row id, or -1 when the insert fails, and setId takes the value either
    // way.
    long rowId = dbStore.insert(FeedsDB.FEEDS_TABLE_NAME, null, cv);
    feed.setId(rowId);
    // Inside a transaction the id waits in feedsAddedInTransaction for endTransaction; outside
    // one, the listener hears of it at once.
    synchronized (dbStore) {
      if (inTransaction) {
        feedsAddedInTransaction.add(feed.getId());
      } else {
        if (listener != null) {
          listener.feedAdded(feed.getId());
        }
      }
    }
    lastChangeTime = System.currentTimeMillis();
  }
  
  /**
   * Writes one images row per item in a transaction of its own, keyed by feed.getId(), which must
   * already hold a row id from addFeed or a lookup. An item with no mime type gets a NULL
   * mime_type, so getMedia returns it but getImages, which matches image/%, does not. No listener
   * is called.
   */
  public void addMedia(FeedDescriptor feed, List<MediaItem> media) {
    dbStore.beginTransaction();
    for (MediaItem m : media) {
      ContentValues cv = new ContentValues();
      cv.put(FeedsDB.IMAGES_FEED_ID_FIELD_NAME, feed.getId());
      cv.put(FeedsDB.IMAGES_URL_FIELD_NAME, m.getUrl());
      if (m.getMimeType() != null) {
        cv.put(FeedsDB.IMAGES_MIME_TYPE_NAME, m.getMimeType());
      }
      dbStore.insert(FeedsDB.IMAGES_TABLE_NAME, null, cv);
    }
    dbStore.setTransactionSuccessful();
    dbStore.endTransaction();
    lastChangeTime = System.currentTimeMillis();
  }
  
  /**
   * Adds a cache row without checking for an existing one, so the same URL can map to several
   * rows; getCachedImagePath then returns the path from whichever matching row the query yields
   * first.
   */
  public void addCachedImage(String imageUrl, String imageLocalPath) {
    dbStore.beginTransaction();
    ContentValues cv = new ContentValues();
    cv.put(FeedsDB.IMAGES_CACHE_URL_FIELD_NAME, imageUrl);
    cv.put(FeedsDB.IMAGES_CACHE_LOCAL_PATH_FIELD_NAME, imageLocalPath);
    dbStore.insert(FeedsDB.IMAGES_CACHE_TABLE_NAME, null, cv);
    dbStore.setTransactionSuccessful();
    dbStore.endTransaction();
    lastChangeTime = System.currentTimeMillis();
  }
  
  /**
   * Returns the stored local path for an image URL, or null when no cache row matches; the cursor
   * is closed in every case.
   */
  public String getCachedImagePath(String imageUrl) {
    Cursor cursor = null;
    String path = null;
    try {
      String whereClause = IMAGES_CACHE_URL_FIELD_NAME + "=?";
      String[] whereValues = new String[] { String.valueOf(imageUrl) };
      cursor = dbStore.query(FeedsDB.IMAGES_CACHE_TABLE_NAME, null, whereClause, whereValues, null, null, null);
      if (cursor.moveToFirst()) {
        path = cursor.getString(cursor.getColumnIndex(IMAGES_CACHE_LOCAL_PATH_FIELD_NAME));
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return path;
  }
  
  /**
   * Deletes every images row of the feed, with the id written straight into the clause;
   * removeFeeds calls this inside its own transaction for each feed it drops.
   */
  public void removeImages(long feedId) {
    StringBuffer whereClause;
    whereClause = new StringBuffer();
    whereClause.append(FeedsDB.IMAGES_FEED_ID_FIELD_NAME).append("=").append(feedId);
    dbStore.delete(FeedsDB.IMAGES_TABLE_NAME, whereClause.toString(), null);    
    lastChangeTime = System.currentTimeMillis();
  }
  
  /**
   * Rewrites every images row that holds oldImageUrl and returns true when at least one row
   * changed; images_cache rows and lastChangeTime are left as they were.
   */
  public boolean replaceImageUrl(String oldImageUrl, String newImageUrl) {
    ContentValues cv = new ContentValues();
    cv.put(FeedsDB.IMAGES_URL_FIELD_NAME, newImageUrl);
    String whereClause = FeedsDB.IMAGES_URL_FIELD_NAME + "=?";
    String[] whereValues = new String[] { String.valueOf(oldImageUrl) };
    int rowsChanged = dbStore.update(IMAGES_TABLE_NAME, cv, whereClause, whereValues);
    
    return rowsChanged > 0;
  }
  
  public List<String> getImages(long feedId) {
    ArrayList<String> images = new ArrayList<String>();     
    Cursor cursor = null;
    try {
      String whereClause = FeedsDB.IMAGES_FEED_ID_FIELD_NAME + "='" + feedId + "' AND " + FeedsDB.IMAGES_MIME_TYPE_NAME + " LIKE 'image/%'";
      String[] whereValues = null;
      cursor = dbStore.query(FeedsDB.IMAGES_TABLE_NAME, null, whereClause, whereValues, null, null, null);
      if (cursor.moveToFirst()) {
        do {
          // Mime type is already checked
          String url = cursor.getString(cursor.getColumnIndex(IMAGES_URL_FIELD_NAME));
          images.add(url);
        } while (cursor.moveToNext());
      } else {
        return null;
      }
    } catch (Exception e) {
      Log.error(TAG, "Cannot query DB", e);
      return null;
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        Log.error(TAG, "Cannot close cursor", e);
      }
    }

    return images;
  }
  
  /**
   * Works like getImages but returns every media row of the feed with its mime type, which may be
   * null; it also returns null when there are no rows or the query fails.
   */
  public List<MediaItem> getMedia(long feedId) {
    ArrayList<MediaItem> media = new ArrayList<MediaItem>();     
    Cursor cursor = null;
    try {
      String whereClause = FeedsDB.IMAGES_FEED_ID_FIELD_NAME + "='" + feedId + "'";
      String[] whereValues = null;
      cursor = dbStore.query(FeedsDB.IMAGES_TABLE_NAME, null, whereClause, whereValues, null, null, null);
      if (cursor.moveToFirst()) {
        do {
          String url = cursor.getString(cursor.getColumnIndex(IMAGES_URL_FIELD_NAME));
          String mimeType = cursor.getString(cursor.getColumnIndex(IMAGES_MIME_TYPE_NAME));
          media.add(new MediaItem(url, mimeType));
        } while (cursor.moveToNext());
      } else {
        return null;
      }
    } catch (Exception e) {
      Log.error(TAG, "Cannot query DB", e);
      return null;
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        Log.error(TAG, "Cannot close cursor", e);
      }
    }

    return media;
  }
  
  /**
   * Writes only the descriptor fields that are non-null, so this method can set columns but never
   * clear one. The listener or the transaction list hears of the change only when exactly one row
   * matched, which is also the return value; lastChangeTime is stamped either way.
   */
  public boolean updateFeed(long feedId, FeedDescriptor feed) {
    ContentValues cv = new ContentValues();
    if (feed.getTitle() != null)
      cv.put(FeedsDB.TITLE_FIELD_NAME,feed.getTitle());
    if (feed.getDate() != null)
      cv.put(FeedsDB.DATE_FIELD_NAME, feed.getDate().getTime());
    if (feed.getCategory() != null)
      cv.put(FeedsDB.CATEGORY_FIELD_NAME,feed.getCategory());
    if (feed.getContentUrl() != null)
      cv.put(FeedsDB.CONTENT_URL_FIELD_NAME,feed.getContentUrl());
    if (feed.getContentLocalPath() != null)
      cv.put(FeedsDB.CONTENT_PATH_FIELD_NAME,feed.getContentLocalPath());
    if (feed.getThumbnailRemoteUrl() != null)
      cv.put(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME, feed.getThumbnailRemoteUrl());
    if (feed.getThumbnailLocalPath() != null)
      cv.put(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME, feed.getThumbnailLocalPath());
    if (feed.getOrigCategory() != null)
      cv.put(FeedsDB.ORIG_CATEGORY_FIELD_NAME, feed.getOrigCategory());
    if (feed.getCurrentThumbnailRemoteUrl() != null)
      cv.put(FeedsDB.CURRENT_THUMBNAIL_URL_FIELD_NAME, feed.getCurrentThumbnailRemoteUrl());
    if (feed.getNewsSourceId() != null)
      cv.put(FeedsDB.NEWS_SOURCE_ID_FIELD_NAME, feed.getNewsSourceId());

    String whereClause = FeedsDB.ID_FIELD_NAME + "=" + feedId;
    String[] whereValues = null;
    int rowsAffected = dbStore.update(FeedsDB.FEEDS_TABLE_NAME, cv, whereClause, whereValues);
    // The descriptor takes feedId only on a match, so the notification below carries the id that
    // was actually updated.
    if (rowsAffected == 1) {
      feed.setId(feedId);
    }
    if (rowsAffected == 1) {
      synchronized (dbStore) {
        if (inTransaction) {
          feedsUpdatedInTransaction.add(feed.getId());
        } else {
          if (listener != null) {
            listener.feedUpdated(feed.getId());
          }
        }
      }
    }
    lastChangeTime = System.currentTimeMillis();
    return rowsAffected == 1;
  }
  
  /**
   * Sets the local thumbnail path even when it is null, which clears the column, while the current
   * download URL is written only when given. Notification follows the same one-row rule as
   * updateFeed.
   */
  public boolean updatedFeedThumbnailLocalPath(Long feedId, String thumbLocalPath, String currentDownloadUrl) {
    ContentValues cv = new ContentValues();
    
    cv.put(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME, thumbLocalPath);
    if (currentDownloadUrl != null)
      cv.put(FeedsDB.CURRENT_THUMBNAIL_URL_FIELD_NAME, currentDownloadUrl);

    String whereClause = FeedsDB.ID_FIELD_NAME + "=" + feedId;
    String[] whereValues = null;
    int rowsAffected = dbStore.update(FeedsDB.FEEDS_TABLE_NAME, cv, whereClause, whereValues);
    if (rowsAffected == 1) {
      synchronized (dbStore) {
        if (inTransaction) {
          feedsUpdatedInTransaction.add(feedId);
        } else {
          if (listener != null) {
            listener.feedUpdated(feedId);
          }
        }
      }
    }
    lastChangeTime = System.currentTimeMillis();
    return rowsAffected == 1; 
  }
  
  /**
   * Replaces the remote thumbnail URL, null included, and notifies under the same one-row rule as
   * updateFeed.
   */
  public boolean updatedFeedThumbnailRemoteUrl(Long feedId, String thumbRemoteUrl) {
    ContentValues cv = new ContentValues();
    cv.put(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME, thumbRemoteUrl);       
    String whereClause = FeedsDB.ID_FIELD_NAME + "=" + feedId;
    String[] whereValues = null;
    int rowsAffected = dbStore.update(FeedsDB.FEEDS_TABLE_NAME, cv, whereClause, whereValues);
    if (rowsAffected == 1) {
      synchronized (dbStore) {
        if (inTransaction) {
          feedsUpdatedInTransaction.add(feedId);
        } else {
          if (listener != null) {
            listener.feedUpdated(feedId);
          }
        }
      }
    }
    lastChangeTime = System.currentTimeMillis();
    return rowsAffected == 1; 
  }
  
  /**
   * Looks a feed up by its content URL and fills a descriptor from the first matching row; no
   * match, or a query failure, returns null.
   */
  public FeedDescriptor getFeedByUrl(String feedUrl) {
    Cursor cursor = null;
    try {
      String whereClause = FeedsDB.CONTENT_URL_FIELD_NAME + "=?";
      String[] whereValues = new String[] { String.valueOf(feedUrl) };
      cursor = dbStore.query(FeedsDB.FEEDS_TABLE_NAME, null, whereClause, whereValues, null, null, null);
      if (cursor.moveToFirst()) {
        FeedDescriptor feed = new FeedDescriptor();
        fillFeedDescriptor(cursor, feed);
        return feed;
      } else {
        return null;
      }
    } catch (Exception e) {
      Log.error(TAG, "Cannot query DB", e);
      return null;
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        Log.error(TAG, "Cannot close cursor", e);
      }
    }
  }
  
  /**
   * Same lookup pattern as getFeedByUrl, keyed by row id; returns null when no row has that id or
   * the query fails.
   */
  public FeedDescriptor getFeedById(Long feedId) {
    Cursor cursor = null;
    try {
      String whereClause = FeedsDB.ID_FIELD_NAME + "='" + feedId + "'";
      String[] whereValues = null;
      cursor = dbStore.query(FeedsDB.FEEDS_TABLE_NAME, null, whereClause, whereValues, null, null, null);
      if (cursor.moveToFirst()) {
        FeedDescriptor feed = new FeedDescriptor();
        fillFeedDescriptor(cursor, feed);
        return feed;
      } else {
        return null;
      }
    } catch (Exception e) {
      Log.error(TAG, "Cannot query DB", e);
      return null;
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        Log.error(TAG, "Cannot close cursor", e);
      }
    }
  }
  
  public long getLastChangeTime() {
    return lastChangeTime;
  }
  
  /**
   * Copies every feed column of the cursor's current row into the descriptor, turning the stored
   * millis into a Date. getColumnIndexOrThrow makes a cursor that lacks any of these columns throw
   * IllegalArgumentException, so it needs the all-column queries used in this class.
   */
  private void fillFeedDescriptor(Cursor cursor, FeedDescriptor feed) {
    String title = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.TITLE_FIELD_NAME));
    String url = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CONTENT_URL_FIELD_NAME));
    String localPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CONTENT_PATH_FIELD_NAME));
    String category = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CATEGORY_FIELD_NAME));
    
    String origCategory = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.ORIG_CATEGORY_FIELD_NAME));
    
    long date = cursor.getLong(cursor.getColumnIndexOrThrow(FeedsDB.DATE_FIELD_NAME));
    long id = cursor.getLong(cursor.getColumnIndexOrThrow(FeedsDB.ID_FIELD_NAME));
    String remoteThumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME));
    String localThumbPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME));
    
    String currentRemoteThumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CURRENT_THUMBNAIL_URL_FIELD_NAME));
    
    String newsSourceId = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.NEWS_SOURCE_ID_FIELD_NAME));
    
    feed.setTitle(title);
    feed.setCategory(category);
    feed.setOrigCategory(origCategory);
    feed.setDate(new Date(date));
    feed.setContentUrl(url);
    feed.setContentLocalPath(localPath);
    feed.setThumbnailRemoteUrl(remoteThumbUrl);
    feed.setThumbnailLocalPath(localThumbPath);
    feed.setCurrentThumbnailRemoteUrl(currentRemoteThumbUrl);
    feed.setId(id);
    feed.setNewsSourceId(newsSourceId);
    
  }
  
  /**
   * Runs once, from getInstance. It first drops feed rows beyond maxFeeds in getFeeds order, which
   * removes the oldest dates, along with their images rows and local files. It then drops
   * images_cache rows whose URL no images row still uses, and deletes their files.
   */
  private void cleanup() {
    
    Cursor allFeeds = getAllFeeds();
    try {
      if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Found " + allFeeds.getCount() + " feeds");
      // Nothing is trimmed when the count equals the cap: 100 rows with maxFeeds 100 stay
      // untouched.
      if (allFeeds.getCount() > maxFeeds) {
        if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Removing oldests feeds");
        List<FeedDescriptor> feedsToRemove = new ArrayList<FeedDescriptor>();
        // moveToNext runs before the first read, so the first row removed is position maxFeeds.
        // With 105 rows and maxFeeds 100, rows 100 to 104 are removed and 100 rows stay.
        allFeeds.moveToPosition(maxFeeds - 1);          
        while (allFeeds.moveToNext()) {
          FeedDescriptor feed = new FeedDescriptor();
          fillFeedDescriptor(allFeeds, feed);
          feedsToRemove.add(feed);
          if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Removing feed " + feed.getTitle());          
        }
        // All rows past the cap are read into descriptors before any is deleted.
        removeFeeds(feedsToRemove);
      }
    } catch (Exception e) {
      Log.error(TAG, "Cannot query DB to clean it up", e);
    } finally {
      if (allFeeds != null)
        allFeeds.close();
    }
    
    // The subquery compares cache URLs with images.remote_url; the trim above has already removed
    // the images rows of dropped feeds, so their cached files are picked up here.
    Cursor orphanImages = null;
    StringBuffer whereClause = new StringBuffer();
    whereClause.append(FeedsDB.IMAGES_CACHE_URL_FIELD_NAME)
      .append(" NOT IN (")
      .append("SELECT ")
      .append(FeedsDB.IMAGES_URL_FIELD_NAME)
      .append(" FROM ")
      .append(FeedsDB.IMAGES_TABLE_NAME)
      .append(")");
    try {
      
      orphanImages = dbStore.query(FeedsDB.IMAGES_CACHE_TABLE_NAME, null, whereClause.toString(), null, null, null, null);
      List<Integer> idsToRemove = new ArrayList<Integer>();
      List<String> filesToRemove = new ArrayList<String>();
      if (orphanImages.moveToFirst()) {
        do {
          int id = orphanImages.getInt(orphanImages.getColumnIndex(IMAGES_CACHE_ID_FIELD_NAME));
          idsToRemove.add(id);
          String filePath = orphanImages.getString(orphanImages.getColumnIndex(IMAGES_CACHE_LOCAL_PATH_FIELD_NAME));
          filesToRemove.add(filePath);
        }while (orphanImages.moveToNext());      
      } 
      if (idsToRemove.size() > 0) {
        removeImagesInCache(idsToRemove);
      }
      // Cache rows are deleted before their files, and a file that fails to delete is only logged,
      // so its cache row is gone regardless.
      for (String file : filesToRemove) {
        try {
          File f = new File(file);
          boolean deleted = f.delete();
          if (deleted) {
            Log.debug(TAG, "Removed file " + file);
          } else {
            Log.error(TAG, "Cannot delete file " + file);
          }
        } catch (Exception e) {
          Log.error(TAG, "Cannot delete file " + file, e);
        }
      }
    } finally {
      orphanImages.close();
    }
       
  }
  
  /**
   * Deletes cache rows one id at a time inside one transaction; an id that matches nothing is
   * logged, and the loop goes on. The finally marks the transaction successful, so deletes done
   * before an exception are kept.
   */
  private void removeImagesInCache(List<Integer> ids) {
    if (ids.size() == 0)
      return;
    try {
      dbStore.beginTransaction();
      for (Integer id : ids) {
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(FeedsDB.IMAGES_CACHE_ID_FIELD_NAME).append("=").append(id);
        int removed = dbStore.delete(FeedsDB.IMAGES_CACHE_TABLE_NAME, whereClause.toString(), null);    
        if (removed == 0) {
          Log.error(TAG, "Cannot remove image in cache with id " + id);
        }
      } 
    } finally {
      dbStore.setTransactionSuccessful();
      dbStore.endTransaction();
    }
  }
  
  /**
   * Deletes each feed row and its images rows, then its non-empty content and thumbnail files.
   * Files are collected only for rows actually deleted, so a feed whose delete matched nothing
   * keeps its files. No listener is told of these removals.
   */
  private void removeFeeds(List<FeedDescriptor> feedsToRemove) {
    if (feedsToRemove.size() == 0)
      return;
    StringBuffer whereClause;
    List<String> filesToRemove = new ArrayList<String>();
    try {
      dbStore.beginTransaction();
      for (FeedDescriptor feed : feedsToRemove) {
        whereClause = new StringBuffer();
        whereClause.append(FeedsDB.ID_FIELD_NAME).append("=").append(feed.getId());
        int removed = dbStore.delete(FeedsDB.FEEDS_TABLE_NAME, whereClause.toString(), null);    
        if (removed == 1) {
          // Removes also images
          removeImages(feed.getId());
          String contentLocalPath = feed.getContentLocalPath();
          String imageLocalPath = feed.getThumbnailLocalPath();
          if (contentLocalPath != null && contentLocalPath.length() > 0)
            filesToRemove.add(contentLocalPath);
          if (imageLocalPath != null && imageLocalPath.length() > 0)
            filesToRemove.add(imageLocalPath);
        } else {
          Log.error(TAG, "Cannot remove feed with id " + feed.getId());
        }
      }
    } finally{      
      dbStore.setTransactionSuccessful();
      dbStore.endTransaction();
    }
    // Files are removed only after endTransaction, so the database work is finished before any
    // disk deletion starts.
    for (String file : filesToRemove) {
      try {
        File f = new File(file);
        boolean deleted = f.delete();
        if (deleted) {
          Log.debug(TAG, "Removed file " + file);
        } else {
          Log.error(TAG, "Cannot delete file " + file);
        }
      } catch (Exception e) {
        Log.error(TAG, "Cannot delete file " + file, e);
      }
    }
    lastChangeTime = System.currentTimeMillis();
  }
  
  /**
   * The feeds table name comes from the constructor argument, while the two image tables use the
   * class constants.
   */
  private class DatabaseHelper extends SQLiteOpenHelper {
    private String tableName;
    public DatabaseHelper(Context ctx,String name,String tableName) {
      super(ctx,name,null,DB_VERSION);
      this.tableName = tableName;
    }
    
    /**
     * This column set is the full version 3 schema; databases created at versions 1 and 2 reach it
     * through onUpgrade instead.
     */
    private String createFeedsTableQuery() {
      StringBuffer createQuery = new StringBuffer();
      createQuery.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(")
         .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY").append(",")
         .append(TITLE_FIELD_NAME).append(" TEXT").append(",")
         .append(DATE_FIELD_NAME).append(" INTEGER").append(",")
         .append(CATEGORY_FIELD_NAME).append(" TEXT").append(",")
         .append(ORIG_CATEGORY_FIELD_NAME).append(" TEXT").append(",")
         .append(CONTENT_URL_FIELD_NAME).append(" TEXT").append(",")
         .append(CONTENT_PATH_FIELD_NAME).append(" TEXT").append(",")
         .append(REMOTE_THUMBNAIL_URL_FIELD_NAME).append(" TEXT").append(",")
         .append(LOCAL_THUMBNAIL_PATH_FIELD_NAME).append(" TEXT").append(",")
         .append(CURRENT_THUMBNAIL_URL_FIELD_NAME).append(" TEXT").append(",")
         .append(NEWS_SOURCE_ID_FIELD_NAME).append(" TEXT").append(",")
         .append(INSERT_DATE_FIELD_NAME).append("  INTEGER").append(");");
      
      return createQuery.toString();
    }
    
    /**
     * One row per media URL, tied to a feed only by the feed_id value with no constraint, which is
     * why removeFeeds deletes these rows itself.
     */
    private String createImagesTableQuery() {
      StringBuffer createQuery = new StringBuffer();
      createQuery.append("CREATE TABLE IF NOT EXISTS ").append(IMAGES_TABLE_NAME).append("(")
         .append(IMAGES_ID_FIELD_NAME).append(" INTEGER PRIMARY KEY").append(",")
         .append(IMAGES_URL_FIELD_NAME).append(" TEXT").append(",")
         .append(IMAGES_FEED_ID_FIELD_NAME).append(" TEXT").append(",")
         .append(IMAGES_TITLE_FIELD_NAME).append(" TEXT").append(",")
         .append(IMAGES_MIME_TYPE_NAME).append(" TEXT").append(");");
      
      return createQuery.toString();      
    }
    
    private String createImagesCacheTableQuery() {
      StringBuffer createQuery = new StringBuffer();
      createQuery.append("CREATE TABLE IF NOT EXISTS ").append(IMAGES_CACHE_TABLE_NAME).append("(")
         .append(IMAGES_CACHE_ID_FIELD_NAME).append(" INTEGER PRIMARY KEY").append(",")
         .append(IMAGES_CACHE_URL_FIELD_NAME).append(" TEXT").append(",")
         .append(IMAGES_CACHE_LOCAL_PATH_FIELD_NAME).append(" TEXT").append(");");
      
      return createQuery.toString();      
    }
        
    /**
     * Runs only when the database file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(createFeedsTableQuery());
      db.execSQL(createImagesTableQuery());
      db.execSQL(createImagesCacheTableQuery());
    }
    
    /**
     * Repeats the IF NOT EXISTS statements on every open, so a missing table is recreated, while
     * an existing table keeps its columns unchanged.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
      db.execSQL(createFeedsTableQuery());
      db.execSQL(createImagesTableQuery());
      db.execSQL(createImagesCacheTableQuery());
    }
    
    /**
     * The steps are chained: a version 1 database runs both blocks, because oldVersion is raised
     * to 2 after the first, and a version 2 database runs only the second.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if (oldVersion == 1) {        
        db.execSQL("ALTER TABLE " + FeedsDB.IMAGES_TABLE_NAME + " ADD " + IMAGES_MIME_TYPE_NAME + " TEXT");
        db.execSQL("UPDATE " + FeedsDB.IMAGES_TABLE_NAME + " SET " + IMAGES_MIME_TYPE_NAME + " = 'image/*'");
        db.execSQL("ALTER TABLE " + FeedsDB.FEEDS_TABLE_NAME + " ADD " + NEWS_SOURCE_ID_FIELD_NAME + " TEXT");
        // Existing feeds get the news source id '0', so filtering by that id finds them.
        db.execSQL("UPDATE " + FeedsDB.FEEDS_TABLE_NAME + " SET " + NEWS_SOURCE_ID_FIELD_NAME + " = '" + 0 + "'");
        oldVersion++;
      } 
      if (oldVersion == 2) {
        db.execSQL("ALTER TABLE " + FeedsDB.FEEDS_TABLE_NAME + " ADD " + INSERT_DATE_FIELD_NAME + " INTEGER");
        // Existing rows copy date into insert_date, so the getFeeds tie-break has a value for
        // them.
        db.execSQL("UPDATE " + FeedsDB.FEEDS_TABLE_NAME + " SET " + INSERT_DATE_FIELD_NAME + " = " + DATE_FIELD_NAME);
      }
    }
  
  }
  
  
}
