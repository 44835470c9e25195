/*
 * Walks through the reserved area: logging in with a code, picking a match, entering set scores in
 * the wizard and submitting them to the test server. The helpers go through the drawer's first
 * entry. It opens the login screen when no username is stored and the match list when one is. The
 * wizard is driven only with its plus, minus and next buttons, and each set starts at 25-25.
 * Results are passed back up the activity chain by hand with receiveResult.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * J8 and J9: logging in to the reserved area, and reporting a match result.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservedAreaTest extends AppTestCase {

	private static Activity openReservedArea() {
		FipavMainActivity main = start(FipavMainActivity.class, null);
		// Entry 0 of the drawer is the reserved area.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(0);
		return startNext(main);
	}

	private static Activity logIn(String code) throws Exception {
		final Activity login = openReservedArea();
		assertTrue(login instanceof ActivityAuthentication);
		((EditText) login.findViewById(R.id.username)).setText(code);
		login.findViewById(R.id.login_button).performClick();
		// The login runs in the background, and the progress view returning to GONE marks its end.
		waitUntil(() -> login.findViewById(R.id.login_progress).getVisibility() == View.GONE);
		return login;
	}

	private static Activity openMatchList() throws Exception {
		// With a username stored, the reserved area skips the login and opens the match list.
		Configuration.getInstance(context()).setUsername("REF123");
		final Activity list = openReservedArea();
		assertTrue(list instanceof ActivityPickMatch);
		// The list is loaded from the server, so the test waits until at least one row shows.
		waitUntil(() -> ((ListView) list.findViewById(R.id.matches_list)).getChildCount() > 0);
		return list;
	}

	private static void click(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			activity.findViewById(id).performClick();
		}
	}

	/**
	 * Reads the two score labels as home-guest, for example 25-18.
	 */
	private static String score(Activity wizard) {
		return ((TextView) wizard.findViewById(R.id.home_score_set_text)).getText() + "-"
				+ ((TextView) wizard.findViewById(R.id.guest_score_set_text)).getText();
	}

	@Test
	public void goodCodeOpensTheMatchListAndWrongCodeIsRefused() throws Exception {
		Activity wrong = logIn("nobody");
		// An unknown code is refused with a toast, nothing is stored and the login screen stays
		// open.
		assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
		assertEquals("", Configuration.getInstance(context()).getUsername());
		assertFalse(wrong.isFinishing());

		Activity good = logIn("ref123");
		// The code is stored in upper case, so ref123 is accepted as REF123.
		assertEquals("REF123", Configuration.getInstance(context()).getUsername());
		assertTrue(good.isFinishing());
		assertEquals(ActivityPickMatch.class.getName(), shadowOf(good).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportedResultIsStoredAndLeavesTheList() throws Exception {
		final Activity list = openMatchList();
		ListView matches = (ListView) list.findViewById(R.id.matches_list);
		assertEquals(3, matches.getAdapter().getCount());
		// The first row shows the tournament with the match number, then the home team, then the
		// guest team.
		assertEquals(List.of("Tournament SDF - Match 108", "Rivergaro Sport", "Fiorenzuola Volley"),
				texts(matches.getChildAt(0)));

		shadowOf(matches).performItemClick(0);
		Activity wizard = startNext(list);
		assertEquals("Tournament SDF", ((TextView) wizard.findViewById(R.id.match_tournament)).getText().toString());
		// Each set starts at 25-25. Seven guest minus taps make it 25-18 before next moves on.
		for (int set = 1; set <= 3; set++) {
			assertEquals("Set " + set, ((TextView) wizard.findViewById(R.id.set_title)).getText().toString());
			assertEquals("25-25", score(wizard));
			click(wizard, R.id.guest_team_minus_btn, 7);
			click(wizard, R.id.next_button, 1);
		}
		// After the third set, home has won three sets and the wizard asks for confirmation.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.alert_dialog_confirm_result_title), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);

		final Activity submit = startNext(wizard);
		// Home won all three sets, so the summary shows 3.
		assertEquals("3", ((TextView) submit.findViewById(R.id.home_team_score)).getText().toString());
		// leaving the summary unsent keeps the wizard open
		shadowOf(wizard).receiveResult(submit.getIntent(), Activity.RESULT_CANCELED, null);
		// A cancelled result from the summary leaves the wizard on screen.
		assertFalse(wizard.isFinishing());
		submit.findViewById(R.id.submit_button).performClick();
		waitUntil(() -> submit.isFinishing());
		assertEquals("Result submitted", ShadowToast.getTextOfLatestToast());
		// The server keeps what was posted under the match id. Set 3 ended 25-18, so
		// guest_team_set3_score is 18.
		JSONObject stored = server.getStoredResult("sdf-08");
		assertEquals("3", stored.getString("home_team_score"));
		assertEquals("18", stored.getString("guest_team_set3_score"));

		// Passing the summary's result back closes the wizard. Passing the wizard's result on to
		// the list makes it reload without the reported match, leaving 2.
		shadowOf(wizard).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(), null);
		assertTrue(wizard.isFinishing());
		shadowOf(list).receiveResult(wizard.getIntent(), shadowOf(wizard).getResultCode(), null);
		waitUntil(() -> ((ListView) list.findViewById(R.id.matches_list)).getAdapter().getCount() == 2);
	}

	private static ActivityController<ActivityInsertSetsWizard> openWizard() throws Exception {
		Match match = new Match();
		match.setGuid("sdf-09");
		match.setTournament("SDF");
		Intent intent = new Intent(context(), ActivityInsertSetsWizard.class);
		intent.putExtra("Match", match);
		// setup takes the activity through create, start and resume, so its buttons can be
		// clicked.
		return Robolectric.buildActivity(ActivityInsertSetsWizard.class, intent).setup();
	}

	/**
	 * Changes the scores shown by the given points with the +/- buttons, presses next and returns
	 * the message of the dialog that shows, or null.
	 */
	private static String dialogAfterNext(Activity wizard, int home, int guest) {
		// Resetting first means that a null below shows no dialog opened on this press.
		ShadowAlertDialog.reset();
		// A positive count presses plus and a negative one presses minus, as many times as its
		// absolute value.
		click(wizard, home > 0 ? R.id.home_team_plus_btn : R.id.home_team_minus_btn, Math.abs(home));
		click(wizard, guest > 0 ? R.id.guest_team_plus_btn : R.id.guest_team_minus_btn, Math.abs(guest));
		click(wizard, R.id.next_button, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void wizardValidatesEachSet() throws Exception {
		ActivityController<ActivityInsertSetsWizard> controller = openWizard();
		Activity wizard = controller.get();
		// From 25-25, one guest point off gives 25-24, which is less than two apart.
		assertEquals("The difference between the scores must be at least 2", dialogAfterNext(wizard, 0, -1));
		assertEquals("Set 1", ((TextView) wizard.findViewById(R.id.set_title)).getText().toString());
		// 25-24 becomes 22-19, where neither side has 25.
		assertEquals("The winner must reach at least 25 points", dialogAfterNext(wizard, -3, -5));
		// 22-19 becomes 32-19, which is above 25 and more than two apart.
		assertEquals("Above 25 points the difference must be exactly 2", dialogAfterNext(wizard, 10, 0));
		// 26-24 is a valid set
		assertNull(dialogAfterNext(wizard, -6, 5));
		// From 32-19, six home points off and five guest points on give 26-24. That set is valid
		// and moves the wizard to set 2.
		assertEquals("Set 2", ((TextView) wizard.findViewById(R.id.set_title)).getText().toString());

		// a rotation shows the same set again
		Activity rotated = controller.recreate().get();
		// recreate destroys and rebuilds the activity, and the current set must survive it.
		assertEquals("Set 2", ((TextView) rotated.findViewById(R.id.set_title)).getText().toString());
		// On set 2 there is a set to go back to, so previous is enabled.
		assertTrue(rotated.findViewById(R.id.previous_button).isEnabled());
	}

	@Test
	public void submissionPostsPlayedSetsOnlyAndShowsTheServerReason() throws Exception {
		Configuration.getInstance(context()).setUsername("REF123");
		Match match = new Match();
		match.setGuid("sdf-09");
		// The 0-0 fourth set ends the played sets, so the 15-3 fifth set is not posted.
		int[][] sets = { { 25, 20 }, { 25, 21 }, { 25, 22 }, { 0, 0 }, { 15, 3 } };
		for (int i = 0; i < sets.length; i++) {
			match.getSet(i).setHomeTeamScore(sets[i][0]);
			match.getSet(i).setGuestTeamScore(sets[i][1]);
		}
		Intent intent = new Intent(context(), ActivitySubmitResult.class);
		intent.putExtra("Match", match);
		final Activity first = start(ActivitySubmitResult.class, intent);
		first.findViewById(R.id.submit_button).performClick();
		waitUntil(() -> first.isFinishing());
		JSONObject stored = server.getStoredResult("sdf-09");
		// Three home wins, 25-20, 25-21 and 25-22, give 3.
		assertEquals("3", stored.getString("home_team_score"));
		assertFalse(stored.has("home_team_set5_score"));

		final Activity again = start(ActivitySubmitResult.class, intent);
		again.findViewById(R.id.submit_button).performClick();
		// The button is enabled again once the server answers the repeated report with a refusal.
		waitUntil(() -> again.findViewById(R.id.submit_button).isEnabled());
		// The toast carries the server's reason for refusing the second report.
		assertEquals("The result of this match was already reported", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}
}
