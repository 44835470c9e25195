package com.ixtetra.fipavpiacenza;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentSingleMatch for the match in the "MATCH" extra.
 */
public class ActivitySingleMatch extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_match);
		// The fragment tag creates the fragment's views during setContentView, as setMatch needs.
		FragmentSingleMatch fragment = (FragmentSingleMatch) getSupportFragmentManager()
				.findFragmentById(R.id.single_match_fragment);
		fragment.setMatch((Match) getIntent().getParcelableExtra("MATCH"));
	}
}
