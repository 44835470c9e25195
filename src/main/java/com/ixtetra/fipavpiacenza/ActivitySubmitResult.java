/*
 * Opens the submission screen for one match and turns the fragment's outcome into this activity's
 * result or a message.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentSubmitResult for the match in the "Match" extra. It returns RESULT_OK only after a
 * successful submission; leaving without one returns RESULT_CANCELED.
 */
public class ActivitySubmitResult extends SherlockFragmentActivity implements
		FragmentSubmitResult.FragmentSubmitResultCallbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_result);
		// The fragment comes from the layout, so it exists once setContentView returns and can be
		// given the match and the callbacks.
		FragmentSubmitResult fragment = (FragmentSubmitResult) getSupportFragmentManager()
				.findFragmentById(R.id.submit_result_fragment);
		fragment.setMatch((Match) getIntent().getParcelableExtra("Match"));
		fragment.setCallbacks(this);
	}

	@Override
	public void onSubmitCompleted(Match match, boolean success, String reason) {
		if (success) {
			Toast.makeText(this, R.string.submit_result_success, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		} else {
			// On failure the screen stays open for another try and shows the given reason, or the
			// generic failure text when the reason is null.
			Toast.makeText(this, reason != null ? reason : getString(R.string.submit_result_failure), Toast.LENGTH_LONG).show();
		}
	}
}
