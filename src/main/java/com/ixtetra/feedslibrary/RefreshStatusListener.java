package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.Intent;

/**
 * Classes implementing this interface are interested in listening to refresh related events.
 *
 */
public interface RefreshStatusListener {
	/**
	 * Receives every updater broadcast forwarded by RefreshStatus, of any event type.
	 */
	void onReceive(Context context, Intent intent);
}
