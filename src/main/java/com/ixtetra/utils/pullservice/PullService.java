package com.ixtetra.utils.pullservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import com.ixtetra.utils.log.Log;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Android service that performs a refresh through the configured
 * PullServiceTask in the background, and reschedules itself every given
 * period with an alarm clock scheduler.
 * 
 * 
 */
public class PullService extends Service {

	private static final String TAG = "PullService";

	/**
	 * Static so the receivers can acquire it before the service runs. acquireLock replaces the
	 * reference only once the lock is no longer held.
	 */
	private static PowerManager.WakeLock wl;

	public static final String PULL_TRIGGER_TYPE = "PullTriggerType";

	public static final String DATA_SOURCE_URI = "DataSourceUri";

	// Request type.
	public static final int PULL_TRIGGER_TYPE_MANUAL = 0;

	// Request type.
	public static final int PULL_TRIGGER_TYPE_SCHEDULER = 1;

	// Request type.
	public static final int PULL_TRIGGER_TYPE_BOOT = 2;

	// Request type.
	public static final int PULL_TRIGGER_TYPE_PUSH = 3;

	// Request type.
	public static final int PULL_TRIGGER_TYPE_AUTO = 4;

	private class PullTask extends AsyncTask<Void, Void, Void> {

		private int exitStatus;

		private Context appContext;

		private int pullType;
		
		private PullServiceTask pullTask;

		public PullTask(Context appContext, int pullType, PullServiceTask pullTask) {
			
			this.appContext = appContext;
			this.pullType = pullType;
			this.pullTask = pullTask;
		}

		@Override
		protected Void doInBackground(Void... params) {


			Configuration config = Configuration
			.getInstance(appContext);
	
			int timeout = config.getTimeout();

			// timeout is in seconds. For example, 30 schedules the cancel after 30000 ms.
			if (timeout > 0) {

				timeoutTask = new TimeoutTask(pullType, this, pullTask);
				Timer timer = new Timer();
				timer.schedule(timeoutTask, timeout * 1000);

			}

			
			// Preset so that an exception from execute still reports failure.
			exitStatus = PullServiceTask.FAILURE;
			
			try {

				
				exitStatus = pullTask.execute(pullType);
			
			
			} catch (Exception e) {

				Log.error(TAG, "Cannot perform refresh", e);
			} finally {
				// Runs after success, failure or exception, so the completion handling and wake
				// lock release are reached on every path. After a timeout, which cancels this task,
				// the timeout has completed the pull already.
				if (!isCancelled()) {
					onPullCompleted(pullType, exitStatus);
				}
			}


			return null;

		}

	}

	private boolean refreshing = false;

	private TimerTask timeoutTask = null;

	/**
	 * Delegates a requested action to a background thread
	 * 
	 * @param intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			boolean started = triggerRefresh(intent);

			// Nothing was started and no pull runs, release the wake lock now. A running pull keeps
			// the flag and the lock until it completes.
			if (!started && !refreshing) {

				requestCompleted();

			}
		} catch (Exception e) {

			Log.error(TAG, "Cannot perform refresh", e);

			requestCompleted();

		}

		// START_STICKY lets the system restart the service with a null intent, which
		// triggerRefresh treats as a boot trigger.
		return Service.START_STICKY;

	}

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	public PullService(String name) {

	}

	public PullService() {

		this(TAG);

	}

	/**
	 * Synchronized with triggerRefresh, since both the pull thread and the timeout timer thread
	 * call it.
	 */
	protected synchronized void onPullCompleted(int pullType, int exitStatus) {

		
		try {

			if (timeoutTask != null) {

				timeoutTask.cancel();
				timeoutTask = null;
			}

			Configuration config = Configuration
					.getInstance(this);

			int rescheduleDelay = config
					.getScheduledRefreshPeriodMins();

			// Manual pulls leave the pending flag and the network monitor as they are.
			if (pullType != PullService.PULL_TRIGGER_TYPE_MANUAL) {

				config.setRefreshPending(exitStatus != PullServiceTask.SUCCESS);
				
				// If there is a failure register a network monitor to listen to a network change and instigate a refresh
				if (exitStatus != PullServiceTask.SUCCESS) {

					Log.debug(TAG, "Starting connectivity change monitor");
					
					NetworkChangeReceiver.startMonitor(getApplicationContext());

				} else {

					Log.debug(TAG, "Stopping connectivity change monitor");
					
					NetworkChangeReceiver.stopMonitor(getApplicationContext());

				}
				
				
			}

			// Reschedule depending on the settings
			if (rescheduleDelay > 0) {

				Log.debug(TAG, "Rescheduling an alarm in " + rescheduleDelay + " minutes");
				
				AlarmManager mgr = ((AlarmManager) getSystemService(ALARM_SERVICE));

				long now = System.currentTimeMillis();

				Log.debug(TAG, "Now is " + now);
				
				// rescheduleDelay is in minutes. For example, 15 gives now + 900000 ms.
				long when = now + (rescheduleDelay * 60 * 1000);

				Log.debug(TAG, "Rescheduling alarm at " + when);
				
				Intent intent = new Intent(this, AlarmManagerReceiver.class);

				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
				// so the new alarm replaces an earlier one set with it.
				PendingIntent pending = PendingIntent
						.getBroadcast(getApplicationContext(), 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				// RTC_WAKEUP fires at wall-clock time when, waking the device if it sleeps.
				mgr.set(AlarmManager.RTC_WAKEUP, when,
						pending);

			} else {

				Log.debug(TAG, "Not rescheduling any alarm");
				
			}

		} finally {
			
			requestCompleted();
		}
	}
		
			
		
	/**
	 * Clears refreshing so the next start command can run, and drops the wake lock reference once
	 * it is released.
	 */
	private void requestCompleted() {

		refreshing = false;

		if (wl != null && wl.isHeld()) {

			try {

				wl.release();

			} catch (Throwable t) {

				// The reference is cleared below even when release throws.
				Log.error(TAG, "Cannot release wake lock (hopefully it has already been released)", t);

			}

			wl = null;

		}


	}

	private boolean triggerRefresh(Intent intent) throws Exception {

		boolean started = false;

		synchronized (PullService.this) {

			// A second trigger while a pull runs is dropped, not queued. The running pull
			// releases the wake lock.
			if (refreshing) {

				Log.debug(TAG, "A refresh is already in progress, ignore this request");

			} else {

				refreshing = true;

				Configuration config = Configuration
						.getInstance(getApplicationContext());

				int pullType;

				if (intent != null) {

					// An intent without this extra counts as manual, which runs in every refresh
					// mode.
					pullType = intent.getIntExtra(PULL_TRIGGER_TYPE,
							PULL_TRIGGER_TYPE_MANUAL);

				} else {

					// If there is no intent it is most likely to have been a
					// service restart by the system after it has been killed
					// In that case assume boot
					pullType = PULL_TRIGGER_TYPE_BOOT;

				}

				boolean process = true;
				
				// Boot, scheduler and push triggers are skipped in manual refresh mode. Manual and
				// auto triggers always run.
				if (pullType == PULL_TRIGGER_TYPE_BOOT) {
				
					process = (config.getRefreshMode() != Configuration.REFRESH_MODE_MANUAL);
					
				} else if (pullType == PULL_TRIGGER_TYPE_SCHEDULER) {
					
					process = (config.getRefreshMode() != Configuration.REFRESH_MODE_MANUAL);
					
				} else if (pullType == PULL_TRIGGER_TYPE_PUSH) {
					
					process = (config.getRefreshMode() != Configuration.REFRESH_MODE_MANUAL);
					
				} 
				

				if (!process) {
					
					Log.debug(TAG, "Ignoring refresh request " + pullType + "," + config.getRefreshMode());
					refreshing = false;
					
				} else {
					
					PullTask rt = new PullTask(getApplicationContext(), pullType, config
							.getPullServiceTask());
					
					// doInBackground runs on the AsyncTask thread, and onStartCommand returns
					// without waiting for it.
					rt.execute(null, null, null);

					started = true;
					
				}

			}

		}

		return started;
	}

	private class TimeoutTask extends TimerTask {

		private int triggerType;

		private PullServiceTask pullTask;
		
		private PullTask refreshTask;

		public TimeoutTask(int triggerType, PullTask refreshTask, PullServiceTask pullTask) {
			this.triggerType = triggerType;
			this.refreshTask = refreshTask;
			this.pullTask = pullTask;
		}

		@Override
		public void run() {

			// Interrupts the AsyncTask thread and asks the pull task to stop, then reports the
			// pull as failed.
			refreshTask.cancel(true);

			pullTask.cancel();
			
			onPullCompleted(triggerType,
					PullServiceTask.FAILURE);

		}

	}
	

	
	public static void acquireLock(Context context) {
		
		// A lock still held for a running pull is kept, so its reference is not lost.
		if (wl != null && wl.isHeld()) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, 
				"PullService");

		wl.acquire();

		
		
	}
}
