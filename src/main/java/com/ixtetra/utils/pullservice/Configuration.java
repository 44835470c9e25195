/*
 * Holds the pull service settings as one process-wide instance. The pull task and the timeout live
 * only in memory and are lost when the process ends. The refresh mode, the pending-refresh flag,
 * the last server refresh time and the refresh period are kept in private SharedPreferences, and
 * each setter commits synchronously. PullService reads the timeout in seconds, the refresh mode
 * and the refresh period, and sets the pending flag after each non-manual pull.
 */
package com.ixtetra.utils.pullservice;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuration {

	private static Configuration instance = null;

	private Context context;

	private PullServiceTask pullTask;
	
	/**
	 * The timeout is in seconds: PullService multiplies it by 1000 for its timer and starts no
	 * timer when it is 0 or less.
	 */
	private int timeout;

	private SharedPreferences prefs;

	private static final String PREFS_NAME = "APP_PREFS";
	
	private static final String REFRESH_MODE = "REFRESH_MODE";

	public static final int REFRESH_MODE_MANUAL = 0;
	public static final int REFRESH_MODE_SCHEDULED = 1;
	public static final int REFRESH_MODE_PUSH = 2;
	
	private static final String REFRESH_PENDING = "REFRESH_PENDING";

	private static final String LAST_REFRESH_SERVER_TIME= "LAST_REFRESH_SERVER_TIME";

	private static final String SCHEDULED_REFRESH_PERIOD_MINS= "SCHEDULED_REFRESH_PERIOD_MINS";

	
	private Configuration(Context context) {
		
		super();

		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
	}

	public static Configuration getInstance(Context context) {

		if (instance == null) {
			
			// The application context is stored, so the instance does not hold on to the caller's
			// Activity or Service.
			instance = new Configuration(context.getApplicationContext());

		}

		return instance;
	}

	
	public PullServiceTask getPullServiceTask() {
		return pullTask;
	}

	public void setPullServiceTask(PullServiceTask pullTask) {
		this.pullTask = pullTask;
	}

	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getRefreshMode() {
		// When no mode has been saved, refreshes default to scheduled.
		return prefs.getInt(REFRESH_MODE, REFRESH_MODE_SCHEDULED);
	}

	public void setRefreshMode(int refreshMode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(REFRESH_MODE, refreshMode);
		// commit writes to storage before returning, so a following getter in any component sees
		// the new value.
		editor.commit();
	}

	public boolean getRefreshPending() {
		return prefs.getBoolean(REFRESH_PENDING, false);
	}

	public void setRefreshPending(boolean refreshPending) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(REFRESH_PENDING, refreshPending);
		editor.commit();
	}
	
	public long getLastRefreshServerTime() {
		return prefs.getLong(LAST_REFRESH_SERVER_TIME, 0);
	}

	public void setLastRefreshServerTime(long refreshServerTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_REFRESH_SERVER_TIME, refreshServerTime);
		editor.commit();
	}

	public int getScheduledRefreshPeriodMins() {
		// Defaults to 0, which PullService treats as no rescheduling after a pull.
		return prefs.getInt(SCHEDULED_REFRESH_PERIOD_MINS, 0);
	}

	public void setScheduledRefreshPeriodMins(int refreshPeriodMins) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SCHEDULED_REFRESH_PERIOD_MINS, refreshPeriodMins);
		editor.commit();
	}

}
