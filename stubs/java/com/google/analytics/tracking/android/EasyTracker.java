/*
 * Stand-in for Google Analytics v3 (EasyTracker), which no registry serves: it takes the events
 * and records nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void send(Map<String, String> params) {
	}
}
