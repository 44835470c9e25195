/*
 * Posts and clears the app's news-available notification. One shared instance, created with the
 * first context passed in, holds the icon, title, message and target activity that the setters
 * supply. notifyUpdatesAvailable posts only once all four are set, and a tap opens the target
 * activity as a launcher entry.
 */
package com.ixtetra.feedslibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixtetra.utils.log.Log;

public class NotificationsHandler {

	private Context appContext;
	private int notificationIconId;
	private String title;
	private String message;
	private Class activityClass;

	/**
	 * Later getInstance calls return this instance and ignore their context argument.
	 */
	private static NotificationsHandler instance = null;

	private static final String TAG = "NotificationsHandler";

	private static final int NEWS_AVAILABLE_ID = 0;

	private NotificationsHandler(Context appContext) {
		this.appContext = appContext;
		// -1 marks the icon as not set yet.
		this.notificationIconId = -1;
	}

	public static NotificationsHandler getInstance(Context appContext) {
		if (instance == null) {
			instance = new NotificationsHandler(appContext);
		}
		return instance;
	}

	public void setUpdatesIcon(int notificationIconId) {
		this.notificationIconId = notificationIconId;
	}

	public void setNotificationTitle(String title) {
		this.title = title;
	}

	public void setNotificationMessage(String message) {
		this.message = message;
	}

	public void setActionActivityClass(Class activityClass) {
		this.activityClass = activityClass;
	}

	public void notifyUpdatesAvailable() {
		// An icon of -1 or any null field means setup is incomplete, so nothing is posted and an
		// error is logged.
		if ((notificationIconId != -1) && (title != null) && (message != null) && (activityClass != null)) {
	    // Auto-cancel removes the notification when it is tapped.
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(appContext)
	            .setSmallIcon(notificationIconId)
	            .setContentTitle(title)
	            .setContentText(message).setAutoCancel(true);
	    
	    Configuration config = Configuration.getInstance(appContext);
	    if (config.getEnableSoundOnNews()) {
	    	mBuilder.setDefaults(Notification.DEFAULT_SOUND);
	    }
	    
	    Intent openAppIntent = new Intent(appContext.getApplicationContext(), activityClass);
			openAppIntent.setAction(Intent.ACTION_MAIN);
			openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext.getApplicationContext(),
					0, openAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(openAppPendingIntent);
	    NotificationManager mNotificationManager =
	        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id 0 makes each new notification replace the previous one instead of stacking.
	    mNotificationManager.notify(NEWS_AVAILABLE_ID, mBuilder.build());
		}
		else {
			Log.error(TAG, "Cannot generate notification, class is not properly configured");
		}
	}

	public void removeAll() {
	    NotificationManager mNotificationManager =
	            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Cancels every notification this app has posted, not only the news one.
	        mNotificationManager.cancelAll();
	}
}
