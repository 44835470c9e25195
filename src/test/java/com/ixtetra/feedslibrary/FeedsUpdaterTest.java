/*
 * Checks RSSFeedsUpdater and FeedsDB together. A refresh against a served feed stores its items,
 * and a second refresh of the same feed counts nothing new or updated. An edited title counts as
 * one update. A failed fetch sets a non-zero exit status and leaves the stored rows in place.
 * FeedsDB.getFeeds filters by category, with null meaning every category.
 */
package com.ixtetra.feedslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import com.ixtetra.fipavpiacenza.AppTestCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import standin.StandInServer;

/**
 * The rules the news refresh rests on: updates of stored items, failures, category filtering.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsUpdaterTest extends AppTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a new updater for each call, so the new, updated and exit-status values read from the
	 * returned object belong to this one refresh only.
	 */
	private static RSSFeedsUpdater refresh(String url) {
		RSSFeedsUpdater updater = new RSSFeedsUpdater();
		updater.setArguments(context(), url, 0, FeedsDB.getInstance(context()));
		updater.refresh(0);
		return updater;
	}

	/**
	 * Closes the cursor even when getCount throws, so a failing assertion leaves no open cursor
	 * behind.
	 */
	private static int count(Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void changedTitleUpdatesTheItemAndSameTitleDoesNot() throws Exception {
		// The feed file is rewritten below, so the test serves its own copy from a temporary
		// folder, and the shared stub files stay unchanged for other tests.
		File data = folder.newFolder("data");
		for (String name : new String[] { "federation.json", "youtube.json", "feed.xml" }) {
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
		}
		StandInServer feedServer = new StandInServer(data).start();
		try {
			assertEquals(3, refresh(feedServer.getFeedUrl()).getNumNewNews());
			RSSFeedsUpdater same = refresh(feedServer.getFeedUrl());
			assertEquals(0, same.getNumNewNews());
			assertEquals(0, same.getNumUpdNews());

			File feed = new File(data, "feed.xml");
			String text = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
			// The same three items come back with one title changed. The updater reports this as
			// one updated item and no new ones, and the stored row, looked up by its link, holds
			// the new title.
			Files.write(feed.toPath(), text.replace("Youth tournament results", "Youth tournament: final results").getBytes("UTF-8"));
			RSSFeedsUpdater changed = refresh(feedServer.getFeedUrl());
			assertEquals(0, changed.getNumNewNews());
			assertEquals(1, changed.getNumUpdNews());
			assertEquals("Youth tournament: final results",
					FeedsDB.getInstance(context()).getFeedByUrl(feedServer.getBaseUrl() + "/news/youth.html").getTitle());
		} finally {
			feedServer.stop();
		}
	}

	@Test
	public void failedFetchReportsAnErrorAndKeepsTheStoredNews() throws Exception {
		// This first refresh stores the three items that the failing refresh must leave untouched.
		refresh(server.getFeedUrl());
		RSSFeedsUpdater failed = refresh(server.getBaseUrl() + "/missing.xml");
		assertNotEquals(0, failed.getExitStatus());
		assertEquals(3, count(FeedsDB.getInstance(context()).getAllFeeds()));
	}

	@Test
	public void feedsAreFilteredByCategory() {
		FeedsDB db = FeedsDB.getInstance(context());
		db.addFeed(new FeedDescriptor("Derby", null, "SERIE_D", "http://example/1", new Date()));
		db.addFeed(new FeedDescriptor("Course", null, "REFEREES", "http://example/2", new Date()));
		db.addFeed(new FeedDescriptor("Final", null, "SERIE_D", "http://example/3", new Date()));
		assertEquals(2, count(db.getFeeds("SERIE_D")));
		assertEquals(1, count(db.getFeeds("REFEREES")));
		assertEquals(3, count(db.getFeeds(null)));
	}
}
