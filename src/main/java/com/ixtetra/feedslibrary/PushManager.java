package com.ixtetra.feedslibrary;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

/**
 * Background service that registers the device with GCM and then sends the token to the feeds
 * server. Any failure schedules another attempt with a growing delay.
 */
public class PushManager extends IntentService {

	/** This is the log tag used to isolate this module logs in the Log class */
	private static final String TAG = "PushManager";
	
	/**
	 * The GCM sender ID (the project number of the application).
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * This is the time after which the registration on the feeds server expires and the PushManager
	 * will register again to the server.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

	/**
	 * Tag used on the PREFS preferences to store the registration ID on GCM.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Tag used on the PREFS preferences to store the application version. The version is used to discard a registeration
	 * for an old version of the application.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Tag used on the PREFS preferences to store the registration expiration time (now + REGISTRATION_EXPIRY_TIME_MS)
	 */
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	/**
	 * Tag used on the PREFS preferences to store the registration on the service server flag. This is necessary to avoid
	 * registration at each push restart.
	 */
	private static final String PROPERTY_REG_ON_SERVICE_SERVER	= "registred_on_service_server";

	/**
	 * Tag used on the PREFS preferences to store the device identifier sent to the service server.
	 */
	private static final String PROPERTY_DEVICE_UUID = "device_uuid";

	/**
	 * This is the name of the preferences set used by this class
	 */
	private static final String PUSH_PREFS_NAME = "PushConfiguration"; 

	/**
	 * This is the tag that is associated to the internal intent extra that is issued in case of registration errors.
	 *
	 * It indicates the number of seconds after which the intent should be re-triggered
	 */
	private static final String RETRY_DELAY_VALUE = "RETRY_DELAY"; 

	private GoogleCloudMessaging gcm;
	private String regid;
	private int retryDelaySecs;

	/**
	 * Constructor for this class. This method is invoked by Android according to the Service capabilities.
	 */
	public PushManager() {

		// Android creates the service through this no-argument constructor.
		super("PushManagerService");
	}

	/**
	 * Constructor for this class. This method is invoked by Android according to the Service capabilities.
	 * 
	 * @param name the name to use for this service thread.
	 */
	public PushManager(String name) {

		super(name);
	}

	/**
	 * Implementation of the base class interface method to perform the push registration in a different thread. 
	 * 
	 * @param workIntent the action invoking this service.
	 */
	@Override
	public void onHandleIntent(Intent workIntent) {

		// The first attempt waits 30 s before any retry. Each retry intent carries the next,
		// doubled delay.
		retryDelaySecs = workIntent.getIntExtra(RETRY_DELAY_VALUE, 30);

		Log.debug(TAG, "Starting push registration service" + workIntent + ","+retryDelaySecs);

		regid = getRegistrationId();

		// The stored id reads as empty when it is missing, was saved by another app version, or is
		// past its expiry. A non-empty id is also sent again when the server flag was never set.
		if (regid.length() == 0 || !getRegisteredOnServiceServer()) {
			
			registerDevice();
		}
	}

	@Override
	public void onDestroy() {

		// gcm is created only when a new GCM id was requested, so it may still be null here.
		if (gcm != null) {

			gcm.close();
		}
		super.onDestroy();
	}

	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId() {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());

		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {

			Log.debug(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(getApplicationContext());
		// Both a version change and a missing or passed expiry force a new GCM registration.
		if (registeredVersion != currentVersion || isRegistrationExpired()) {

			Log.debug(TAG, "App version changed or registration expired.");
			return "";
		}

		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {

			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return true if and only if the token is expired.
	 */
	private boolean isRegistrationExpired() {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());

		// checks if the information is not stale
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// A missing expiry reads as -1, so a registration saved without one always counts as
		// expired.
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {

		return context.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application to the GCM service by sending GCM registration-id to our own server.
	 */
	private void registerDevice() {

		// The flag is cleared before any network work, so a failure at any later step leaves the
		// device unregistered and the next start retries.
		setRegisteredOnServiceServer(false);

		// A still-valid stored id skips GCM and is only sent to the server again.
		if (regid==null || regid.length()==0) {

			if (Log.isLoggable(Log.DEBUG)) {

				Log.debug(TAG, "Registration ID is still null, try to register");
			}

			if (gcm == null) {

				gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			}
			try {

				if (Log.isLoggable(Log.DEBUG)) {

					Log.debug(TAG, "Registering to GCM");
				}

				regid = gcm.register(SENDER_ID);
			} catch (Exception ex) {

				Log.error(TAG, "Cannot register to push service", ex);
				// The flag stays false and no id is stored, so the retry starts from GCM again.
				setRetryAlarm();
				return;
			}
		}

		if (Log.isLoggable(Log.DEBUG)) {

			Log.debug(TAG, "Registration ID " + regid);
		}
		
		//Store the registration ID locally
		setRegistrationId(regid);

		if (Log.isLoggable(Log.DEBUG)) {

			Log.debug(TAG, "Registering token on service server");
		}

		// Registration of the token on the server
		String deviceId = getDeviceUUID();
		// The device id is stored once and reused on later registrations. The chain is stored
		// value, then ANDROID_ID, then "random-" plus the current millis.
		if (deviceId == null) {
			
			deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null) {

				deviceId = "random-" + System.currentTimeMillis();
			}
			setDeviceUUID(deviceId);
		}
		
		NetworkRequestHandler requestHandler = new NetworkRequestHandler(); 
		Configuration config = Configuration.getInstance(getApplicationContext());
		StringBuffer url = new StringBuffer(config.getPushDeviceIdRegistrationUrl());
		// The separator depends on whether the base URL already has a query. A base ending in
		// "reg?app=x" gets "&deviceid=…", and a bare base gets "?deviceid=…".
		if (url.toString().contains("?")) {
			
			url.append("&");
		} else {
			url.append("?");
		}
		// The username parameter is always sent empty.
		url.append("deviceid=").append(deviceId).append("&username=&token=").append(regid);

		if (Log.isLoggable(Log.DEBUG)) {

			Log.debug(TAG, "Registering device with url " + url);
		}
		try {

			requestHandler.performRequest(url.toString());
		} catch (Exception ex) {

			Log.error(TAG, "Error while registering push to own service, retrying later", ex);
			setRetryAlarm();
			return;
		}

		// Set only after the server request returned without throwing. Together with the stored
		// id, this stops later starts from registering again.
		setRegisteredOnServiceServer(true);
	}

	/**
	 * Sets an internal alarm that will retry the registration later, after retryDelaySecs
	 */
	private void setRetryAlarm() {

		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(this, PushManager.class);
		// The alarm fires after the current delay and carries double that for the next attempt,
		// capped at 500 s: 30, 60, 120, 240, 480, then 500 every time.
		int newRetryDelay = retryDelaySecs * 2;
		if (newRetryDelay > 500) {

			newRetryDelay = 500;
		}
		intent.putExtra(RETRY_DELAY_VALUE, newRetryDelay);
		// Request code 0 with FLAG_UPDATE_CURRENT gives a single pending retry whose extras are
		// replaced by the latest call.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device so the retry runs even when it is asleep.
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()+retryDelaySecs*1000, pintent);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	private void setRegistrationId(String regId) {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		int appVersion = getAppVersion(getApplicationContext());
		Log.debug(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		// sets the expiration date
		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

		Log.debug(TAG, "Setting registration expiry time to " + expirationTime);
		// REGISTRATION_EXPIRY_TIME_MS is 604,800,000 ms, or 7 days. It is computed in int
		// arithmetic and fits below the int limit.
		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);

		// resets the registration status on the service server
		editor.putBoolean(PROPERTY_REG_ON_SERVICE_SERVER, false);

		// Storing a new id also clears the server flag, so the id must still be sent to the server
		// before it counts as registered.
		editor.commit();
	}

	/**
	 * Sets the flag indicating whether we are registered on the service server or not.
	 *
	 * @param value new state for the registration status, true if registered
	 */
	private void setRegisteredOnServiceServer(boolean value) {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_REG_ON_SERVICE_SERVER, value);

		editor.commit();
	}

	/**
	 * Gets the flag indicating whether we are registered on the service server or not.
	 *
	 * @return true if we are registered
	 */
	private boolean getRegisteredOnServiceServer() {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		return prefs.getBoolean(PROPERTY_REG_ON_SERVICE_SERVER, false);
	}

	/**
	 * Sets the unique device identifier.
	 *
	 * @param value the device identifier to store
	 */
	private void setDeviceUUID(String value) {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_DEVICE_UUID, value);

		editor.commit();
	}

	/**
	 * Gets the unique device identifier.
	 *
	 * @return the uuid value if found
	 */
	private String getDeviceUUID() {

		final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		return prefs.getString(PROPERTY_DEVICE_UUID, null);
	}
}
