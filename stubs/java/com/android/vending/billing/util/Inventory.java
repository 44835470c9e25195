/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util): the purchases owned,
 * keyed by SKU.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
