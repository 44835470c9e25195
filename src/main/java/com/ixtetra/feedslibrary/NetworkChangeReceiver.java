/*
 * Watches connectivity broadcasts. When any Wi-Fi, mobile, Ethernet or WiMAX network reports
 * connected and Configuration says a refresh is pending, it acquires the pull service lock and
 * starts RSSFeedsPullService as a scheduler-triggered pull. startMonitor and stopMonitor register
 * and unregister one shared receiver instance under a static lock. The monitoring flag keeps
 * startMonitor from registering twice.
 */
package com.ixtetra.feedslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtetra.utils.log.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG = "NetworkChangeReceiver";
	
	/**
	 * The instance registered by startMonitor is the one stopMonitor later unregisters. monitoring
	 * stays true only while that registration holds.
	 */
	private static NetworkChangeReceiver receiver = null;
	private static boolean monitoring = false;
	private static Object lock = new Object();

	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Each lookup can return null on a device without that network type, so every check below
        // tests for null first.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo ethernet = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        
        if(Log.isLoggable(Log.DEBUG)) {
        	Log.debug(TAG, "Network connectivity changed");
        }
        
        // A single connected type is enough; disconnection events fall through and do nothing.
        if((wifi != null && wifi.isConnected()) || 
        		(mobile != null && mobile.isConnected()) ||
        		(ethernet != null && ethernet.isConnected()) ||
        		(wimax != null && wimax.isConnected())
        		) {
        	//Network is available
        	if(Log.isLoggable(Log.DEBUG)) {
	        	Log.debug(TAG, "Netowk Available");
	        }
            
            //Check if a refresh is pending and perform it
            Configuration config = Configuration.getInstance(context);
            if(config.getRefreshPending()) {
            	Log.debug(TAG, "Since there is a refresh pending, we can perform it now");
            	// The lock is acquired before startService, keeping that order.
            	RSSFeedsPullService.acquireLock(context);
            	Intent serviceIntent = new Intent(context.getApplicationContext(), RSSFeedsPullService.class);
            	serviceIntent.putExtra(RSSFeedsPullService.PULL_TRIGGER_TYPE, RSSFeedsPullService.PULL_TRIGGER_TYPE_SCHEDULER);
        		context.startService(serviceIntent);
            }
        } 
	}
    
    public static void startMonitor(Context context) {
    	synchronized(lock) {
	    	if(!monitoring) {
		    	try {
			    	receiver = new NetworkChangeReceiver();
					context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					// The flag is set only after registerReceiver returns, so a failed
					// registration leaves monitoring false and a later startMonitor call retries.
					monitoring = true;
				} catch(Exception e) {
					Log.error(TAG, "Cannot start monitoring", e);
				}
	    	}
    	}
    }
    
    public static void stopMonitor(Context context) {
    	if(monitoring) {
	    	synchronized(lock) {
	    		try {
	    			// Unregistering from a context other than the one passed to startMonitor
	    			// throws; here that is only logged.
	    			context.unregisterReceiver(receiver);
	    		}
				catch(Exception e) {
					Log.error(TAG, "Cannot stop monitoring", e);
				}
				finally {
					// Clearing the flag in finally means a failed unregister still lets the next
					// startMonitor register a fresh receiver.
					monitoring = false;
				}
	    	}
    	}    		
    }
}
