/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss): a Media RSS content with its medium and
 * its media:title.
 */
package org.mcsoxford.rss;

import android.net.Uri;

public class MediaContent {

	private final Uri url;
	private final String medium;
	private String title;

	MediaContent(Uri url, String medium) {
		this.url = url;
		this.medium = medium;
	}

	public Uri getUrl() {
		return url;
	}

	public String getMedium() {
		return medium;
	}

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}
}
