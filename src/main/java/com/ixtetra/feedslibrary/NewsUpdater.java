/*
 * Declares the contract for a component that refreshes one news source and reports the outcome,
 * plus the keys and codes used to broadcast refresh notifications. A caller sets the source id,
 * calls refresh with a trigger mode, then reads the exit status and the counts of new and updated
 * items.
 */
package com.ixtetra.feedslibrary;

/**
 * News updater base interface
 * 
 *
 */
public interface NewsUpdater {
	
	public static final String NEWS_UPDATER_NOTIFICATION_NAME = "FeedsUpdaterNotification";
	public static final String NEWS_UPDATER_NOTIFICATION_EVENT_TYPE = "FeedsUpdaterNotificationEventType";
	public static final int NEWS_UPDATER_NOTIFICATION_REFRESH_STARTED = 0;
	public static final int NEWS_UPDATER_NOTIFICATION_REFRESH_COMPLETED = 1;
	public static final String NEWS_UPDATER_NOTIFICATION_STATUS = "FeedsUpdaterRefreshStatus";
	public static final String NEWS_UPDATER_NOTIFICATION_STARTED_AT = "FeedsUpdaterRefreshStartedAt";
	public static final String NEWS_UPDATER_NOTIFICATION_NUM_NEW = "FeedsUpdaterNotificationNumNew";
	public static final String NEWS_UPDATER_NOTIFICATION_NUM_UPD = "FeedsUpdaterNotificationNumUpd";
	public static final String NEWS_UPDATER_NOTIFICATION_TRIGGER_TYPE = "FeedsUpdaterNotificationTriggerType";
	/**
	 * Status codes for a refresh result, kept apart from the two completion codes that follow.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_NETWORK_ERROR = 1;
	public static final int STATUS_GENERIC_ERROR = 2;
	public static final int COMPLETED_WITH_SUCCESS = 0;
	public static final int COMPLETED_WITH_ERROR = 1;
	
	public int getExitStatus();
	
	public void setNewsSourceId(String newsSourceId);
	
	public void refresh(int triggerMode);
	
	public int getNumNewNews();
	
	public int getNumUpdNews();

}
