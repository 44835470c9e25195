package com.ixtetra.feedslibrary;

/**
 * Interface to be implemented by the container activity
 * @see PurchaseFragment
 *
 */
public interface PurchaseFragmentContainer {

	/**
	 * Lets the activity keep the fragment so it can forward billing results to it.
	 */
	public void onAttachPurchaseFragment(PurchaseFragment pf);
}
