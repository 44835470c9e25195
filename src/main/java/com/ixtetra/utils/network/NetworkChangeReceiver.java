/*
 * Watches for connectivity broadcasts through one shared receiver instance and only logs them. On
 * each broadcast it looks up the Wi-Fi, mobile, Ethernet and WiMAX networks and logs when any of
 * them is available. startMonitor and stopMonitor share the static receiver, the monitoring flag
 * and the lock, so registration happens at most once until the next stop.
 */
package com.ixtetra.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtetra.utils.log.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeReceiver";
	
	private static NetworkChangeReceiver receiver = null;

	private static boolean monitoring = false;
	
	private static Object lock = new Object();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null for a type the device does not support, so every lookup is
		// null-checked below.
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		NetworkInfo ethernet = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

		NetworkInfo wimax = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		if (Log.isLoggable(Log.DEBUG)) { Log.debug(TAG, "Network connectivity changed"); };

		// Because && binds tighter than ||, this is true when at least one of the four networks is
		// non-null and available.
		if ((wifi != null && wifi.isAvailable() || mobile != null
				&& mobile.isAvailable() || ethernet != null
				&& ethernet.isAvailable() || wimax != null
				&& wimax.isAvailable())) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG,"Netowk Available");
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
					// The flag is set only after registration succeeds, so a failed attempt leaves
					// it false and a later call tries again.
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
					// The flag is cleared even when unregistering throws, so a later startMonitor
					// registers a new receiver.
					monitoring = false;
				}
			}
		}
	}

}
