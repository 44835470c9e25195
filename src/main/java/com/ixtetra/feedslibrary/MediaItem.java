package com.ixtetra.feedslibrary;

/**
 * An image of a news item: its remote URL and, when the feed gives it, its MIME type.
 */
public class MediaItem {

	private String url;
	private String mimeType;

	public MediaItem(String url, String mimeType) {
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
