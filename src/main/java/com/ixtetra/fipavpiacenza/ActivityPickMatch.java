/*
 * Shows the match list full screen and adds its fragment only once.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentAvailableMatches, the matches the logged-in referee may report.
 */
public class ActivityPickMatch extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the restored fragment is reused, because adding it again would stack a
		// second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentAvailableMatches()).commit();
		}
	}
}
