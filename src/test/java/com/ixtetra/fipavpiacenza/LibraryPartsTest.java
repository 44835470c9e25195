/*
 * Exercises library parts outside the main tabs: the news home-screen widget, push registration
 * and the refresh a push message starts, and the news list and detail activities. It also covers
 * the calendar-ranking tab and the set-entry fragments hosted in a plain SherlockFragmentActivity,
 * and the current-location manager. Robolectric starts no service on its own, so the tests take
 * the service starts the app recorded through nextStartedService and run them by hand. Tests that
 * read news first start PullUpdatesTask through storeNews.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtetra.feedslibrary.FeedsDB;
import com.ixtetra.feedslibrary.NewsDetailActivity;
import com.ixtetra.feedslibrary.NewsListActivity;
import com.ixtetra.feedslibrary.NewsWidgetProvider;
import com.ixtetra.feedslibrary.NewsWidgetUpdaterService;
import com.ixtetra.feedslibrary.PushManager;
import com.ixtetra.feedslibrary.RSSFeedsPullService;
import com.ixtetra.utils.location.CurrentLocationServiceManager;
import com.ixtetra.utils.location.CurrentLocationServiceManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * J14, J15 and J17: the widget, push, and the library parts that callers other than the app open.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest extends AppTestCase {

	/**
	 * A caller's screen that hosts a library fragment.
	 */
	public static class HostActivity extends SherlockFragmentActivity {
	}

	/**
	 * Starts PullUpdatesTask with argument 0. The widget and news list tests then read what it
	 * leaves in FeedsDB.
	 */
	private static void storeNews() {
		new PullUpdatesTask(context()).execute(0);
	}

	/**
	 * Counts the stored items of one news source and closes the cursor even when counting throws.
	 */
	private static int storedNews(String sourceId) {
		Cursor cursor = FeedsDB.getInstance(context()).getFeedsFilteringBySourceIds(List.of(sourceId));
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void widgetShowsTheLatestNewsAndOpensTheApp() {
		storeNews();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));
		// The widget is created with the app's news layout and provider. startCommand then runs
		// the updater service once, which fills the views that getViewFor returns.
		int id = widgets.createWidget(NewsWidgetProvider.class, R.layout.news_appwidget);
		Robolectric.buildService(NewsWidgetUpdaterService.class).create().startCommand(0, 1);
		View widget = widgets.getViewFor(id);
		assertEquals("Serie D: Volley Piacenza wins the derby", ((TextView) widget.findViewById(R.id.news_widget_label)).getText().toString());
		assertEquals("FIPAV Piacenza news", ((TextView) widget.findViewById(R.id.news_widget_title)).getText().toString());
		// The date line ends with the item's category, which for this item is OTHER.
		assertTrue(((TextView) widget.findViewById(R.id.news_widget_date_category)).getText().toString().endsWith(" - OTHER"));

		// The click fires the widget's intent, which is recorded on the application as the start
		// of FipavMainActivity.
		widget.findViewById(R.id.news_widget_label).performClick();
		Intent open = shadowOf((android.app.Application) context()).getNextStartedActivity();
		assertEquals(FipavMainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void pushRegistersTheDeviceAndAMessageRefreshesTheNews() throws Exception {
		// the registration that the app's start asked for, run as the system would
		Intent register = nextStartedService(PushManager.class);
		// onHandleIntent is called directly, so the registration runs on the test thread and has
		// reached the server before its registrations are read.
		Robolectric.buildIntentService(PushManager.class, register).create().get().onHandleIntent(register);
		List<Map<String, String>> registrations = server.getPushRegistrations();
		assertEquals(1, registrations.size());
		assertTrue(registrations.get(0).get("token").startsWith("stand-in-"));
		assertNotNull(registrations.get(0).get("deviceid"));

		// A message on the push receive action, sent in the app's package category, must make the
		// app's receiver ask for a news pull marked as push-triggered.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.addCategory(context().getPackageName());
		context().sendOrderedBroadcast(message, null);
		// Idling delivers the ordered broadcast, so the RSSFeedsPullService start it causes is
		// recorded before it is taken below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent refresh = nextStartedService(RSSFeedsPullService.class);
		assertEquals(RSSFeedsPullService.PULL_TRIGGER_TYPE_PUSH, refresh.getIntExtra(RSSFeedsPullService.PULL_TRIGGER_TYPE, -1));
		Robolectric.buildService(RSSFeedsPullService.class, refresh).create().startCommand(0, 1);
		// The pull finishes in the background, so the test polls until all three feed items are
		// stored under the app's news source.
		waitUntil(() -> storedNews(FipavApplication.RSS_NEWS_SOURCE_ID) == 3);
	}

	@Test
	public void newsListActivityOpensAnItem() throws Exception {
		storeNews();
		Activity list = start(NewsListActivity.class, null);
		// the fragment's frame and the list inside it share the id
		final ListView news = (ListView) ((ViewGroup) list.findViewById(R.id.news_list)).getChildAt(0).findViewById(R.id.news_list);
		waitUntil(() -> news.getChildCount() == 3);
		// Row 1 is the second item. Its title must reach NewsDetailActivity as the item_title
		// extra.
		shadowOf(news).performItemClick(1);
		Activity detail = startNext(list);
		assertTrue(detail instanceof NewsDetailActivity);
		assertEquals("Referee course opens in January", detail.getIntent().getStringExtra("item_title"));
	}

	@Test
	public void calendarRankingTabShowsChoiceThenBothLists() throws Exception {
		// With no tournament stored, the tab shows only the choose button and hides its content
		// view.
		HostActivity host = start(HostActivity.class, null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentCalendarRankingTab()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, host.findViewById(R.id.choose_tournament_btn).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.content_view).getVisibility());

		// With a tournament now stored, a second host opens a new tab, which loads both the
		// ranking and the calendar.
		CalendarTest.pickSerieD();
		final HostActivity picked = start(HostActivity.class, null);
		picked.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentCalendarRankingTab()).commit();
		waitUntil(() -> {
			ListView ranking = (ListView) picked.findViewById(R.id.ranking_table);
			// Seven adapter rows are the header plus six teams, the same count that CalendarTest
			// checks for the ranking.
			return ranking != null && ranking.getAdapter().getCount() == 7
					&& picked.findViewById(R.id.fragment_calendar_and_results_pager).getVisibility() == View.VISIBLE;
		});
		assertEquals(View.VISIBLE, picked.findViewById(R.id.content_view).getVisibility());
		// the halves are placed inside the tab's content, wherever that sits
		picked.findViewById(R.id.content_view).layout(0, 40, 480, 840);
		// The content is 800 tall, from 40 to 840. The ranking half starts at 400, half that
		// height, measured from its parent's top rather than at 440 on the screen.
		assertEquals(400, picked.findViewById(R.id.ranking_container).getTop());

		// a pull in the tab reloads both lists, here from a server that fails
		Configuration.getInstance(context()).setServiceUrl(server.getBaseUrl() + "/down");
		DoubleListSwipeLayout tab = (DoubleListSwipeLayout) picked.findViewById(R.id.refresh_layout);
		long now = android.os.SystemClock.uptimeMillis();
		// Each pair is an action and a y value, all at x 100. The finger goes down at 50, moves to
		// 100 and then 800, and lifts at 800, a downward drag of 750 pixels that the swipe layout
		// takes as a pull.
		for (float[] move : new float[][] { { MotionEvent.ACTION_DOWN, 50 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 800 }, { MotionEvent.ACTION_UP, 800 } }) {
			tab.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) move[0], 100, move[1], 0));
		}
		// the spinner has moved into place: the view's end-of-animation call, which Robolectric leaves out
		Field spinner = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		spinner.setAccessible(true);
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		animationEnd.invoke(spinner.get(tab));
		// The wait ends only when the layout has stopped refreshing and both halves show their
		// load errors, which proves that one pull reloaded both lists.
		waitUntil(() -> !tab.isRefreshing()
				&& "Cannot load the ranking".equals(((TextView) picked.findViewById(R.id.progress_msg)).getText().toString())
				&& "Cannot load the calendar".equals(((TextView) picked.findViewById(R.id.fragment_calendar_and_results_progress_msg)).getText().toString()));
	}

	@Test
	public void setFragmentsShowInTheirContainers() {
		HostActivity host = start(HostActivity.class, null);
		Match match = new Match();
		match.setTournament("SDF");
		match.setHomeTeamName("Rivergaro Sport");
		FragmentInsertSetsWizard wizard = new FragmentInsertSetsWizard();
		wizard.setMatch(match);
		FragmentSubmitResult submit = new FragmentSubmitResult();
		submit.setMatch(match);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentInsertSets())
				.add(android.R.id.content, wizard).add(android.R.id.content, submit).commit();
		// Runs the three adds at once, so the views can be found without idling the looper.
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals(5, ((GridView) host.findViewById(R.id.sets_grid)).getAdapter().getCount());
		assertEquals("Set 1", ((TextView) host.findViewById(R.id.set_title)).getText().toString());
		// The name is looked up in the submit fragment's own view, so it can only come from that
		// fragment's layout and not from the other fragments sharing the container.
		assertEquals("Rivergaro Sport", ((TextView) submit.getView().findViewById(R.id.home_team_name)).getText().toString());
	}

	@Test
	public void locationComesFromTheLocationManager() {
		// A one-element array lets the anonymous listener hand the location back to the test,
		// because an inner class can only capture effectively final locals.
		final Location[] received = new Location[1];
		// The manager is asked for a location first, so the fix simulated below is delivered to
		// the request it made.
		new CurrentLocationServiceManager(context()).getCurrentLocation(new CurrentLocationServiceManagerListener() {
			@Override
			public void onLocationReceived(Location location) {
				received[0] = location;
			}

			@Override
			public void onError(int errorCode) {
			}
		});
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.0445);
		fix.setLongitude(9.6722);
		fix.setAccuracy(15);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		// Idling delivers the location callback on the main looper before the latitude is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.0445, received[0].getLatitude(), 0.0001);
	}
}
