package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtetra.feedslibrary.FeedsDB;
import com.ixtetra.feedslibrary.NewsUpdater;
import com.ixtetra.feedslibrary.NotificationsHandler;
import com.ixtetra.feedslibrary.RSSFeedsUpdater;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.pullservice.PullService;
import com.ixtetra.utils.pullservice.PullServiceTask;

/**
 * Pulls the news updates and makes the values available
 * decoding the retrieved RSS.
 * 
 */
public class PullUpdatesTask implements PullServiceTask {

	private static final String TAG = "PullUpdatesTask";

	private Context appContext;
	private RSSFeedsUpdater rssUpdater;

	public PullUpdatesTask(Context appContext) {
		this.rssUpdater = new RSSFeedsUpdater();
		this.appContext = appContext;
	}

	/**
	 * Broadcasts a start event, refreshes the feed into the database, may notify the user, then
	 * broadcasts a completion event. Returns the updater's exit status, where 0 is success.
	 */
	@Override
	public int execute(int triggerType) {
		String url;
		FeedsDB feedsDatabase;
		int exitStatus = 0, numNewFeeds = 0, numUpdFeeds = 0;

		sendRefreshStartedNotification();

		// Initialize some default values
		feedsDatabase = FeedsDB.getInstance(appContext);
		url = com.ixtetra.feedslibrary.Configuration.getInstance(appContext).getNewsSourceUri();

		// Sync the data now
		rssUpdater.setArguments(appContext, url, 0, feedsDatabase);
		rssUpdater.refresh(triggerType);
		numNewFeeds = rssUpdater.getNumNewNews();
		numUpdFeeds = rssUpdater.getNumUpdNews();
		exitStatus = rssUpdater.getExitStatus();
		
		// Notify the user about the availability of new feeds
		if (triggerType != PullService.PULL_TRIGGER_TYPE_MANUAL) {
			notifyUser(numNewFeeds, numUpdFeeds);
		}

		// Any non-zero exit status reaches receivers as 1, so they only see success or failure.
		// The raw value is still returned.
		if (exitStatus == NewsUpdater.STATUS_SUCCESS) {
			sendRefreshCompletedNotification(NewsUpdater.COMPLETED_WITH_SUCCESS, numNewFeeds, numUpdFeeds, triggerType);
		} else {
			sendRefreshCompletedNotification(NewsUpdater.COMPLETED_WITH_ERROR, numNewFeeds, numUpdFeeds, triggerType);
		}

		return exitStatus;
	}

	/**
	 * Does nothing, so a refresh already running always completes.
	 */
	@Override
	public void cancel() {
	}

	/**
	 * Sends the refresh completed notification
	 * to the interested parts (activities, views, ...).
	 * 
	 * @param refreshStatus The status of the refresh completion: 0 if
	 * successful, 1 if failed.
	 * @param numNewFeeds Number of new news received from the sync
	 * @param numUpdFeeds Number of updated news received from the sync
	 * @param triggerType What triggered the refresh
	 */
	private void sendRefreshCompletedNotification(int refreshStatus, int numNewFeeds, int numUpdFeeds, int triggerType) {
		// Start and completion share this action. Receivers tell them apart by the event type
		// extra, 0 for start and 1 for completion.
		Intent intent = new Intent(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NAME);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_COMPLETED);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_NEW, numNewFeeds);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_UPD, numUpdFeeds);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_TRIGGER_TYPE, triggerType);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_STATUS, refreshStatus);
		// The local broadcast reaches only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	/**
	 * Sends the refresh started notification
	 * to the interested parts (activities, views, ...).
	 */
	private void sendRefreshStartedNotification() {
		long startSystemTime;

		// Broadcast the time the refresh started to all interested receivers
		startSystemTime = System.currentTimeMillis();
		Intent intent = new Intent(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NAME);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_STARTED);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_STARTED_AT, startSystemTime);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private void notifyUser(int numNewFeeds, int numUpdFeeds) {
		// Notify the user if there is something new
		if (numNewFeeds != 0 || numUpdFeeds != 0) {
			// Reached only when something changed, e.g. 2 new and 0 updated.
			Log.debug(TAG, "Notify user about available changes");
			NotificationsHandler notificationsHandler = NotificationsHandler.getInstance(appContext);
			notificationsHandler.notifyUpdatesAvailable();
		}
	}
}
