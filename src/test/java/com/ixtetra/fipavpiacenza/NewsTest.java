/*
 * Checks how news reach the store and the list in four cases: a pull started from the News tab, a
 * pull started by the scheduler, alarms that arrive while a pull is running, and a failed
 * scheduled pull retried when connectivity returns. The system does not run pulls here.
 * runRequestedPull takes the service start the app queued and runs it through a Robolectric
 * service controller. storedNews counts rows in the feeds database, and every scenario checks that
 * count whether the server is up, down or pointing at a missing feed.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.feedslibrary.FeedsDB;
import com.ixtetra.feedslibrary.RSSFeedsPullService;
import com.ixtetra.utils.pullservice.NetworkChangeReceiver;
import com.ixtetra.utils.pullservice.PullService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J2 and J13: the news refresh from the feed into the list, and the background refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestCase {

	/**
	 * Runs the pull service for the request that the app made last, as the system would.
	 */
	static void runRequestedPull() {
		Intent request = nextStartedService(PullService.class);
		assertNotNull("no refresh was requested", request);
		// Start id 1 is what the system passes for the first start of a service.
		Robolectric.buildService(PullService.class, request).create().startCommand(0, 1);
	}

	static int storedNews() {
		Cursor cursor = FeedsDB.getInstance(context()).getAllFeeds();
		try {
			// The cursor is closed in finally, even when getCount throws, so repeated polling does
			// not leave cursors open.
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void newsTabRefreshShowsTheFeed() throws Exception {
		final FipavMainActivity activity = start(FipavMainActivity.class, null);
		// Starting the activity queues a pull request, which is run here so the list has something
		// to show.
		runRequestedPull();
		final ListView list = (ListView) activity.findViewById(R.id.news_list);
		final TextView status = (TextView) activity.findViewById(R.id.main_activity_info_bar);
		// Waits for the three rows and for the info bar counting them as new.
		waitUntil(() -> list.getChildCount() == 3 && "3 new".equals(status.getText().toString()));
		assertEquals("Serie D: Volley Piacenza wins the derby",
				((TextView) list.getChildAt(0).findViewById(R.id.feed_title)).getText().toString());
		FeedsDB db = FeedsDB.getInstance(context());
		// The derby thumbnail arrives after its item is stored, so it is waited for. The youth
		// article gets none.
		waitUntil(() -> db.getFeedByUrl(server.getBaseUrl() + "/news/derby.html").getThumbnailLocalPath() != null);
		assertTrue(db.getFeedByUrl(server.getBaseUrl() + "/news/youth.html").getThumbnailLocalPath() == null);

		// pull to refresh again: nothing new
		shadowOf(activity).getNextStartedService();
		com.ixtetra.feedslibrary.NewsListFragment fragment = (com.ixtetra.feedslibrary.NewsListFragment) activity
				.getSupportFragmentManager().findFragmentByTag("NewsTab").getChildFragmentManager().findFragmentByTag("NewsListFragment");
		// onRefresh is called directly, standing in for the pull-to-refresh gesture.
		fragment.onRefresh();
		runRequestedPull();
		waitUntil(() -> context().getString(R.string.status_msg_info_no_feeds).equals(status.getText().toString()));
		// A second pull of the same feed adds no rows.
		assertEquals(3, storedNews());

		// the server is down
		server.stop();
		// With no server the pull fails, the info bar reports it and the stored items stay.
		fragment.onRefresh();
		runRequestedPull();
		waitUntil(() -> "Cannot refresh the news".equals(status.getText().toString()));
		assertEquals(3, storedNews());
	}

	@Test
	public void scheduledRefreshSetsNextAlarmAndNotifies() throws Exception {
		Intent scheduled = new Intent(context(), PullService.class);
		// With the scheduler trigger type, the pull is expected to notify once and schedule the
		// next pull.
		scheduled.putExtra(PullService.PULL_TRIGGER_TYPE, PullService.PULL_TRIGGER_TYPE_SCHEDULER);
		Robolectric.buildService(PullService.class, scheduled).create().startCommand(0, 1);
		waitUntil(() -> storedNews() == 3);
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(notifications).size() == 1);
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// the alarm is set after the notification, when the pull completes
		waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
		// The check accepts any next pull more than 59 minutes away.
		assertTrue(next > System.currentTimeMillis() + 59 * 60 * 1000L);
	}

	@Test
	public void alarmsDuringAPullKeepItsWakeLockAndStartNoOtherPull() throws Exception {
		// The same scenario runs for both alarm receivers and the services they start.
		alarmsDuringAPull(com.ixtetra.utils.pullservice.AlarmManagerReceiver.class, PullService.class);
		alarmsDuringAPull(com.ixtetra.feedslibrary.AlarmManagerReceiver.class, RSSFeedsPullService.class);
	}

	private static <S extends Service> void alarmsDuringAPull(Class<?> receiver, Class<S> serviceClass) throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is collected in held instead of being run, so the first pull stays in
		// progress while the next alarms arrive.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Intent alarm = new Intent(context(), receiver);
		context().sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The wake lock taken for the first alarm must still be held after the loop.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		ServiceController<S> service = Robolectric.buildService(serviceClass, nextStartedService(serviceClass)).create().startCommand(0, 1);
		// Start ids 2 and 3 are the second and third alarms arriving while the first pull is still
		// running.
		for (int i = 2; i <= 3; i++) {
			context().sendBroadcast(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			service.withIntent(nextStartedService(serviceClass)).startCommand(0, i);
		}
		// Only one task was queued, so the later start commands began no second pull.
		assertEquals(1, held.size());
		assertTrue(lock.isHeld());
		// The executor is restored before the held task runs, so any task that task starts runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.remove(0).run();
		// The lock is released only after the held pull finishes and has stored the three items.
		waitUntil(() -> storedNews() == 3 && !lock.isHeld());
	}

	@Test
	public void failedScheduledRefreshRetriesWhenTheNetworkReturns() throws Exception {
		// Pointing the source at a missing file makes the scheduled pull fail while the server
		// stays up.
		com.ixtetra.feedslibrary.Configuration.getInstance(context()).setNewsSourceUri(server.getBaseUrl() + "/missing.xml");
		Intent scheduled = new Intent(context(), PullService.class);
		scheduled.putExtra(PullService.PULL_TRIGGER_TYPE, PullService.PULL_TRIGGER_TYPE_SCHEDULER);
		Robolectric.buildService(PullService.class, scheduled).create().startCommand(0, 1);
		com.ixtetra.utils.pullservice.Configuration pullConfig = com.ixtetra.utils.pullservice.Configuration.getInstance(context());
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// the alarm is set last, after the network monitor has started
		waitUntil(() -> pullConfig.getRefreshPending() && shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(0, storedNews());

		com.ixtetra.feedslibrary.Configuration.getInstance(context()).setNewsSourceUri(server.getFeedUrl());
		// Clears earlier start requests, so runRequestedPull below can only find the one made
		// after the connectivity change.
		shadowOf((Application) context()).clearStartedServices();
		// This broadcast is what the network monitor, started by the failed pull, reacts to.
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> true);
		runRequestedPull();
		// The pending flag is cleared once the retried pull succeeds.
		waitUntil(() -> storedNews() == 3 && !pullConfig.getRefreshPending());
	}
}
