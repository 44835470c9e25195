package com.ixtetra.feedslibrary;

import android.content.Context;
import android.os.AsyncTask;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.ixtetra.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an utility that provide methods necessary for all those applications that includes Feeds Magazine library and are for sale
 * (either with a single purchase or via monthly/yearly subscriptions).
 * 
 *
 */
public class PurchaseManager implements IabHelper.OnIabSetupFinishedListener{

	/** This is the log tag used to isolate this module logs in the Log class */
	private static final String TAG = "PurchaseManager";

	/**
	 * This is the minimum waiting time between two consecutive subscription check activities (1 day).
	 */
	private static final long CHECK_INTERVAL = 24*60*60*1000;
	
	/** An handler to manage InAppBilling APIs comunication */
	private IabHelper iabHelper;
	
	/** The application context associated to this purchase helper */
	private Context appContext;
	
	
	/**
	 * Constructor for this class.
	 * 
	 * @param context a valid application context.
	 */
	public PurchaseManager(Context context) {
		
		// Keeps the application context rather than the caller's, so this manager does not hold on
		// to a shorter-lived Activity.
		this.appContext = context.getApplicationContext();
	}
	
	/**
	 * Checks whether there is a valid subscription or not and refresh locally available subscription information accordingly.
	 * The method will retrieve current subscription information from the Google Play store (via in app billing API) only if needed
	 * (the last subscription check was done more than the polling check value, one day for default).
	 * The real check will be done asynchronously so that this method won't block.
	 */
	public void checkSubscriptionValidity() {

		long now = System.currentTimeMillis();
		
		Configuration config = Configuration.getInstance(appContext);
		// CHECK_INTERVAL is 86,400,000 ms. The last check time is written only after a successful
		// inventory query, so any failed setup or query leaves it unchanged and the next call
		// tries again. A stored time of 0 makes the first call always check.
		if ((now - config.getSubscriptionExpirationLastCheckTime()) > CHECK_INTERVAL) {

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Time to check subscription validity");
			}

			//Get the public key used to verify signatures from the configuration
			String key = config.getIABAppToken();

	         // Create the helper, passing it our context and the public key to verify signatures with
	        iabHelper = new IabHelper(appContext, key);
	             
	        // Start setup. This is asynchronous and the specified listener, that is me, will be called once setup completes.
	        // Once setup completes the real subscription check will be done.
	        iabHelper.startSetup(this);
		}
	}

	/**
     * Callback invoked when the IAB Helper setup has completed.
     * On success the subscription check task is started, otherwise the helper is disposed.
     * 
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		
		if (result.isSuccess()) {
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "InAppBilling helper setup completed");
			}

			Configuration config = Configuration.getInstance(appContext);
			// The inventory query blocks, so it runs in an AsyncTask instead of on the thread that
			// delivered this callback.
			SubscriptionsCheckTask task = new SubscriptionsCheckTask(config);
			task.execute(null, null, null);
		} else {
			
			Log.error(TAG, "Cannot setup InAppBilling helper "+result.getResponse()+","+result.getMessage());
			// On failed setup no task is started, so the helper is disposed here. Otherwise the
			// task's onPostExecute disposes it.
			iabHelper.dispose();
		}
	}

	
	/**
	 * This task is in charge to connect to the Google Play store and retrieve information about subscriptions.
	 */
	private class SubscriptionsCheckTask extends AsyncTask<Void, Void, Void> {

		private Configuration config;

		/**
		 * Constructor for this class
		 * 
		 * @param config the configuration object.
		 */
		public SubscriptionsCheckTask(Configuration config) {
			
			this.config = config;
		}


		@Override
		protected void onPostExecute(Void result) {
			// Exceptions are caught in doInBackground, so this runs, and the helper is disposed,
			// after every check, successful or not.
			iabHelper.dispose();
		}
		
		/**
		 * Implementation of the base class interface method to query the inventory and store the subscription
		 * purchase time in a different thread.
		 * 
		 */
		@Override
		protected Void doInBackground(Void ... args) {
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Checking purchase status");
			}
			
			List<String> skus = new ArrayList<String>();
			skus.add(config.getIABSubscriptionSKU());
			
			try{
				Inventory inv = iabHelper.queryInventory(false, skus); 
				Purchase purchase = inv.getPurchase(config.getIABSubscriptionSKU());
				if (purchase!=null) {
					
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Purchase available in inventory");
					}
					long pTime = purchase.getPurchaseTime();
					config.setSubscriptionPurchaseTime(pTime);
					
				} else {
					
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Purchase NOT available in inventory");
					}
					// -1 records that the store returned no purchase for the subscription SKU.
					config.setSubscriptionPurchaseTime(-1);
				}
				
				// Reached only when the query did not throw, which makes the one-day wait start
				// over only after a real answer.
				config.setSubscriptionExpirationLastCheckTime(System.currentTimeMillis());
			} catch (Exception ex) {
				
				Log.error(TAG, "Cannot check subscription status", ex);
			}
			
			return null;
		}
	}
}
