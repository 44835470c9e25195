/*
 * Hosts the purchase screen, lets the action bar's up button close it, and routes billing results
 * to the purchase fragment. The fragment registers itself through onAttachPurchaseFragment when
 * attached. Results whose request code it claims go to it, and any others get the default
 * handling.
 */
package com.ixtetra.feedslibrary;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Template for an activity containing a purchasable subscription
 * 
 * 
 */
public class PurchaseActivity extends SherlockFragmentActivity implements PurchaseFragmentContainer {

	private static final String TAG = "PurchaseActivity";
	private PurchaseFragment purchaseFragment;

	/**
	 * Creates the purchase activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment is null until it attaches, and in that case results take the default path.
		if ((purchaseFragment!=null) && purchaseFragment.handleActivityResult(requestCode)) {
			purchaseFragment.onActivityResult(requestCode, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onAttachPurchaseFragment(PurchaseFragment pf) {
		this.purchaseFragment = pf;
	}
}
