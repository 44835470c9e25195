/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss): one item of a feed.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RSSItem {

	private String title;
	private Uri link;
	private Date pubDate;
	private String description;
	private String content;
	private final List<String> categories = new ArrayList<String>();
	private final List<RSSEnclosure> enclosures = new ArrayList<RSSEnclosure>();
	private final List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();
	private final List<MediaContent> mediaContents = new ArrayList<MediaContent>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public Uri getLink() {
		return link;
	}

	void setLink(Uri link) {
		this.link = link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The content:encoded text, null when the item has none.
	 */
	public String getContent() {
		return content;
	}

	void setContent(String content) {
		this.content = content;
	}

	public List<String> getCategories() {
		return categories;
	}

	public List<RSSEnclosure> getEnclosures() {
		return enclosures;
	}

	public List<MediaThumbnail> getThumbnails() {
		return thumbnails;
	}

	public List<MediaContent> getMediaContents() {
		return mediaContents;
	}
}
