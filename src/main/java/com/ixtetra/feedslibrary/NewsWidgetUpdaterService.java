/*
 * Redraws every news widget each time it is started, showing one headline at a time and rotating
 * through the most recent items. Each start reloads up to ten recent feeds from FeedsDB only when
 * the database change time has advanced. It then builds RemoteViews with the headline, date and
 * category, a thumbnail or default image, the widget title and a tap action, and pushes them to
 * all widget ids. The cached list, index and change time live in the service fields, so rotation
 * continues across starts only while this service instance is alive.
 */
package com.ixtetra.feedslibrary;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.ixtetra.utils.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class NewsWidgetUpdaterService extends Service {

  private static final String TAG = "NewsWidgetUpdaterService";

  private List<FeedDescriptor> mostRecentNews;
  private FeedsDB feedsDB;
  private static int lastAppWidgetId;
  /**
   * Last database change time seen; -1 means no check has been made yet, which forces the first
   * load.
   */
  private long lastFeedsChange = -1;
  /**
   * Index of the item to show on the next start; it is reset to 0 whenever the list is reloaded.
   */
  private int currentNewsIdx = 0;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG, "onStartCommand");
    }

    buildUpdate();

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void buildUpdate() {
    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG, "Updating widget");
    }
    feedsDB = FeedsDB.getInstance(getApplicationContext());


    boolean refreshDB = false;

    // Only a later change time triggers a reload; an equal or older time keeps the cached list and
    // the current rotation position.
    if (lastFeedsChange == -1) {
      refreshDB = true;
      lastFeedsChange = feedsDB.getLastChangeTime();
    }
    else {
      long newLastFeedsChange = feedsDB.getLastChangeTime();
      if (newLastFeedsChange > lastFeedsChange) {
        refreshDB = true;
      }
      lastFeedsChange = newLastFeedsChange;
    }

    Log.debug(TAG, "lastFeedsChange=" + lastFeedsChange);
    Log.debug(TAG, "refreshDB=" + refreshDB);

    if (refreshDB) {
      // Loads at most 10 items and restarts the rotation at the first one.
      mostRecentNews = feedsDB.getMostRecentFeeds(10);
      currentNewsIdx = 0;
    }

    Log.debug(TAG, "Computing new message ");

    String info = null;
    Date date = null;
    String localImagePath = null;
    CategoryInfo category = null;

    if ((mostRecentNews != null) && mostRecentNews.size() > 0) {
      FeedDescriptor feed = mostRecentNews.get(currentNewsIdx);

      info = feed.getTitle();
      date = feed.getDate();
      localImagePath = feed.getThumbnailLocalPath();

      category = CategoryInfo.getCategoryInfo(feed.getCategory());
      // Advance and wrap: with three items the index goes 0, 1, 2, 0, so each start shows the next
      // headline.
      if (currentNewsIdx >= (mostRecentNews.size() - 1)) {
        currentNewsIdx = 0;
      }
      else {
        currentNewsIdx++;
      }
    }
    else {
      // Fallback text for when the list is empty or was never loaded; date, category and image
      // stay unset.
      info = "Notizie non disponibili";
    }

    if (Log.isLoggable(Log.DEBUG)) {
      Log.debug(TAG, "Updating UI " + info);
    }
    RemoteViews views = new RemoteViews(getPackageName(), R.layout.news_appwidget);
    views.setTextViewText(R.id.news_widget_label, info);

    // Builds "date - category", or just one part when the other is missing, or an empty string
    // when both are missing.
    StringBuffer dateCategory = new StringBuffer();
    if (date != null) {
      String printableDate = DateFormat.getInstance().format(date);
      dateCategory.append(printableDate);
    }
    if (category != null) {
      if (dateCategory.length() > 0) {
        dateCategory.append(" - ");
      }
      dateCategory.append(category.getAppCategory());
    }
    views.setTextViewText(R.id.news_widget_date_category, dateCategory.toString());

    Configuration config = Configuration.getInstance(getApplicationContext());
    // A thumbnail that is missing or cannot be decoded falls back to the configured default image;
    // with no default (-1) the image view is hidden.
    if (localImagePath != null) {

      Bitmap b = BitmapFactory.decodeFile(localImagePath);
      if (b != null) {
        views.setViewVisibility(R.id.news_widget_image, View.VISIBLE);
        views.setImageViewBitmap(R.id.news_widget_image, b);
      }
      else {
        if (config.getWidgetDefaultImageResId() != -1) {
          views.setViewVisibility(R.id.news_widget_image, View.VISIBLE);
          views.setImageViewResource(R.id.news_widget_image, config.getWidgetDefaultImageResId());
        }
        else {
          views.setViewVisibility(R.id.news_widget_image, View.GONE);
        }
      }
    }
    else {
      if (config.getWidgetDefaultImageResId() != -1) {
        views.setViewVisibility(R.id.news_widget_image, View.VISIBLE);
        views.setImageViewResource(R.id.news_widget_image, config.getWidgetDefaultImageResId());
      }
      else {
        views.setViewVisibility(R.id.news_widget_image, View.GONE);
      }
    }


    if (config.getWidgetTitleResId() != -1) {
      views.setTextViewText(R.id.news_widget_title, getString(config.getWidgetTitleResId()));
    }
    else {
      views.setTextViewText(R.id.news_widget_title, getString(R.string.widget_default_title));
    }


    AppWidgetManager wm = AppWidgetManager.getInstance(this);

    // Every placed instance of this widget receives the same views below.
    int ids[] =
        wm.getAppWidgetIds(new ComponentName(getPackageName(), NewsWidgetProvider.class.getName()));

    Class intentClass = config.getWidgetIntentClass();
    if ((intentClass != null) && (ids.length > 0)) {
      Intent openAppIntent = new Intent(getApplicationContext(), intentClass);
      openAppIntent.setAction(Intent.ACTION_MAIN);
      openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Uses the first widget id as request code; this branch runs only when at least one widget
      // exists.
      PendingIntent openAppPendingIntent =
          PendingIntent.getActivity(getApplicationContext(), ids[0], openAppIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.news_widget_label, openAppPendingIntent);
      views.setOnClickPendingIntent(R.id.news_widget_image, openAppPendingIntent);
    }
    else {
      Log.error(TAG,
          "Cannot register widget pending intent because intentClass is null");
    }



    wm.updateAppWidget(ids, views);
  }
}
