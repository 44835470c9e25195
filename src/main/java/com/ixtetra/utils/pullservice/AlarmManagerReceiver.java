package com.ixtetra.utils.pullservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtetra.utils.log.Log;

/***
 * Receives alarms which have been set by the PullService
 * 
 * 
 */
public class AlarmManagerReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmManagerReceiver";

	
	/**
	 * Alarm clock using an intent, this will start the pull mechanism 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	
		Log.debug(TAG, "Alarm received, starting the pull service");
		
		// The wake lock is taken before startService so the device stays awake until PullService
		// releases it in requestCompleted.
		PullService.acquireLock(context);
		
		Intent pullService = new Intent(context.getApplicationContext(),
				PullService.class);

		// Marked as a scheduler trigger, so PullService skips it when the refresh mode is manual.
		pullService.putExtra(PullService.PULL_TRIGGER_TYPE, PullService.PULL_TRIGGER_TYPE_SCHEDULER);
		
		context.startService(pullService);
		
	}

	
}
