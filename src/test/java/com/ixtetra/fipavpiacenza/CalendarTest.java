/*
 * Drives FipavMainActivity's calendar and ranking tabs and the tournament picker against the
 * server that AppTestCase starts for each test. pickSerieD writes a tournament into Configuration
 * before a screen opens. openTab starts the main activity and selects a tab. The tests then poll
 * with waitUntil until background loads have shown their lists. Failures are produced by pointing
 * the service URL at a path that answers with a status other than 200, or at the feed, and
 * pointing it back before Retry is pressed.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * J4, J5 and J6: picking a tournament, its calendar with a single match, its ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestCase {

	/**
	 * Stores the same choice the picker would store, so a tab opens straight onto that
	 * tournament's data instead of its no-tournament state.
	 */
	static void pickSerieD() {
		Configuration config = Configuration.getInstance(context());
		config.setMyTournamentId("t-sdf");
		config.setMyTournamentName("Serie D Femminile");
	}

	/**
	 * Passes a null intent. The idle runs the work that the tab change posted, so the tab's views
	 * exist before the caller looks them up.
	 */
	static FipavMainActivity openTab(int index) {
		FipavMainActivity activity = start(FipavMainActivity.class, null);
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void pickTournamentStoresAndReturnsIt() throws Exception {
		FipavMainActivity main = openTab(1);
		TextView message = (TextView) main.findViewById(R.id.fragment_calendar_and_results_progress_msg);
		assertEquals("No tournament selected", message.getText().toString());
		main.findViewById(R.id.fragment_calendar_and_results_retry_button).performClick();

		// The retry button asks the main activity to start the picker. startNext builds that
		// activity from the intent that was recorded.
		final Activity pick = startNext(main);
		final ListView tournaments = (ListView) pick.findViewById(R.id.tournaments_list);
		final Spinner seasons = (Spinner) pick.findViewById(R.id.seasons_spinner);
		// Loading is asynchronous, so the list is polled until it is shown with the default
		// season's two tournaments laid out.
		waitUntil(() -> tournaments.getVisibility() == View.VISIBLE && tournaments.getChildCount() == 2);
		assertEquals("2026/2027", seasons.getSelectedItem());
		assertEquals(List.of("Serie D Femminile", "Prima Divisione Maschile"), texts(tournaments));

		// the chosen season fails to load; Retry loads that season again
		Configuration.getInstance(context()).setServiceUrl(server.getBaseUrl() + "/down");
		seasons.setSelection(1);
		waitUntil(() -> pick.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
		Configuration.getInstance(context()).setServiceUrl(server.getBaseUrl());
		pick.findViewById(R.id.retry_button).performClick();
		// The other season has a single tournament, whose row also names its season. One row with
		// that text therefore proves that Retry reloaded the selected season rather than the first
		// one.
		waitUntil(() -> tournaments.getVisibility() == View.VISIBLE && tournaments.getChildCount() == 1);
		assertEquals(List.of("Serie D Femminile 2025/2026"), texts(tournaments));
		seasons.setSelection(0);
		// Going back to the first season makes row index 1 below the second of its two
		// tournaments.
		waitUntil(() -> tournaments.getChildCount() == 2);

		// Clicking a row finishes the picker with RESULT_OK and the chosen Tournament as a
		// parcelable extra. It also writes the same id and name into Configuration.
		shadowOf(tournaments).performItemClick(1);
		assertTrue(pick.isFinishing());
		ShadowActivity shadow = shadowOf(pick);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Tournament picked = shadow.getResultIntent().getParcelableExtra(ActivityPickTournament.TOURNAMENT_EXTRA);
		assertEquals("t-pdm", picked.getGuid());
		assertEquals("t-pdm", Configuration.getInstance(context()).getMyTournamentId());
		assertEquals("Prima Divisione Maschile", Configuration.getInstance(context()).getMyTournamentName());
	}

	@Test
	public void calendarOpensAtTheCurrentRoundAndShowsAMatch() throws Exception {
		pickSerieD();
		final FipavMainActivity main = openTab(1);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_calendar_and_results_pager);
		waitUntil(() -> pager.getVisibility() == View.VISIBLE);
		// days 1 to 3 are played, day 4 is next week
		assertEquals(2, pager.getCurrentItem());
		// The pager keeps only a few pages as children, so the page showing Day 3 is searched for
		// by its text instead of being taken at a fixed child index.
		View page = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (texts(pager.getChildAt(i)).contains("Day 3")) {
				page = pager.getChildAt(i);
			}
		}
		List<String> shown = texts(page);
		assertEquals(List.of("Serie D Femminile", "Day 3"), shown.subList(0, 2));
		assertTrue(shown.contains("-"));

		ListView matches = (ListView) page.findViewById(R.id.fragment_calendar_and_results_pager_table);
		// Clicking the first match starts the single-match activity, which startNext then builds.
		shadowOf(matches).performItemClick(0);
		Activity single = startNext(main);
		TextView score = (TextView) single.findViewById(R.id.home_team_score);
		assertEquals("3", score.getText().toString());
		assertEquals("0", ((TextView) single.findViewById(R.id.guest_team_score)).getText().toString());
		ListView sets = (ListView) single.findViewById(R.id.fragment_live_matche_sets);
		// the header row, then one row per played set
		assertEquals(4, sets.getAdapter().getCount());
		assertEquals("PalaBanca", ((TextView) single.findViewById(R.id.location_name)).getText().toString());
		assertTrue(((TextView) single.findViewById(R.id.match_date)).getText().length() > 0);

		single.findViewById(R.id.open_navigator_btn).performClick();
		Intent maps = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The data string is also the assertion message, so a failure prints the whole navigator
		// URI. The URI must contain the venue's latitude.
		assertTrue(maps.getDataString(), maps.getDataString().contains("45.0445"));
	}

	@Test
	public void rankingShowsPointsAndPlayed() throws Exception {
		pickSerieD();
		FipavMainActivity main = openTab(2);
		final ListView table = (ListView) main.findViewById(R.id.ranking_table);
		waitUntil(() -> table.getVisibility() == View.VISIBLE && table.getChildCount() > 1);
		List<String> rows = texts(table);
		assertEquals(List.of("Team", "Points", "Played", "Volley Piacenza", "8", "3"), rows.subList(0, 6));
		// One header row plus six team rows.
		assertEquals(1 + 6, table.getAdapter().getCount());
	}

	@Test
	public void failedRankingShowsTheErrorAndRetryLoadsAgain() throws Exception {
		// The controller is kept so the activity can be paused and resumed later in the test.
		ActivityController<FipavMainActivity> controller = Robolectric.buildActivity(FipavMainActivity.class).setup();
		FipavMainActivity main = controller.get();
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		final TextView message = (TextView) main.findViewById(R.id.progress_msg);
		final Button retry = (Button) main.findViewById(R.id.retry_button);
		// a fresh install asks for a tournament
		assertEquals(List.of("No tournament selected", "Choose tournament"), List.of(message.getText().toString(), retry.getText().toString()));

		// the picker stores the choice; back on the tab, a reply other than 200
		pickSerieD();
		Configuration.getInstance(context()).setServiceUrl(server.getBaseUrl() + "/down");
		// Pausing and resuming makes the tab load again, now with the stored tournament and the
		// failing URL, as returning from the picker would.
		controller.pause().resume();
		waitUntil(() -> "Cannot load the ranking".equals(message.getText().toString()));
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals("Retry", retry.getText().toString());

		// The URL is restored before the click, so the reload that Retry starts reaches the
		// working server.
		Configuration.getInstance(context()).setServiceUrl(server.getBaseUrl());
		retry.performClick();
		final ListView table = (ListView) main.findViewById(R.id.ranking_table);
		waitUntil(() -> table.getVisibility() == View.VISIBLE && table.getChildCount() > 1);
	}

	@Test
	public void calendarReplyThatIsNotJsonShowsTheError() throws Exception {
		pickSerieD();
		// every request goes to the feed, which is not the calendar's JSON
		Configuration.getInstance(context()).setServiceUrl(server.getFeedUrl() + "?path=");
		FipavMainActivity main = openTab(1);
		final TextView message = (TextView) main.findViewById(R.id.fragment_calendar_and_results_progress_msg);
		// A reply that cannot be parsed must end in the same error message and Retry button as a
		// failed request.
		waitUntil(() -> "Cannot load the calendar".equals(message.getText().toString()));
		assertEquals("Retry", ((Button) main.findViewById(R.id.fragment_calendar_and_results_retry_button)).getText().toString());
	}
}
