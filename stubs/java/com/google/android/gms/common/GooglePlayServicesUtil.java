/*
 * Stand-in for Google Play Services (com.google.android.gms.common): the services are never
 * installed here, so callers fall back to Android's own APIs.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
