package com.ixtetra.fipavpiacenza;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentAuthentication, which asks for the referee code.
 */
public class ActivityAuthentication extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
	}

	/**
	 * Called by the fragment once the code is accepted and the match list is started: the login
	 * screen is not kept behind it.
	 */
	public void authSuccess() {
		finish();
	}
}
