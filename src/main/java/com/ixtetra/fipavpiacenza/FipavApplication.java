package com.ixtetra.fipavpiacenza;

import android.app.Application;
import android.content.Intent;

import com.ixtetra.feedslibrary.AppInitializer;
import com.ixtetra.feedslibrary.CategoryInfo;
import com.ixtetra.feedslibrary.FeedsDB;
import com.ixtetra.feedslibrary.NewsSourcePlugin;
import com.ixtetra.feedslibrary.NewsUpdater;
import com.ixtetra.feedslibrary.NotificationsHandler;
import com.ixtetra.feedslibrary.PushManager;
import com.ixtetra.feedslibrary.RSSFeedsUpdater;
import com.ixtetra.utils.AppUncaughtExceptionHandler;
import com.ixtetra.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The program start: sets up logging and the crash report, then the app, the news library, the
 * background refresh and the YouTube library, and registers for push messages. Default URLs and
 * keys come from res/values/settings.xml and are stored only where nothing is stored yet.
 */
public class FipavApplication extends Application {

	/**
	 * The id stored with the news of the federation's RSS feed.
	 */
	public static final String RSS_NEWS_SOURCE_ID = "rss";

	private static final int SCHEDULED_REFRESH_PERIOD_MINS = 60;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.setFileLoggingParams(getFilesDir() + "/logs", "fipavpiacenza-log.txt");
		AppUncaughtExceptionHandler.installHandler(this, CrashReportActivity.class);
		AppInitializer.getInstance(this).init();

		List<Integer> refreshColors = Arrays.asList(0xFF1E5AB4, 0xFFFFC107, 0xFF1E5AB4, 0xFFFFC107);

		Configuration appConfig = Configuration.getInstance(this);
		if (appConfig.getServiceUrl() == null) {
			appConfig.setServiceUrl(getString(R.string.service_url));
		}
		if (appConfig.getDeviceId() == null) {
			appConfig.setDeviceId(UUID.randomUUID().toString());
		}
		appConfig.setRefreshColors(refreshColors);

		final com.ixtetra.feedslibrary.Configuration feedsConfig = com.ixtetra.feedslibrary.Configuration.getInstance(this);
		if (feedsConfig.getNewsSourceUri() == null) {
			feedsConfig.setNewsSourceUri(getString(R.string.news_feed_url));
		}
		if (feedsConfig.getPushDeviceIdRegistrationUrl() == null) {
			feedsConfig.setPushDeviceIdRegistrationUrl(getString(R.string.push_registration_url));
		}
		feedsConfig.setNewsDetailActivityClass(FipavNewsDetailActivity.class);
		feedsConfig.setWidgetIntentClass(FipavMainActivity.class);
		feedsConfig.setWidgetTitleResId(R.string.widget_default_title);
		feedsConfig.setWidgetDefaultImageResId(R.drawable.ic_generic_thumb);
		feedsConfig.setRefreshColors(refreshColors);
		feedsConfig.setSavedPicturesAlbumName(getString(R.string.app_name));
		// The news library and the pull service share this setting.
		feedsConfig.setScheduledRefreshPeriodMins(SCHEDULED_REFRESH_PERIOD_MINS);
		feedsConfig.registerNewsSourcePlugin(new NewsSourcePlugin() {
			@Override
			public String getId() {
				return RSS_NEWS_SOURCE_ID;
			}

			@Override
			public NewsUpdater newNewsUpdater() {
				RSSFeedsUpdater updater = new RSSFeedsUpdater();
				updater.setArguments(FipavApplication.this, feedsConfig.getNewsSourceUri(), 0, FeedsDB.getInstance(FipavApplication.this));
				updater.setNewsSourceId(getId());
				return updater;
			}
		});

		NotificationsHandler notificationsHandler = NotificationsHandler.getInstance(this);
		notificationsHandler.setUpdatesIcon(R.drawable.ic_notification);
		notificationsHandler.setNotificationTitle(getString(R.string.new_news_notification_title));
		notificationsHandler.setNotificationMessage(getString(R.string.new_news_notification_message));
		notificationsHandler.setActionActivityClass(FipavMainActivity.class);

		CategoryInfo.init(new ArrayList<CategoryInfo>(), R.drawable.ic_generic_thumb);

		com.ixtetra.utils.pullservice.Configuration.getInstance(this).setPullServiceTask(new PullUpdatesTask(this));

		com.ixtetra.youtubelibrary.Configuration youTubeConfig = com.ixtetra.youtubelibrary.Configuration.getInstance(this);
		youTubeConfig.setApiKey(getString(R.string.youtube_api_key));
		youTubeConfig.setUsername(getString(R.string.youtube_user_name));
		youTubeConfig.setRefreshColors(refreshColors);

		// Registers for push messages; the service itself skips a registration that is still valid.
		startService(new Intent(this, PushManager.class));
	}
}
