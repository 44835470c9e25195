/*
 * Sets up each home-screen news widget and drives its periodic refresh. On every update it fills
 * the widget title from configuration and sends taps on the label and image to the configured
 * launcher activity. It also schedules a repeating alarm that starts NewsWidgetUpdaterService,
 * which redraws the widget content. When the last widget is removed, onDisabled cancels that
 * alarm.
 */
package com.ixtetra.feedslibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixtetra.utils.log.Log;

import java.util.Calendar;

public class NewsWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "NewsWidgetProvider";

	/**
	 * Holds the pending intent that starts the updater service, but only for the life of this
	 * provider instance, so onDisabled may have to look it up again.
	 */
	private PendingIntent service = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.debug(TAG, "onUpdate " + N);

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.news_appwidget);
			// The label starts empty; the updater service writes a headline into it when it runs.
			views.setTextViewText(R.id.news_widget_label, "");

			Configuration config = Configuration.getInstance(context
					.getApplicationContext());
			if (config.getWidgetTitleResId() != -1) {
				views.setTextViewText(R.id.news_widget_title,
						context.getString(config.getWidgetTitleResId()));
			} else {
				views.setTextViewText(R.id.news_widget_title,
						context.getString(R.string.widget_default_title));
			}

			Class intentClass = config.getWidgetIntentClass();
			if (intentClass != null) {
				Intent openAppIntent = new Intent(
						context.getApplicationContext(), intentClass);
				openAppIntent.setAction(Intent.ACTION_MAIN);
				openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Using the widget id as request code gives each widget its own pending intent
				// instead of replacing another widget's.
				PendingIntent openAppPendingIntent = PendingIntent
						.getActivity(context.getApplicationContext(),
								appWidgetId, openAppIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);
				views.setOnClickPendingIntent(R.id.news_widget_label,
						openAppPendingIntent);
				views.setOnClickPendingIntent(R.id.news_widget_image,
						openAppPendingIntent);
			} else {
				Log.error(
						TAG,
						"Cannot register widget pending intent because intentClass is null");
			}

			Log.debug(TAG, "Starting a new updater thread");
			AlarmManager m = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Calendar time = Calendar.getInstance();
			// Truncating to the top of the current hour puts the first trigger in the past, so the
			// alarm fires as soon as it is set; at 10:37:12, for example, the start is 10:00:00.
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);

			Intent intent = new Intent(context.getApplicationContext(),
					NewsWidgetUpdaterService.class);
			// Request code 0 and the same intent make every widget share one pending intent, so
			// each setRepeating call replaces the single alarm rather than adding another.
			if (service == null) {
				service = PendingIntent.getService(context
						.getApplicationContext(), 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			// RTC alarms repeat every 15 seconds (15 * 1000 ms) and do not wake a sleeping device.
			m.setRepeating(AlarmManager.RTC, time.getTime().getTime(),
					15 * 1000, service);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}	
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager m = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (service == null) {
			// Each broadcast gets a new provider instance: look up the alarm's pending intent
			Intent intent = new Intent(context.getApplicationContext(),
					NewsWidgetUpdaterService.class);
			service = PendingIntent.getService(context.getApplicationContext(),
					0, intent, PendingIntent.FLAG_NO_CREATE);
		}
		if (service != null) {
			m.cancel(service);
		}
	}
}
