/*
 * Receives the outcome of one location lookup: an accepted fix, or the UNKNOWN_ERROR or
 * TIMEOUT_ERROR code.
 */
package com.ixtetra.utils.location;

import android.location.Location;

public interface CurrentLocationServiceManagerListener {
	final int UNKNOWN_ERROR = 0;
	final int TIMEOUT_ERROR = 1;
	void onLocationReceived(Location location);
	void onError(int errorCode);
	
}
