package com.ixtetra.fipavpiacenza;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentInsertSetsWizard for the match in the "Match" extra. Once the result is submitted
 * the wizard closes, and the match list, which reads that as RESULT_CANCELED, reloads.
 */
public class ActivityInsertSetsWizard extends SherlockFragmentActivity implements FragmentInsertSetsWizard.Callbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_sets_wizard);
		FragmentInsertSetsWizard wizard = (FragmentInsertSetsWizard) getSupportFragmentManager()
				.findFragmentById(R.id.insert_sets_wizard_fragment);
		wizard.setMatch((Match) getIntent().getParcelableExtra("Match"));
		wizard.setCallbacks(this);
	}

	@Override
	public void onSubmitCompleted(Match match, boolean successfull) {
		if (successfull) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
