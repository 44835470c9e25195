/*
 * Lets the user pick a tournament, saves it in Configuration and returns it to the caller.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentPickTournament. The picked tournament is stored as the user's tournament and
 * returned under TOURNAMENT_EXTRA.
 */
public class ActivityPickTournament extends SherlockFragmentActivity implements
		FragmentPickTournament.TournamentsFragmentCallbacks {

	public static final String TOURNAMENT_EXTRA = "Tournament";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a rotation the fragment manager restores the fragment, so it is added only on the
		// first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentPickTournament()).commit();
		}
	}

	@Override
	public void onOpenItem(Tournament item) {
		Configuration config = Configuration.getInstance(getApplicationContext());
		// Guid and name are stored before the result is returned, so the choice is kept even if
		// the caller ignores the result.
		config.setMyTournamentId(item.getGuid());
		config.setMyTournamentName(item.getName());
		Intent data = new Intent();
		data.putExtra(TOURNAMENT_EXTRA, item);
		setResult(RESULT_OK, data);
		finish();
	}
}
