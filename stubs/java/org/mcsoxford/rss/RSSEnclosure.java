/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss): an item's enclosure.
 */
package org.mcsoxford.rss;

public class RSSEnclosure {

	private final String url;
	private final String mimeType;

	RSSEnclosure(String url, String mimeType) {
		this.url = url;
		this.mimeType = mimeType;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}
}
