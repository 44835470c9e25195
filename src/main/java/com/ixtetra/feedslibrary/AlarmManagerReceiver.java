/*
 * Starts the feed pull service when this receiver gets a broadcast, which its log calls an alarm.
 * It takes the service's lock first, then starts the service with an extra that marks the pull as
 * triggered by the scheduler.
 */
package com.ixtetra.feedslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtetra.utils.log.Log;

public class AlarmManagerReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmManagerReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.debug(TAG, "Alarm received, starting the pull service");
		// The lock is taken before startService, so it is already held when the service starts.
		RSSFeedsPullService.acquireLock(context);
		Intent i = new Intent(context.getApplicationContext(), RSSFeedsPullService.class);
		i.putExtra(RSSFeedsPullService.PULL_TRIGGER_TYPE, RSSFeedsPullService.PULL_TRIGGER_TYPE_SCHEDULER);
		context.startService(i);
	}
}
