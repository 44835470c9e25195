/*
 * Keeps the app's persisted settings in one private SharedPreferences file, reached through a
 * single lazily created instance. Each setter writes one key and commits it at once, and each
 * getter reads it back with a fixed default, so callers can tell an unset value by that default.
 * The refresh colour list is the one exception: it lives only in the instance field and is never
 * written to the preferences.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Stores the application configuration
 * It is implemented as a singleton
 */
public class Configuration {

	private static final String SERVICE_URL_NAME = "SERVICE_URL";
	private static final String PREFS_NAME = "APP_PREFS";
	private static final String TOURNAMENT_ID_NAME = "TOURNAMENT_ID";
	private static final String DEVICE_ID_NAME = "DEVICE_ID";
	private static final String LAST_NEWS_CHECK_TIME_NAME = "LAST_NEWS_CHECK_TIME";
	private static final String USERNAME_NAME = "USERNAME";
	private static final String MY_TOURNAMENT_ID_NAME = "MY_TOURNAMENT_ID";
	private static final String MY_TOURNAMENT_NAME_NAME = "MY_TOURNAMENT_NAME";
	private static final String DEVELOPER_MODE_NAME = "DEVELOPER_MODE";
	private static final String NEWS_SHOWN_FOR_VERSION = "NEWS_SHOWN_FOR_VERSION";
	
	
	/**
	 * Always the application context, taken in getInstance, so the shared instance does not hold
	 * on to an activity.
	 */
	private Context context;
	private SharedPreferences prefs;

	/**
	 * Held in memory only; it starts null and is lost when the process ends, unlike the stored
	 * values here.
	 */
	private List<Integer> refreshColors;

	private static Configuration instance = null;

	private Configuration(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	public static Configuration getInstance(Context context) {
		if (instance == null) {
			instance = new Configuration(context.getApplicationContext());
		}

		return instance;
	}

	public String getDeviceId() {
		return prefs.getString(DEVICE_ID_NAME, null);
	}

	public void setDeviceId(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_ID_NAME, value);
		// commit blocks until the write to storage finishes; every setter here writes the same
		// way.
		editor.commit();
	}
	
	public int getNewsShownForVersion() {
		// Zero means no version has been recorded yet; the main activity relies on this to skip
		// the upgrade dialog on a first install.
		return prefs.getInt(NEWS_SHOWN_FOR_VERSION, 0);
	}
	
	public void setNewsShownForVersion(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(NEWS_SHOWN_FOR_VERSION, value);
		editor.commit();
	}
	

	public String getServiceUrl() {
		return prefs.getString(SERVICE_URL_NAME, null);
	}

	public void setServiceUrl(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SERVICE_URL_NAME, value);
		editor.commit();
	}

	public int getTournamentId() {
		return prefs.getInt(TOURNAMENT_ID_NAME, 0);
	}

	public void setTournamentId(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TOURNAMENT_ID_NAME, value);
		editor.commit();
	}

	public void setLastNewsCheckTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_NEWS_CHECK_TIME_NAME, time);
		editor.commit();
	}
	
	public String getUsername() {
		// An empty string, not null, marks that no user has signed in; the reserved-area drawer
		// action tests for both.
		return prefs.getString(USERNAME_NAME, "");
	}
	
	public void setUsername(String username) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USERNAME_NAME, username);
		editor.commit();
	}
	
	public String getMyTournamentId() {
		return prefs.getString(MY_TOURNAMENT_ID_NAME, "");
	}
	
	public String getMyTournamentName() {
		return prefs.getString(MY_TOURNAMENT_NAME_NAME, "");
	}

	public void setDeveloperMode(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DEVELOPER_MODE_NAME, value);
		editor.commit();

	}
	
	public boolean getDeveloperMode() {
		return prefs.getBoolean(DEVELOPER_MODE_NAME, false);
	}

	public void setMyTournamentId(String tournamentId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(MY_TOURNAMENT_ID_NAME, tournamentId);
		editor.commit();		
	}

	public void setMyTournamentName(String tournamentName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(MY_TOURNAMENT_NAME_NAME, tournamentName);
		editor.commit();		
	}

	public List<Integer> getRefreshColors() {
		return refreshColors;
	}

	public void setRefreshColors(List<Integer> refreshColors) {
		this.refreshColors = refreshColors;
	}
}
