/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss): a parsed feed, its title and items.
 */
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private String title;
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public List<RSSItem> getItems() {
		return items;
	}
}
