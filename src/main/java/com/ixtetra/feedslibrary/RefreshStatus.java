/*
 * Tracks whether a news refresh is running and passes refresh broadcasts on to registered
 * listeners. One shared instance registers itself with the local broadcast manager on the first
 * getInstance call, and each received intent updates the in-progress flag before going to every
 * listener.
 */
package com.ixtetra.feedslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtetra.utils.log.Log;

import java.util.HashSet;

/**
 * This class is used to notify listeners of the news refresh status
 * 
 *
 */
public class RefreshStatus extends BroadcastReceiver {

	private static final String TAG = "RefreshStatus";
	private static RefreshStatus instance = null;
	private boolean refreshInProgress = false;
	/**
	 * A HashSet, so registering an equal listener twice keeps a single entry.
	 */
	private HashSet <RefreshStatusListener> listeners = new HashSet<RefreshStatusListener>();
	
	private RefreshStatus(Context context) {
		Log.debug(TAG, "Registering RefreshStatus broadcast receiver");
		IntentFilter statusIntentFilter = new IntentFilter(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NAME);
		// Registered through the application context; no method in this class unregisters it.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(this, statusIntentFilter);
	}
	
	public static RefreshStatus getInstance(Context context) {
		// Only the context from the first call is used; later contexts are ignored.
		if (instance == null) {
			instance = new RefreshStatus(context);
		}
		return instance;
	}

	public void registerListener(RefreshStatusListener listener) {
		this.listeners.add(listener);
	}

	public void unregisterListener(RefreshStatusListener listener) {
		this.listeners.remove(listener);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns -1 when the extra is absent. The flag changes only for the two known event
		// types, but every intent still goes to the listeners.
		final int evtType = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, -1);

		// 0 marks the beginning of a refresh, 1 its end
		if (evtType == NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_STARTED) {
			this.refreshInProgress = true;
		} else if (evtType == NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_COMPLETED) {
			this.refreshInProgress = false;
		}
		
		// Listeners should not register or unregister from inside their callback, because the set
		// is being iterated.
		for(RefreshStatusListener listener : this.listeners) {
			listener.onReceive(context, intent);
		}
	}
	
	public boolean isRefreshInProgress() {
		return refreshInProgress;
	}

}
