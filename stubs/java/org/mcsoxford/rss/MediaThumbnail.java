/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss): a Media RSS thumbnail.
 */
package org.mcsoxford.rss;

import android.net.Uri;

public class MediaThumbnail {

	private final Uri url;

	MediaThumbnail(Uri url) {
		this.url = url;
	}

	public Uri getUrl() {
		return url;
	}
}
