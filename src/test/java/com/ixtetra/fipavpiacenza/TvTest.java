/*
 * Runs the TV tab of the main activity, the playlists screen and the standalone YouTubeActivity
 * under Robolectric, using the server and helpers of AppTestCase. openTv selects the tab and
 * flushes the main looper, and waitForVideos polls until the video grid holds an exact number of
 * items. Each test then drives one path: loading more pages, a refresh during a load, a failing
 * page and its retry, a rotation, results that arrive while the activity is stopped, and a wrong
 * API key.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.youtubelibrary.PlaylistVideosActivity;
import com.ixtetra.youtubelibrary.PlaylistsActivity;
import com.ixtetra.youtubelibrary.YouTubeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * J7: the TV tab with the channel's videos, the playlists, and YouTubeActivity on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TvTest extends AppTestCase {

	/**
	 * Tab index 3 is the TV tab; idling the main looper runs the work that the tab switch posted,
	 * so the tab's views can be found when this returns.
	 */
	private static FipavMainActivity openTv() {
		FipavMainActivity main = start(FipavMainActivity.class, null);
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * The grid may not exist yet, so the condition checks it for null and then waits for an exact
	 * count (21 would not satisfy a wait for 20); the grid is looked up again only after the wait
	 * succeeds.
	 */
	private static GridView waitForVideos(Activity activity, int count) throws Exception {
		waitUntil(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.fragment_videos_grid_view);
			return grid != null && grid.getAdapter().getCount() == count;
		});
		return (GridView) activity.findViewById(R.id.fragment_videos_grid_view);
	}

	@Test
	public void channelVideosLoadMoreAndPlaylists() throws Exception {
		FipavMainActivity main = openTv();
		// 20 is the first page; a later page adds 5 more, for 25, after which the load more button
		// is disabled.
		GridView grid = waitForVideos(main, 20);
		assertEquals("Highlights 01", ((TextView) grid.getChildAt(0).findViewById(R.id.view_video_title)).getText().toString());
		Button loadMore = (Button) main.findViewById(R.id.fragment_videos_load_more_button);
		assertTrue(loadMore.isEnabled());
		// a pull while the next page loads shows the first page alone
		loadMore.performClick();
		// SwipeRefreshLayout keeps its listener in the private field mListener; calling its
		// onRefresh gives the same refresh as a pull, and the grid's parent is that layout.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(grid.getParent())).onRefresh();
		waitForVideos(main, 20);
		// a page that fails, then the same page again
		com.ixtetra.youtubelibrary.Configuration.getInstance(context()).setChannelId("gone");
		loadMore.performClick();
		View retry = main.findViewById(R.id.fragment_videos_retry_button);
		waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		com.ixtetra.youtubelibrary.Configuration.getInstance(context()).setChannelId(null);
		loadMore.performClick();
		// 20 + 5 = 25, the whole channel, so the retry button is hidden again and load more is
		// turned off.
		waitForVideos(main, 25);
		assertEquals(View.GONE, retry.getVisibility());
		assertFalse(loadMore.isEnabled());

		// Tapping the first video starts an ACTION_VIEW intent whose data ends with its id, vid01.
		grid.getChildAt(0).performClick();
		Intent watch = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, watch.getAction());
		assertTrue(watch.getDataString().endsWith("vid01"));

		assertTrue(menu(main).findItem(R.id.menu_playlists).isEnabled());
		shadowOf(main).clickMenuItem(R.id.menu_playlists);
		// a rotation keeps one list
		Activity playlists = Robolectric.buildActivity(PlaylistsActivity.class, shadowOf(main).getNextStartedActivity()).setup().recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) playlists.findViewById(R.id.activity_playlists_fragment_container)).getChildCount());
		ListView list = (ListView) playlists.findViewById(android.R.id.list);
		// The adapter's items are the playlist titles: two playlists, and the first holds the 4
		// videos waited for below.
		assertEquals("Serie D highlights", list.getAdapter().getItem(0));
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Activity videos = startNext(playlists);
		assertTrue(videos instanceof PlaylistVideosActivity);
		waitForVideos(videos, 4);
	}

	@Test
	public void playlistsArrivingAfterTheAppLeftShowTheVideosOnReturn() throws Exception {
		// While this executor is set, each AsyncTask is added to the list instead of running, so
		// the playlists can only finish loading after the activity has been stopped.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<FipavMainActivity> controller = Robolectric.buildActivity(FipavMainActivity.class).setup();
		controller.get().getSupportActionBar().selectTab(controller.get().getSupportActionBar().getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop();
		// The default executor is restored first, so a task started by a held task runs at once
		// instead of being held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The videos must appear on return even though their results came in while the activity
		// was stopped.
		controller.start().resume();
		waitForVideos(controller.get(), 20);
	}

	@Test
	public void rotationKeepsTheTabsAndTheirFragments() throws Exception {
		ActivityController<FipavMainActivity> controller = Robolectric.buildActivity(FipavMainActivity.class).setup();
		controller.get().getSupportActionBar().selectTab(controller.get().getSupportActionBar().getTabAt(3));
		waitForVideos(controller.get(), 20);
		FipavMainActivity rotated = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rotated.getSupportActionBar().getSelectedTab().getPosition());
		// Exactly two fragments means the recreated activity added no copies; the news tab's
		// fragment is kept, but hidden behind the selected TV tab.
		assertEquals(2, rotated.getSupportFragmentManager().getFragments().size());
		assertTrue(rotated.getSupportFragmentManager().findFragmentByTag("NewsTab").isHidden());
	}

	@Test
	public void badKeyShowsTheErrorAndRetryRecovers() throws Exception {
		// A wrong key makes the channel fail to load and shows the message; once the server's key
		// is back, retry must load the first page of 20.
		com.ixtetra.youtubelibrary.Configuration.getInstance(context()).setApiKey("wrong");
		FipavMainActivity main = openTv();
		TextView message = (TextView) main.findViewById(R.id.fragment_youtube_message);
		waitUntil(() -> "Cannot load the channel".equals(message.getText().toString()));
		com.ixtetra.youtubelibrary.Configuration.getInstance(context()).setApiKey(server.getYouTubeApiKey());
		main.findViewById(R.id.fragment_youtube_retry_button).performClick();
		waitForVideos(main, 20);
	}

	@Test
	public void youTubeActivityShowsTheChannelOnItsOwn() throws Exception {
		// The activity is started alone, with no tabs around it, and still shows the channel's
		// first 20 videos.
		Activity activity = start(YouTubeActivity.class, null);
		waitForVideos(activity, 20);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_youtube_videos_list_container).getVisibility());
	}
}
