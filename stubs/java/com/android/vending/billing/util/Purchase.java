/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util): an owned purchase.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final long purchaseTime;

	public Purchase(long purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
