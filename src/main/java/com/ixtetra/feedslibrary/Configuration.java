/*
 * Process-wide settings singleton that holds two kinds of values. Persisted values are read from
 * and written to a private shared preferences file on every call. In-memory values, such as widget
 * and detail classes, resource ids, plugins, refresh colors and picture options, are set by the
 * host app each run and are lost with the process. Setters use commit, so the write completes
 * synchronously before the call returns.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

	private Context context;
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Configuration instance = null;
	private SharedPreferences prefs;

	/**
	 * Values stored under REFRESH_MODE; setRefreshMode does not check that a value is one of
	 * these.
	 */
	public static final int REFRESH_MODE_MANUAL = 0;
	public static final int REFRESH_MODE_SCHEDULED = 1;
	public static final int REFRESH_MODE_PUSH = 2;
	
	/**
	 * Every key below lives in this one file, so changing the name makes all saved settings read
	 * as defaults.
	 */
	private static final String PREFS_NAME = "APP_PREFS";
	
	
	/**
	 * The stored key string differs from the constant's name; changing the string would orphan
	 * values already saved.
	 */
	private static final String NEWS_SHOWN_FOR_VERSION = "HELP_READ";
	private static final String NEWS_SOURCE_URI = "NEWS_SOURCE_URI";
	private static final String UPDATER_CLASS_NAME = "UPDATER_CLASS_NAME";
	private static final String REFRESH_MODE = "REFRESH_MODE";
	private static final String REFRESH_PENDING = "REFRESH_PENDING";
	private static final String DEVELOPER_MODE_NAME = "DEVELOPER_MODE";
	private static final String SHOW_THUMBNAIL_IN_NEWS_LIST = "SHOW_THUMBNAIL_IN_NEWS_LIST";
	private static final String SHOW_TIME_IN_NEWS_LIST = "SHOW_TIME_IN_NEWS_LIST";
	private static final String SUBSCRIPTIONS_ENABLED = "SUBSCRIPTIONS_ENABLED";
	private static final String SUBSCRIPTION_PURCHASE_TIME = "SUBSCRIPTION_PURCHASE_TIME";
	private static final String SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME = "SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME";
	private static final String IAB_APP_TOKEN = "IAB_APP_TOKEN";
	private static final String IAB_SUBSCRIPTION_SKU = "IAB_SUBSCRIPTION_SKU";
	private static final String LAST_REFRESH_SERVER_TIME =	"LAST_REFRESH_SERVER_TIME";
	private static final String SCHEDULED_REFRESH_PERIOD_MINS = "SCHEDULED_REFRESH_PERIOD_MINS";
	private static final String PUSH_DEVICEID_REGISTRATION_URL = "PUSH_DEVICEID_REGISTRATION_URL";
	private static final String ENABLE_SOUND_ON_NEWS = "ENABLE_SOUND_ON_NEWS";
	/**
	 * The key is plural while the constant is singular; the string is what is on disk, so keep it.
	 */
	private static final String CAPITALIZE_TITLE_IN_NEWS_LIST = "CAPITALIZE_TITLES_IN_NEWS_LIST";
	private long subscriptionExpirationTime;
	private Class widgetIntentClass;
	private Class newsDetailFragmentClass;
	private Class newsDetailActivityClass;
	private int widgetTitleResId;
	private int widgetDefaultImageResId;
	/**
	 * Guarded by synchronizing on the list itself, both when registering and when copying.
	 */
	private List<NewsSourcePlugin> newsSourcePlugins = new ArrayList<>();
    //The color resources of the swipe refresh layout
    private List<Integer> refreshColors;
    private boolean enableSavePictures;
    private String savedPicturesAlbumName;

	private Configuration(Context context) {
		this.context = context;
		// MODE_PRIVATE limits the file to this app.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// -1 means the host app has not set a resource id yet.
		widgetTitleResId = -1;
		widgetDefaultImageResId = -1;
        // Saving pictures is on unless the host app turns it off.
        enableSavePictures = true;
	}
	public static Configuration getInstance(Context context) {
		if (instance == null)
			instance = new Configuration(context.getApplicationContext());
		return instance;
	}
	public int getNewsShownForVersion() {
		// Returns 0 when nothing has been saved.
		return(prefs.getInt(NEWS_SHOWN_FOR_VERSION, 0));
	}
	public void setNewsShownForVersion(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(NEWS_SHOWN_FOR_VERSION, value);
		// commit writes synchronously and returns whether the write succeeded; that result is
		// ignored here and in every setter below.
		editor.commit();
	}
	
	public String getNewsSourceUri() {
		// Returns null until a value is stored.
		return(prefs.getString(NEWS_SOURCE_URI, null));
	}
	public void setNewsSourceUri(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(NEWS_SOURCE_URI, value);
		editor.commit();
	}
	
	public String getUpdaterClassName() {
		return(prefs.getString(UPDATER_CLASS_NAME, null));
	}
	public void setUpdaterClassName(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(UPDATER_CLASS_NAME, value);
		editor.commit();
	}
	
	public int getRefreshMode() {
		// Scheduled refresh is the default when no mode is stored.
		return(prefs.getInt(REFRESH_MODE, REFRESH_MODE_SCHEDULED));
	}
	public void setRefreshMode(int mode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(REFRESH_MODE, mode);
		editor.commit();
	}
	
	public boolean getRefreshPending() {
		// No refresh is pending unless one has been recorded.
		return(prefs.getBoolean(REFRESH_PENDING, false));
	}
	public void setRefreshPending(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(REFRESH_PENDING, value);
		editor.commit();
	}
	
	public boolean getDeveloperMode() {
		// Off by default; AppInitializer reads this to choose the log level.
		return(prefs.getBoolean(DEVELOPER_MODE_NAME, false));
	}
	public void setDeveloperMode(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DEVELOPER_MODE_NAME, value);
		editor.commit();
	}
	
	public boolean getShowThumbInNewsList() {
		// Thumbnails are shown unless this is turned off.
		return(prefs.getBoolean(SHOW_THUMBNAIL_IN_NEWS_LIST, true));
	}
	public void setShowThumbInNewsList(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOW_THUMBNAIL_IN_NEWS_LIST, value);
		editor.commit();
	}
	public boolean getShowTimeInNewsList() {
		return(prefs.getBoolean(SHOW_TIME_IN_NEWS_LIST, true));
	}
	public void setShowTimeInNewsList(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHOW_TIME_IN_NEWS_LIST, value);
		editor.commit();
	}
	
	public boolean getSubscriptionsEnabled() {
		// Subscriptions are off unless enabled.
		return(prefs.getBoolean(SUBSCRIPTIONS_ENABLED, false));
	}
	public void setSubscriptionsEnabled(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SUBSCRIPTIONS_ENABLED, value);
		editor.commit();
	}
	
	public long getSubscriptionPurchaseTime() {
		// -1 means no purchase is recorded, unlike the last check time below, where 0 means never
		// checked.
		return(prefs.getLong(SUBSCRIPTION_PURCHASE_TIME, -1));
	}
	public void setSubscriptionPurchaseTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(SUBSCRIPTION_PURCHASE_TIME, time);
		editor.commit();
	}
	
	public long getSubscriptionExpirationLastCheckTime() {
		return(prefs.getLong(SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME, 0));
	}
	public void setSubscriptionExpirationLastCheckTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME, time);
		editor.commit();
	}
	
	public String getIABAppToken() {
		// An empty string, not null, is returned when unset, so callers can use the value without
		// a null check.
		return (prefs.getString(IAB_APP_TOKEN, ""));
	}
	public void setIABAppToken(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(IAB_APP_TOKEN, value);
		editor.commit();
	}
	
	public String getIABSubscriptionSKU() {
		return (prefs.getString(IAB_SUBSCRIPTION_SKU, ""));
	}
	public void setIABSubscriptionSKU(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(IAB_SUBSCRIPTION_SKU, value);
		editor.commit();
	}

	/**
	 * Null until the host app sets it; not persisted.
	 */
	public Class getWidgetIntentClass() {
		return widgetIntentClass;
	}

	public void setWidgetIntentClass(Class widgetIntentClass) {
		this.widgetIntentClass = widgetIntentClass;
	}
	public Class getNewsDetailFragmentClass() {
		return newsDetailFragmentClass;
	}
	public void setNewsDetailFragmentClass(Class newsDetailFragmentClass) {
		this.newsDetailFragmentClass = newsDetailFragmentClass;
	}
	public Class getNewsDetailActivityClass() {
		return newsDetailActivityClass;
	}
	public void setNewsDetailActivityClass(Class newsDetailActivityClass) {
		this.newsDetailActivityClass = newsDetailActivityClass;
	}
	public int getWidgetTitleResId() {
		return widgetTitleResId;
	}
	public void setWidgetTitleResId(int widgetTitleResId) {
		this.widgetTitleResId = widgetTitleResId;
	}
	public int getWidgetDefaultImageResId() {
		return widgetDefaultImageResId;
	}
	public void setWidgetDefaultImageResId(int widgetDefaultImageResId) {
		this.widgetDefaultImageResId = widgetDefaultImageResId;
	}
	public long getLastRefreshServerTime() {
		// Returns 0 when no refresh time has been stored.
		return(prefs.getLong(LAST_REFRESH_SERVER_TIME, 0));
	}
	public void setLastRefreshServerTime(long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_REFRESH_SERVER_TIME, value);
		editor.commit();
	}
	public int getScheduledRefreshPeriodMins() {
		// Returns 0 when no period has been stored.
		return(prefs.getInt(SCHEDULED_REFRESH_PERIOD_MINS, 0));
	}
	public void setScheduledRefreshPeriodMins(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SCHEDULED_REFRESH_PERIOD_MINS, value);
		editor.commit();
	}
	public String getPushDeviceIdRegistrationUrl() {
		return(prefs.getString(PUSH_DEVICEID_REGISTRATION_URL, null));
	}
	public void setPushDeviceIdRegistrationUrl(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PUSH_DEVICEID_REGISTRATION_URL, value);
		editor.commit();
	}
	public boolean getEnableSoundOnNews() {
		// Sound is on by default.
		return(prefs.getBoolean(ENABLE_SOUND_ON_NEWS, true));
	}
	public void setEnableSoundOnNews(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(ENABLE_SOUND_ON_NEWS, value);
		editor.commit();
	}
	
	public boolean getCapitalizeTitleInNewsList() {
		return(prefs.getBoolean(CAPITALIZE_TITLE_IN_NEWS_LIST, false));
	}
	public void setCapitalizeTitleInNewsList(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CAPITALIZE_TITLE_IN_NEWS_LIST, value);
		editor.commit();
	}
	
	public List<NewsSourcePlugin> getNewsSourcePlugins() {
		// Returns a copy, so callers can iterate over it while other threads register plugins.
		List<NewsSourcePlugin> res = new ArrayList<NewsSourcePlugin>();
		synchronized (newsSourcePlugins) {
			for (NewsSourcePlugin plugin : newsSourcePlugins)
				res.add(plugin);
		}
		return res;	
	}
	
	public void registerNewsSourcePlugin(NewsSourcePlugin plugin) {
		synchronized (newsSourcePlugins) {
			// Registration order is kept and duplicates are not filtered.
			newsSourcePlugins.add(plugin);
		}
	}


    /**
     * Get the color resources of the swipe refresh layout
     * @return the resources to be used
     */
    public List<Integer> getRefreshColors() {
        // Null until setRefreshColors accepts a list.
        return refreshColors;
    }

    /**
     * Set the color resources to be used by the swipe refresh layout
     * @param refreshColors the array of exactly 4 colors
     * @return true if the arguments are right
     */
    public boolean setRefreshColors(List<Integer> refreshColors) {
        // For example, a list of 3 returns false and keeps the earlier colors. An accepted list is
        // stored as the same reference, so later changes to it show here.
        if (refreshColors.size() != 4)
            return false;
        this.refreshColors = refreshColors;
        return true;
    }

    /**
     * Check whether the saving pictures option is enabled
     * @return true if enabled
     */
    public boolean isEnableSavePictures() {
        // In memory only; it resets to true on each process start.
        return enableSavePictures;
    }

    /**
     * Set the enable save pictures status
     * @param enableSavePictures true to enable
     */
    public void setEnableSavePictures(boolean enableSavePictures) {
        this.enableSavePictures = enableSavePictures;
    }

    /**
     * Get the album name where pictures are saved
     * @return the album name
     */
    public String getSavedPicturesAlbumName() {
        // Null until the host app sets it; there is no default album name.
        return savedPicturesAlbumName;
    }

    /**
     * Set the album name where pictures are saved
     * @param savedPicturesAlbumName the album name
     */
    public void setSavedPicturesAlbumName(String savedPicturesAlbumName) {
        // Kept in memory only, so it must be set again each run.
        this.savedPicturesAlbumName = savedPicturesAlbumName;
    }
}
