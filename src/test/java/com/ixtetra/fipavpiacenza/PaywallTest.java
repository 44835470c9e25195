/*
 * Checks the subscription gate in front of news items. With subscriptions on, tapping a stored
 * item opens the purchase screen unless a purchase time is recorded. tapFirstNews starts the main
 * screen, waits for the three items PullUpdatesTask stored, and returns the intent the first tap
 * produces without starting it.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.feedslibrary.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J16: with subscriptions enabled, only a recorded purchase opens the news.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest extends AppTestCase {

	private static Intent tapFirstNews() throws Exception {
		FipavMainActivity main = start(FipavMainActivity.class, null);
		final ListView list = (ListView) main.findViewById(R.id.news_list);
		waitUntil(() -> list.getChildCount() == 3);
		shadowOf(list).performItemClick(0);
		// Only the intent is returned, so each caller decides whether to start the screen it
		// names.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void unpaidUserLandsOnPurchaseAndStaysLockedAfterAFailedPurchase() throws Exception {
		com.ixtetra.feedslibrary.Configuration config = com.ixtetra.feedslibrary.Configuration.getInstance(context());
		config.setSubscriptionsEnabled(true);
		new PullUpdatesTask(context()).execute(0);

		Intent purchaseIntent = tapFirstNews();
		assertEquals(PurchaseActivity.class.getName(), purchaseIntent.getComponent().getClassName());
		Activity purchase = start(PurchaseActivity.class, purchaseIntent);
		waitUntil(() -> true);
		assertEquals("No active subscription", ((TextView) purchase.findViewById(R.id.purchase_status_text)).getText().toString());
		Button buy = (Button) purchase.findViewById(R.id.purchase_buy_button);
		assertTrue(buy.isEnabled());
		// The purchase attempt does not succeed in this setup, so the status text stays the same.
		buy.performClick();
		waitUntil(() -> true);
		assertEquals("No active subscription", ((TextView) purchase.findViewById(R.id.purchase_status_text)).getText().toString());

		// A failed purchase records nothing, so the next tap lands on the purchase screen again.
		assertEquals(PurchaseActivity.class.getName(), tapFirstNews().getComponent().getClassName());
	}

	@Test
	public void paidUserOpensTheNews() throws Exception {
		com.ixtetra.feedslibrary.Configuration config = com.ixtetra.feedslibrary.Configuration.getInstance(context());
		config.setSubscriptionsEnabled(true);
		// a purchase recorded by the store, set here by the test
		config.setSubscriptionPurchaseTime(System.currentTimeMillis());
		new PullUpdatesTask(context()).execute(0);
		// With a purchase time of now recorded, the tap opens the detail screen directly.
		assertEquals(FipavNewsDetailActivity.class.getName(), tapFirstNews().getComponent().getClassName());
	}
}
