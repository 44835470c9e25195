/*
 * Listens for connectivity broadcasts and restarts a refresh that failed earlier once any network
 * becomes available. When Wi-Fi, mobile, Ethernet or WiMAX is available and Configuration shows a
 * pending refresh, it takes the PullService wake lock and starts PullService as a scheduler
 * trigger. PullService starts this monitor after a failed non-manual pull and stops it after a
 * successful one. The static receiver, monitoring flag and lock make registration happen at most
 * once until the next stop.
 */
package com.ixtetra.utils.pullservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtetra.utils.log.Log;

/***
 * Receiver to detect network connectivity changes and start a pending pull service refresh if necessary
 * 
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeReceiver";
	
	private static NetworkChangeReceiver receiver = null;

	private static boolean monitoring = false;
	
	private static Object lock = new Object();
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		NetworkInfo ethernet = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		NetworkInfo wimax = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		if (Log.isLoggable(Log.DEBUG)) { Log.debug(TAG, "Network connectivity changed"); };

		// && binds tighter than ||, so one non-null, available network is enough.
		if ((wifi != null && wifi.isAvailable() || mobile != null
				&& mobile.isAvailable() || ethernet != null
				&& ethernet.isAvailable() || wimax != null && wimax.isAvailable())) {
			
			if (Log.isLoggable(Log.DEBUG)) {Log.debug(TAG,"Netowk Available");};
			
			Configuration config = Configuration.getInstance(context);
			
			// PullService sets this flag when a non-manual pull fails and clears it when one
			// succeeds.
			if (config.getRefreshPending()) {
			
				Log.debug(TAG, "Since there is a refresh pending, we can perform it now");
				
				// The wake lock is taken before the service starts so the device stays awake until
				// PullService releases it when the pull ends or is skipped.
				PullService.acquireLock(context);
				
				Intent pullService = new Intent(context.getApplicationContext(),
						PullService.class);

				// A scheduler trigger is skipped by PullService when the refresh mode is manual,
				// so no pull runs in that mode.
				pullService.putExtra(PullService.PULL_TRIGGER_TYPE, PullService.PULL_TRIGGER_TYPE_SCHEDULER);
				
				context.startService(pullService);
				
			}

			
		}
		
			
		
	}
	
	public static void startMonitor(Context context) {
		synchronized (lock) {
			if (!monitoring) {
				try {
					receiver = new NetworkChangeReceiver();
					context.registerReceiver(receiver, new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION));
					// The flag is set only after registration succeeds, so a failed attempt can be
					// retried.
					monitoring = true;
				} catch (Exception e) {
					Log.error(TAG, "Cannot start monitoring", e);
				}
			}
		}
	}

	public static void stopMonitor(Context context) {

		if (monitoring) {
			synchronized (lock) {

				try {
					context.unregisterReceiver(receiver);
				} catch (Exception e) {

					Log.error(TAG, "Cannot stop monitoring", e);
				} finally {
					// The flag is cleared even if unregistering throws, which lets a later failed
					// pull register the monitor again.
					monitoring = false;

				}
			}
		}
	}

}
