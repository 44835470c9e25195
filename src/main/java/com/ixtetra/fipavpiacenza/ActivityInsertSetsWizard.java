package com.ixtetra.fipavpiacenza;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts FragmentInsertSetsWizard for the match in the "Match" extra. Once the result is submitted
 * the wizard closes, and the match list, which reads that as RESULT_CANCELED, reloads.
 */
public class ActivityInsertSetsWizard extends SherlockFragmentActivity implements FragmentInsertSetsWizard.Callbacks {

	private boolean firstCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		firstCreate = savedInstanceState == null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_sets_wizard);
	}

	/**
	 * The wizard shows its first set when its view is made, so it gets the match before that; a
	 * wizard kept across a rotation keeps the scores entered so far.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof FragmentInsertSetsWizard) {
			if (firstCreate) {
				((FragmentInsertSetsWizard) fragment).setMatch((Match) getIntent().getParcelableExtra("Match"));
			}
			((FragmentInsertSetsWizard) fragment).setCallbacks(this);
		}
	}

	@Override
	public void onSubmitCompleted(Match match, boolean successfull) {
		if (successfull) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
