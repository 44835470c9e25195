/*
 * Shows the feeds library's news detail screen with its ad turned off.
 */
package com.ixtetra.fipavpiacenza;

import com.ixtetra.feedslibrary.NewsDetailActivity;

public class FipavNewsDetailActivity extends NewsDetailActivity {

	@Override
	protected boolean isAdVisible() {
		return false;
	}
}
