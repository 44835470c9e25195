package com.ixtetra.feedslibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtetra.utils.log.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Turns incoming GCM messages into a push-triggered feeds refresh.
 */
public class PushReceiver extends BroadcastReceiver {

	/** This is the log tag used to isolate this module logs in the Log class */
	private static final String TAG = "PushReceiver";

    /**
     * This method is called whenever a Google Cloud Messaging message is received.
     * 
     * This is the entry point for this receiver.
     * 
     * @param context a valid application context.
     * @param intent the intent that triggered this receiver.
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String msgType = gcm.getMessageType(intent);
		Log.debug(TAG, "Received a push notification "+msgType);
		
		// Send errors and deleted-message notices start nothing. Every other message type starts a
		// refresh.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(msgType)) {
			
			//Ignore it
		} else
			if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(msgType)) {
				
				//Ignore it
				
			} else {
				
				//Start the service that will do the refresh
				
				Log.debug(TAG, "Triggering a refresh");
				Configuration config = Configuration.getInstance(context.getApplicationContext());
				Intent si = new Intent(context, RSSFeedsPullService.class);
				si.putExtra(RSSFeedsPullService.DATA_SOURCE_URI, config.getNewsSourceUri());
				// The push trigger type lets the pull service drop the request when the refresh
				// mode is 0.
				si.putExtra(RSSFeedsPullService.PULL_TRIGGER_TYPE, RSSFeedsPullService.PULL_TRIGGER_TYPE_PUSH);
				
				context.startService(si);
			}
		
		// RESULT_OK is set on every path, including the ignored message types.
		setResultCode(Activity.RESULT_OK);
	}
}
