package com.ixtetra.feedslibrary;

/**
 * A source of news registered with Configuration. RSSFeedsPullService refreshes every registered
 * source through a new updater, and the news list can be filtered by source id.
 */
public interface NewsSourcePlugin {

	/**
	 * The id stored with each news item of this source.
	 */
	String getId();

	NewsUpdater newNewsUpdater();
}
