/*
 * Looks up one current location fix and hands it to a CurrentLocationServiceManagerListener. It
 * uses Google Play Services when they were found available at construction, otherwise the platform
 * LocationManager's best provider. getCurrentLocation builds one SingleLocationServiceListener per
 * lookup, which takes updates from either source, and arms a Timer whose LocationTimeout cancels
 * that listener after 30 seconds. The listener and the timeout coordinate through the listener's
 * cancelled and terminated flags under its own lock, so a timeout error is not sent after a
 * location or connection failure was reported. The client, request and manager fields are shared
 * with the listener, and each new lookup overwrites them.
 */
package com.ixtetra.utils.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixtetra.utils.log.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocationServiceManager {
	
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 3;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	/**
	 * 3 × 1000 = 3000 ms between requested Play Services updates, and FASTEST_INTERVAL gives 1000
	 * ms as the quickest rate accepted.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	/**
	 * 30 × 1000 = 30000 ms, after which the Timer runs LocationTimeout once for that lookup.
	 */
	private static final long LOCATION_TIMEOUT = 30 * MILLISECONDS_PER_SECOND;
	
	private static final String TAG = "LocationServiceManager";
	
	/**
	 * Number of inaccurate, non-converging fixes tolerated before onLocationChanged accepts the
	 * next inaccurate one anyway.
	 */
	private static final int MAX_LOCATION_UPDATES = 10;
	
	private Context appContext;
	private LocationClient locationClient;
	private LocationRequest locationRequest;
	private LocationManager locationManager;
	private String provider;
	private boolean playServicesAvailable;

	public CurrentLocationServiceManager(Context appContext) {
		this.appContext = appContext;
		// Checked only here, so every lookup from this instance uses the same source.
		playServicesAvailable = servicesConnected();
		
	}

	/*
	 * tries to detect in a reasonable period of time the current location.
	 * After 30 seconds, if no location has been accepted yet, the lookup is
	 * cancelled and the listener receives a timeout error
	 */
	public void getCurrentLocation(
			CurrentLocationServiceManagerListener listener) {

		SingleLocationServiceListener locationListener = new SingleLocationServiceListener(
				listener);
		// The timer is armed before any source starts, so the 30 s window covers connecting as
		// well as waiting for a fix.
		LocationTimeout timeout = new LocationTimeout(locationListener);
		Timer timer = new Timer();
		timer.schedule(timeout, LOCATION_TIMEOUT);

		if (playServicesAvailable) {
			
			// The same listener serves as connection callbacks and failure listener, and updates
			// are requested only later in onConnected.
			locationClient = new LocationClient(appContext, locationListener,
					locationListener);
			locationRequest = LocationRequest.create();
			locationRequest
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(UPDATE_INTERVAL);
			locationRequest.setFastestInterval(FASTEST_INTERVAL);
			locationClient.connect();
		} else {
			locationManager = (LocationManager) appContext
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria c = new Criteria();
			// Empty Criteria with enabledOnly false picks the best provider whether or not it is
			// currently enabled.
			provider = locationManager.getBestProvider(c, false);

			// Updates at most every 500 ms with no minimum distance, so each new fix reaches
			// onLocationChanged.
			locationManager.requestLocationUpdates(provider, 500, 0,
					locationListener);

		}

	}

	/**
	 * API 19 and later read LOCATION_MODE; older versions count location as enabled when the
	 * allowed-providers list is non-empty. A missing setting is logged and reported as disabled.
	 */
	public static boolean isLocationEnabled(Context context) {
		int locationMode;
		boolean enabled = false;
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				locationMode = Settings.Secure.getInt(
						context.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
				enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				
				Log.error(TAG, "Cannot check if location services are enabled");
			}
		} else {
			String locationProviders = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			enabled = !TextUtils.isEmpty(locationProviders);
		}

		return enabled;
	}
	
	/*
	 * Return whether Google Play Services is available or not
	 */
	private boolean servicesConnected() {
		// Only ConnectionResult.SUCCESS counts as available; any other code makes the constructor
		// choose the LocationManager path.
		boolean connected = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(appContext);
		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			// In debug mode, log the status
			if (Log.isLoggable(Log.DEBUG))
				Log.debug(TAG, "Google Play services is available.");
			connected = true;
		}
		else {
			// In debug mode, log the status
			if (Log.isLoggable(Log.DEBUG))
				Log.debug(TAG, "Google Play services is NOT available "+resultCode);
			connected = false;
		}
		
		return connected;

	}

	/**
	 * Runs on the Timer's own thread, so it goes through the listener's synchronized cancel
	 * instead of touching the flags.
	 */
	private class LocationTimeout extends TimerTask {

		private SingleLocationServiceListener listener;

		public LocationTimeout(SingleLocationServiceListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.cancelIfNotTerminated();

		}

	}

	/**
	 * Per-lookup state: cancelled means the timeout fired, and terminated means nothing more may
	 * be reported. Both listener interfaces feed the same onLocationChanged, which tells the
	 * sources apart by whether locationManager is set.
	 */
	private class SingleLocationServiceListener implements LocationListener,
			com.google.android.gms.location.LocationListener,
			GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener {

		private CurrentLocationServiceManagerListener listener;
		private boolean cancelled;
		private boolean terminated;
		private float lastAccuracy;
		private int numUpdates;

		public SingleLocationServiceListener(
				CurrentLocationServiceManagerListener listener) {

			this.listener = listener;
			// NaN marks "no earlier fix", so the first inaccurate fix can never be accepted for
			// being close to a previous one.
			lastAccuracy = Float.NaN;
			numUpdates = 0;
			this.cancelled = false;
			this.terminated = false;
		}

		/**
		 * Sends TIMEOUT_ERROR unless a result or failure already set terminated. It leaves
		 * terminated false, and the next update that arrives finishes the teardown in
		 * onLocationChanged.
		 */
		public void cancelIfNotTerminated() {
			synchronized (this) {
				if (!terminated) {
					// The updates are unregistered here; one already on its way sees this flag and
					// is not reported.
					cancelled = true;
					if (locationManager != null)
						locationManager.removeUpdates(this);
					else
						locationClient.disconnect();
					this.listener
							.onError(CurrentLocationServiceManagerListener.TIMEOUT_ERROR);
				}
			}

		}

		@Override
		public void onLocationChanged(Location location) {
			synchronized (this) {
				float accuracy = location.getAccuracy();

				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Location has changed "
							+ location.getLatitude() + ","
							+ location.getLongitude() + "(" + accuracy + ")");
				}
				long fixTime = location.getTime();
				long currentTime = System.currentTimeMillis();
				// Fixes more than 10 s older than the device clock are dropped before they touch
				// lastAccuracy or numUpdates.
				if (currentTime - fixTime > 10000) {
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "This location is too old, ignore it");
					}
					return;
				}

				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(
							TAG,
							"This location is "
									+ (currentTime - fixTime)
									+ " msecs old");
				}
				// Accept an accuracy below 100m, otherwise wait for the
				// accuracy to settle across updates
				boolean good = false;
				// Example: with lastAccuracy 150, a fix of 140 gives |140−150|/140 ≈ 0.071 < 0.1
				// and is accepted, while 200 gives 0.25 and is counted as a rejection. Once 11
				// rejections have been counted, numUpdates > 10 and the next inaccurate fix is
				// accepted.
				if (accuracy < 100) {
					good = true;
				}
				else if (!Float.isNaN(lastAccuracy)) {
					// If this location is close to the last location, consider
					// this a good result
					if (accuracy == 0)
						good = true;
					else if (Math.abs(accuracy - lastAccuracy) / accuracy < 0.1f)
						good = true;
					else if (numUpdates > MAX_LOCATION_UPDATES)
						good = true;
					else {
						// Newest location is not good, keep searching
						numUpdates ++;
					}
				}
				// Stored even for rejected fixes, so closeness is always measured against the
				// previous fix.
				lastAccuracy = accuracy;
				// The timeout already sent its error, so this update only completes the teardown
				// and the fix is discarded.
				if (cancelled) {
					terminated = true;
					if (locationManager != null)
						locationManager.removeUpdates(this);
					else {
						locationClient.removeLocationUpdates(this);
						locationClient.disconnect();
					}
				} else if (good) {
					terminated = true;
					if (locationManager != null)
						locationManager.removeUpdates(this);
					else {
						locationClient.removeLocationUpdates(this);
						locationClient.disconnect();
					}
					// Reported while holding the lock, so a concurrent timeout waits and then
					// finds terminated set.
					this.listener.onLocationReceived(location);
				}
			}

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {

		}

		// Google Play Services Callback
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.debug(TAG, "Connection failed");
			// Marked terminated under the timeout's lock, so the timeout reports no second error.
			synchronized (this) {
				terminated = true;
				this.listener
						.onError(CurrentLocationServiceManagerListener.UNKNOWN_ERROR);
			}

		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onConnected(Bundle bundle) {
			Log.debug(TAG, "Connection succeeded, require updates");
			// The LocationClient must be connected before updates can be requested.
			// onLocationChanged later removes them and disconnects.
			locationClient.requestLocationUpdates(locationRequest, this);
		}
	}
}
