/*
 * Drives the main activity under Robolectric and checks what a user sees at launch: the action bar
 * tabs in order, the drawer entries, and where the drawer's third entry leads. A second test
 * changes the stored "news shown" version between starts and checks that the new-version dialog
 * appears on the next start only, and not on the start after that. Each check reads the views or
 * the fragment manager of a freshly started activity.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.ixtetra.utils.ui.DrawerMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J1: the main screen's tabs, drawer and new-version dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

	@Test
	public void startsWithTabsAndDrawer() {
		FipavMainActivity activity = start(FipavMainActivity.class, null);
		ActionBar actionBar = activity.getSupportActionBar();
		List<String> tabs = new ArrayList<String>();
		// Tabs are read by index, so the list comparison below also checks their order.
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			tabs.add(actionBar.getTabAt(i).getText().toString());
		}
		assertEquals(List.of("News", "Calendar", "Ranking", "TV"), tabs);

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			items.add(((DrawerMenuItem) drawer.getAdapter().getItem(i)).getTitle());
		}
		assertEquals(List.of("Reserved area", "Settings", "About"), items);

		// Position 2 is the third entry. Clicking it is expected to start the about screen rather
		// than change this one.
		shadowOf(drawer).performItemClick(2);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void newVersionDialogShowsOncePerVersion() {
		FipavMainActivity first = start(FipavMainActivity.class, null);
		assertNull(first.getSupportFragmentManager().findFragmentByTag("version_news_dialog"));

		// Recording version 1 as the last one shown is the change that makes the next start offer
		// the dialog, as the assertNotNull below requires.
		Configuration.getInstance(context()).setNewsShownForVersion(1);
		FipavMainActivity updated = start(FipavMainActivity.class, null);
		// A fragment shown through a transaction is only added once the main looper runs, so the
		// looper is drained before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) updated.getSupportFragmentManager().findFragmentByTag("version_news_dialog");
		assertNotNull(dialog);
		assertEquals(context().getString(R.string.new_version_title), shadowOf(dialog.getDialog()).getTitle());

		// The start that showed the dialog has recorded the current version, so a third start
		// finds nothing to show.
		FipavMainActivity again = start(FipavMainActivity.class, null);
		assertNull(again.getSupportFragmentManager().findFragmentByTag("version_news_dialog"));
	}
}
