package com.ixtetra.feedslibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtetra.utils.log.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service triggers the refresh of all the newssources ancountered in the configuration. The service can be triggered by multiple
 * components in the system (for instance when the phone is booted, at a predefined interval or whenever user starts the application).
 * 
 * @see Configuration
 *
 */
public class RSSFeedsPullService extends Service {

	/** This is the log tag used to isolate this module logs in the Log class */
	private static final String TAG = "NewsPullService";

	/**
	 * This is the string identifier of the data source URI to use onto which refresh news.
	 * 
	 * The value associated to this constant must be a string.
	 */
	public static final String DATA_SOURCE_URI = "DataSourceUri";

	/**
	 * This is the string identifier of the type of event that triggered the pull.
	 * 
	 * The value associated to this constant must be a Integer.
	 */
	public static final String PULL_TRIGGER_TYPE = "PullTriggerType";

	/**
	 * This constant indicates the pull trigger was fired by the user in a manual way, probably using
	 * a button in the user interface.
	 */
	public static final int PULL_TRIGGER_TYPE_MANUAL = 0;

	/**
	 * This constant indicates the pull trigger was fired by the internal pull scheduler.
	 */
	public static final int PULL_TRIGGER_TYPE_SCHEDULER = 1;

	/**
	 * This constant indicates the pull trigger was fired because the phone has been booted or the system
	 * has been restarted.
	 */
	public static final int PULL_TRIGGER_TYPE_BOOT = 2;

	/**
	 * This constant indicates the pull trigger was fired because a push was received.
	 */
	public static final int PULL_TRIGGER_TYPE_PUSH = 3;

	/**
	 * This constant indicates the pull trigger was fired because of the automatic launch of the widget or the applications.
	 */
	public static final int PULL_TRIGGER_TYPE_AUTO = 4;

	/**
	 * This is the maximum number of seconds admitted for a pull to complete. This
	 * is due to the fact that if something hangs we must not starve all the
	 * power.
	 */
	private static final int TIMEOUT = 300;

	/**
	 * This is the static wake lock. It is static because it is managed by some
	 * static methods called before the real service is run (the onReceive method
	 * is called before the service is started).
	 * 
	 * The static trick is not a problem because there should be a single running
	 * instance of this service.
	 */
	private static PowerManager.WakeLock wl;

	/**
	 * This flag is true whenever there is a refresh in progress. By refresh
	 * we intend the execution of the RefreshTask.
	 */
	private boolean refreshing = false;

	/**
	 * Constructor for this class. This method is invoked by Android according to the Service capabilities.
	 * 
	 * @param name the name to use for this service thread.
	 */
	public RSSFeedsPullService(String name) {

		// Service takes no name, so the name argument is not used.
		super();
	}

	/**
	 * Constructor for this class. This method is invoked by Android according to the Service capabilities.
	 */
	public RSSFeedsPullService() {
		
		this("FeedsPullService");
	}

	/**
	 * This is the Service callback method. The base class interface specifies this method as the one to be invoked when the service is started.
	 * 
	 * The service can be used by different external events and this is just a dispatcher method whose role is to define which
	 * actual action must be performed.
	 * 
	 * @param workIntent the action invoking this service. This is used by implementation classes to understand what to do.
	 * 
	 * @see Service#onStart(android.content.Intent, int)
	 */
	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId) {
		 
		try {
			
			// false means a refresh is already running or the trigger was filtered out. In the
			// second case no task will release the wake lock, so it is released here.
			boolean started = triggerRefresh(workIntent);
			if (!started && !refreshing) {
				
				//The return value indicates that the request could not be satisfied, so let's release here the
				//wake lock
				requestCompleted();
			}
		} catch (Exception ex) {
			
			Log.error(TAG, "Cannot perform refresh", ex);
			
			//Release the pending wake lock
			requestCompleted();
		}
		
		//In all the cases we want the service to stay there until all the callbacks have been invoked
		return START_STICKY;
	}

	/**
	 * This method should be invoked to release all the used resources on the last call of the
	 * refresh task.
	 */
	private void requestCompleted() {
		
		//Reset the refreshing flag
		refreshing = false;

		//Release wake lock (if any)
		if (wl!=null && wl.isHeld()) {
			
		    //The release method could fail so catch the exception if needed
		    try {
		    	
			    // The lock is static and acquired before the service starts, so it is released
			    // here on behalf of whoever acquired it.
			    wl.release();
			}
			catch (Throwable t) {
			    Log.error(TAG, "Cannot release wake lock (hopefully it has already been released)", t);
			}
		    // Clearing the reference makes a second call a no-op for the lock.
		    wl = null;
		}
	}
	
	/**
	 * This method is called to notify that refresh has done.
	 * 
	 * @param status the refresh operation status. 0 for SUCCESS, 1 for FAILURE.
	 * @param numNewFeeds the number of new feeds read.
	 * @param numUpdFeeds the number of existing feeds updated.
	 * @param triggerType the type of the trigger that fired the refresh.
	 */
	private void sendRefreshCompletedNotification(int status, int numNewFeeds, int numUpdFeeds, int triggerType) {
		
		// The action name and extra keys are what local listeners read. Event type 1 means
		// completed, and status is 0 for success or 1 for failure.
		Intent intent = new Intent(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NAME);
		//Event type 1: refresh completed
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_COMPLETED);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_NEW, numNewFeeds);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_UPD, numUpdFeeds);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_TRIGGER_TYPE, triggerType);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_STATUS, status);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	
	/**
	 * This method is called to notify that refresh has started.
	 */
	private void sendRefreshStartedNotification() {
		
		// Event type 0 carries only the start time.
		Intent intent = new Intent(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NAME);
		//Event type 0: refresh started
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_STARTED);
		intent.putExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_STARTED_AT, System.currentTimeMillis());
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * This method is invoked whenever the system has to refresh its feeds.
	 * 
	 * @param workIntent the action invoking this service. This is used by implementation classes to understand what to do.
	 * 
	 * @return true if a refresh was started, false otherwise.
	 * 
	 * @throws Exception thrown in case of error.
	 */
	private boolean triggerRefresh(Intent workIntent) throws Exception {
		
		boolean started = false;

		//Only one refresh can be active at a time
		synchronized (this) {

			// refreshing is cleared by requestCompleted in the task's finally block, or below when
			// the trigger is filtered out, so a second trigger during a run is dropped.
			if (refreshing) {
				
				//This is a refresh already in progress, do nothing and return immediately
				Log.debug(TAG, "A refresh is already in progress, ignore this request");
			} else {
				
				refreshing = true;
				
				Configuration config = Configuration.getInstance(getApplicationContext());
				int pullType;
				if (workIntent!=null) {
					
					// A missing trigger extra counts as manual, which the refresh mode never
					// filters.
					pullType = workIntent.getIntExtra(PULL_TRIGGER_TYPE, PULL_TRIGGER_TYPE_MANUAL);
				} else {
					
					//Use the boot type as default because this method should be called only because of a valid external event
					pullType = PULL_TRIGGER_TYPE_BOOT;
				}
				
				//This flag is written to true if we have determined that the request must be executed
				boolean refresh = true;

				//Boot, scheduler and push triggers are ignored when the refresh mode is 0
				if (pullType==PULL_TRIGGER_TYPE_BOOT) {
					
					// Boot, scheduler and push triggers are skipped when the refresh mode is 0.
					// Manual and auto triggers always run.
					if (config.getRefreshMode()==Configuration.REFRESH_MODE_MANUAL) {
						
						refresh = false;
					} 
					
				} else 
				
				if (pullType==PULL_TRIGGER_TYPE_SCHEDULER) {

					if (config.getRefreshMode()==Configuration.REFRESH_MODE_MANUAL) {
						
						refresh = false;
					}
					
				} else
					
				if (pullType==PULL_TRIGGER_TYPE_PUSH) {
					
					if (config.getRefreshMode()==Configuration.REFRESH_MODE_MANUAL) {
						
						refresh = false;
					}
				}
				
				//This is the real decision about the execution of the request
				if (!refresh) {
					
					Log.debug(TAG, "Ignoring refresh request "+pullType+","+config.getRefreshMode());
					refreshing = false;
				} else {
					
					//Spawn the async activity that will do the job
					RefreshTask rt = new RefreshTask(getApplicationContext(), pullType);
					// The task owns the refreshing flag and the wake lock from here on, and
					// releases both in its finally block.
					rt.execute(null, null, null);
					
					started = true;
				}
			}
		}
		
		return started;
	}

	
	/**
	 * This class is in charge to asynchronously update the database in background
	 */

	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		/** The number of new news fetched by this task */
		private int numNewNews = 0;

		/** The number of updated news fetched by this task */
		private int numUpdNews = 0;

		/** Used to store the overall exit status for all the plugins */
		private int exitStatus = NewsUpdater.STATUS_SUCCESS;
		
		/** The application context associated to this activity */
		private Context appContext;
		
		/** The type of event that triggered the refresh */
		private int pullType;
		
		/** This is the pointer to the timeout task associated to this refresh task */
		private TimerTask timeoutTask = null;

		/**
		 * Constructor for this class.
		 * 
		 * @param appContext a valid application context.
		 * @param triggerType the type of the event that triggered the refresh
		 */
		public RefreshTask(Context appContext, int triggerType) {
			
			this.appContext = appContext;
			this.pullType = triggerType;
		}

		@Override
		protected Void doInBackground(Void... args) {


			Configuration config = Configuration.getInstance(appContext);

			try 
			{
				//Get an individual handler for each plugin
				List<NewsSourcePlugin> newsSources = config.getNewsSourcePlugins();

				//Send a notification about starting the feeds refresh
				sendRefreshStartedNotification();
				
				//Loop over all the available plugins
				for (NewsSourcePlugin newsSourcePlugin : newsSources) {

					// Plugins run one after another on this background thread, each under its own
					// timeout.
					int singleExitStatus = fireSinglePlugin(newsSourcePlugin, pullType);
					
					//The exit status is stored only if it is not OK
					//So that in case of a couple of OK and one KO only the KO is returned.
					if (singleExitStatus!=NewsUpdater.STATUS_SUCCESS) {
						
						// The last non-zero status wins. With plugin statuses 0, 1, 0 the result
						// is 1.
						exitStatus = singleExitStatus;
					}
					
					//If this refresh task has been canceled it makes no sense proceed with further sources because
					//we probably would stuck again
					if (isCancelled()) {
				        
						if (Log.isLoggable(Log.DEBUG)) {
							
							Log.debug(TAG, "This feeds refresh was canceled, return an error");
						}

						// Status 2 marks a run cut short by the timeout. No more plugins run after
						// it.
						exitStatus = NewsUpdater.STATUS_GENERIC_ERROR;
						break;
					}
				}

				//Notify the completion of the refresh
				onRefreshCompleted(pullType, exitStatus);

				//Notify updates available to the user except for manual refreshes
				if (pullType!=PULL_TRIGGER_TYPE_MANUAL) {

					// Manual refreshes never post a user notification. Other triggers post one
					// only when something changed.
					notifyUser(numNewNews, numUpdNews);
				}

				// A period of 0 or less disables rescheduling below.
				int rescheduleDelay = config.getScheduledRefreshPeriodMins();
				
				if (pullType!=PULL_TRIGGER_TYPE_MANUAL) {
					
					//Set a flag indicating whether the refresh is still pending because of a failure
					config.setRefreshPending(exitStatus!=NewsUpdater.STATUS_SUCCESS);
					
					//Monitor for connectivity changes
					if (exitStatus!=NewsUpdater.STATUS_SUCCESS) {
						
				  		Log.debug(TAG, "Starting connectivity change monitor");
				  		NetworkChangeReceiver.startMonitor(appContext);
					} else {
						
				  		Log.debug(TAG, "Stopping connectivity change monitor");
				  		NetworkChangeReceiver.stopMonitor(appContext);
					}
				}

				//Check whether subscriptions are enabled or not
				if (config.getSubscriptionsEnabled()) {
	
					//Checks whether the subscription time is set or not
					long subTime = config.getSubscriptionPurchaseTime();
					// Only a recorded purchase is checked again; -1 means none. The PurchaseManager
					// then rate-limits the actual store query to once a day.
					if (subTime>=0) {
	
						//Check subscription status
						PurchaseManager pm = new PurchaseManager(appContext);
						pm.checkSubscriptionValidity();
					}
				}

				if (rescheduleDelay>0) {
					
					//Reschedule a new pull alarm (to support also phones without a stable connection)
					Log.debug(TAG, "Rescheduling an alarm in "+rescheduleDelay+" minutes");
					AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Service.ALARM_SERVICE); 
					long now = System.currentTimeMillis();
					Log.debug(TAG, "Now is "+now);
					// The product is computed in int arithmetic, so it holds for periods up to
					// 35,791 minutes. For example, 60 minutes is 3,600,000 ms.
					long when = now + rescheduleDelay * 60 * 1000;
					Log.debug(TAG, "Rescheduling alarm at "+when);
					Intent i = new Intent(appContext, AlarmManagerReceiver.class);
					// The same request code and an equal intent give the same PendingIntent, so
					// set() replaces any earlier pending refresh alarm.
					PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, when, pi); 
				} else {
					
					Log.debug(TAG, "Not rescheduling any alarm");
				}

			} catch (Exception ex) {
				// No rethrow: the finally block must run so that the lock and the refreshing flag
				// are always released.
				Log.error(TAG, "Cannot perform refresh", ex);
			} finally {

				//Eventually release any locks whose functionality has not been signaled already
				requestCompleted();
			}

			return null;
		}

		
		/**
		 * This method is called internally to fire a full refresh cycle of a single plugin.
		 * 
		 * @param newsSourcePlugin the plugin to fire.
		 * @param pullType the trigger type that triggered this request.
		 * 
		 * @return the exit status of the plugin. The exit status can be SUCCESS or FAILED depending
		 * on the final result.
		 */
		private int fireSinglePlugin(NewsSourcePlugin newsSourcePlugin, int pullType) {
			
			//The timeout of the previous plugin is no longer needed
			if (timeoutTask!=null) {
				
				// The timeout covers one plugin only. The previous plugin's task is cancelled
				// before a new 300 s window starts.
				timeoutTask.cancel();
			}
			
			//Get the timeout timer task to use to cancel this refresh in case it lasts too long
			//NOTE: the timeout task will trigger the task cancellation but this will not stop the currently active process!!
			timeoutTask = new TimeoutTask(pullType, this);
			Timer timer = new Timer();
			// TIMEOUT is in seconds. 300 × 1000 gives 300,000 ms.
			timer.schedule(timeoutTask, TIMEOUT*1000);
			
			NewsUpdater newsUpdater = newsSourcePlugin.newNewsUpdater();
			
			Log.debug(TAG, "Triggering refresh");
			// This call is synchronous. A timeout marks the task cancelled but does not stop this
			// call.
			newsUpdater.refresh(pullType);

			if (Log.isLoggable(Log.DEBUG)) {

				Log.debug(TAG, "Refresh completed (" + newsUpdater.getNumNewNews() + "," + newsUpdater.getNumUpdNews() + ")");
			}
			
			//Update the overal refresh statistics
			this.numNewNews += newsUpdater.getNumNewNews();
			this.numUpdNews += newsUpdater.getNumUpdNews();
			
			return newsUpdater.getExitStatus();
		}


		/**
		 * This method should be invoked internally whenever a refresh operation has been completed.
		 * 
		 * @param triggerType the type of event that triggered the refresh
		 * @param exitStatus the completion status
		 */
		protected void onRefreshCompleted(int triggerType, int exitStatus) {

			//Notify completion only if cancelation has not been invoked already
			if (!isCancelled()) {

				//Send the completed broadcast (status 0 for success, 1 for failure)
				if (exitStatus == NewsUpdater.STATUS_SUCCESS) {

					// Statuses 1 and 2 are both reported as failure (1).
					sendRefreshCompletedNotification(NewsUpdater.COMPLETED_WITH_SUCCESS, numNewNews, numUpdNews, triggerType);
				} else {

					sendRefreshCompletedNotification(NewsUpdater.COMPLETED_WITH_ERROR, numNewNews, numUpdNews, triggerType);
				}
				
				//Cancel the timeout task
				if (timeoutTask!=null) {
					
					timeoutTask.cancel();
					timeoutTask = null;
				}
			}
		}
	}
	
	/**
	 * This class implements a timeout task that will be triggered (via the timer) after a given amount of seconds
	 * to cancel the refresh execution.
	 * 
	 * Note that the task will stop the refresh status report and notify a failure, but
	 * it cannot assure that the refresh activity will stop (the refresh
	 * process is run on the same active thread).
	 *
	 */
	private class TimeoutTask extends TimerTask {

		/** The reference to the refresh task that must be canceled */
		private RefreshTask refreshTask;
		
		/** The type of the trigger fired */
		private int triggerType;
		
		/**
		 * Constructor for this class.
		 * 
		 * @param triggerType the type of the trigger fired.
		 * @param refreshTask the reference to the refresh task that must be canceled.
		 */
		public TimeoutTask(int triggerType, RefreshTask refreshTask) {
			
			this.triggerType = triggerType;
			this.refreshTask = refreshTask;
		}
		
		/**
		 * Runs on the Timer's thread. cancel(true) interrupts the task's thread, and the failure
		 * broadcast reports zero counts whatever the plugins had fetched.
		 */
		@Override
		public void run() {
			
			//Cancel the task here 
			refreshTask.cancel(true);
			
			//Notify the refresh failure
			RSSFeedsPullService.this.sendRefreshCompletedNotification(NewsUpdater.COMPLETED_WITH_ERROR, 0, 0, triggerType);
		}
	}
	
	/**
	 * This method is called internally to notify the end of a refresh cycle. It could be used to notify the user about the available news.
	 * 
	 * @param numNewFeeds the number of new news fetched.
	 * @param numUpdFeeds the number of updated news fetched.
	 */
	private void notifyUser(int numNewFeeds, int numUpdFeeds) {

		// Both counts are zero when nothing changed, and then no notification is posted.
		if ((numNewFeeds!=0) || (numUpdFeeds!=0)) {

			Log.debug(TAG, "Notify user about available changes");

			NotificationsHandler notifHandler = NotificationsHandler.getInstance(getApplicationContext());
			notifHandler.notifyUpdatesAvailable();
		}
	}
	
	/**
	 * This method is called before firing a pull request. It acquires a wake lock so that
	 * the power cannot go in stand by until we are done. It is static to avoid storing a copy
	 * as a class attribute, so that the lock is available even if this service is
	 * instantiated after the lock has been acquired.
	 * 
	 * @param context a valid application context.
	 */
	public static void acquireLock(Context context) {

		// Called by the triggering component before starting the service. The lock is stored
		// statically so this instance can release it in requestCompleted.
		// A lock still held for a running refresh is kept, so its reference is not lost.
		if (wl != null && wl.isHeld()) {
			return;
		}
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
		// PARTIAL keeps the CPU running. ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE also affect
		// the screen at acquire and release time.
		wl = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NewsPullService");
		wl.acquire();
	}


	@Override
	public IBinder onBind(Intent intent) {
		
		// The service is start-only, so it offers no binding.
		return null;
	}

}
