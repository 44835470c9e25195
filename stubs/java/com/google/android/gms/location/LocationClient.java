/*
 * Stand-in for Google Play Services location (com.google.android.gms.location): the services are
 * missing here, so a connection always fails with SERVICE_MISSING.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.failedListener = failedListener;
	}

	public void connect() {
		failedListener.onConnectionFailed(new ConnectionResult());
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
	}

	public void removeLocationUpdates(LocationListener listener) {
	}

	public void disconnect() {
	}
}
