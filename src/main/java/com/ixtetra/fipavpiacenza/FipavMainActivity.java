/*
 * Runs the app's main screen: four tabs (news, calendar and results, ranking, video) sharing one
 * fragment container, plus a left drawer with reserved-area, settings and about entries. The
 * overridden hooks supply the tab list, drawer adapter, drawer layout and drawer list for the
 * tabbed base class. On creation the activity also compares the stored version code with the
 * installed one to decide whether to show an upgrade note, and the reserved-area entry reads the
 * stored username to pick its screen.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.feedslibrary.NewsListActivity;
import com.ixtetra.feedslibrary.NewsMainFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.ui.DrawerMenuItem;
import com.ixtetra.utils.ui.LeftDrawerAdapter;
import com.ixtetra.utils.ui.TabbedActivity;
import com.ixtetra.youtubelibrary.YouTubeFragment;

import java.util.ArrayList;
import java.util.List;

public class FipavMainActivity extends TabbedActivity {

	private static final String TAG = "FipavMainActivity";

	/**
	 * Fragment tags, one per tab, passed to each TabDescriptor.
	 */
	private static final String CAL_FRAG_TAG = "CalendarTab";
	private static final String RANKING_FRAG_TAG = "RankingTab";
	private static final String TV_FRAG_TAG = "TvTab";
	private static final String NEWS_FRAG_TAG = "NewsTab";

	private Fragment newsFrag;
	private Fragment calFrag;
	private Fragment rankingFrag;
	private Fragment tvFrag;

	private class DrawerSettingsAction implements Runnable {

		public DrawerSettingsAction() {

		}

		@Override
		public void run() {
			Intent settingsIntent = new Intent(FipavMainActivity.this,
					SettingsActivity.class);
			FipavMainActivity.this.startActivity(settingsIntent);
		}
	}

	private class DrawerAboutAction implements Runnable {

		public DrawerAboutAction() {

		}

		@Override
		public void run() {
			Intent aboutIntent = new Intent(FipavMainActivity.this,
					AboutActivity.class);
			FipavMainActivity.this.startActivity(aboutIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The info bar is optional in the layout; when it is absent the base class is not given a
		// status view.
		TextView statusView = (TextView) findViewById(R.id.main_activity_info_bar);
		if (statusView != null) {
			super.setStatusBarView(statusView);
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int currentVersionCode = pInfo.versionCode;
			Configuration configuration = Configuration.getInstance(this);

			// Zero means nothing recorded, as on a first install, so no dialog shows. If 12 is
			// stored and 13 is installed, the dialog shows and 13 is stored; the next launch finds
			// 13 and stays quiet.
			if ((configuration.getNewsShownForVersion() > 0) && (configuration.getNewsShownForVersion() != currentVersionCode)) {
				// We have just been updated, show a dialog with upgrade messages
				String newVersionMsg = getString(R.string.new_version_description);
				// An empty description string turns the dialog off for a release while the version
				// is still recorded.
				if (newVersionMsg != null && newVersionMsg.length() > 0) {
					String title = getString(R.string.new_version_title);
					NewsListActivity.VersionNewsDialogFragment newsDialog = NewsListActivity.VersionNewsDialogFragment
							.newInstance(title, newVersionMsg);
					newsDialog.show(getSupportFragmentManager(), "version_news_dialog");
				}
			}
			
			configuration.setNewsShownForVersion(currentVersionCode);
		} catch (Exception e) {
			// Failures are only logged; if one happens before the version is stored, the check
			// runs again on the next launch.
			Log.error(TAG, "Cannot check if upgrade message is necessary", e);
		}
	}

	private List<TabDescriptor> tabs;

	@Override
	protected List<TabDescriptor> getTabs() {
		// Tabs and their fragments are built once and cached, so repeated calls return the same
		// list and fragment instances.
		if (tabs == null) {
			TabDescriptor newsTab = new TabDescriptor(getString(R.string.news_tab_title), NEWS_FRAG_TAG, R.id.main_activity_fragment_container);
			newsFrag = new NewsMainFragment();
			newsTab.setFragment(newsFrag);
			TabDescriptor calTab = new TabDescriptor(getString(R.string.calendar_tab_title), CAL_FRAG_TAG, R.id.main_activity_fragment_container);
			calFrag = new FragmentCalendarAndResults();
			calTab.setFragment(calFrag);
			TabDescriptor rankingTab = new TabDescriptor(getString(R.string.ranking_tab_title), RANKING_FRAG_TAG, R.id.main_activity_fragment_container);
			rankingFrag = new FragmentRanking();
			rankingTab.setFragment(rankingFrag);
			TabDescriptor tvTab = new TabDescriptor(getString(R.string.tv_tab_title), TV_FRAG_TAG, R.id.main_activity_fragment_container);
			tvFrag = new YouTubeFragment();
			tvTab.setFragment(tvFrag);
			tabs = new ArrayList<TabDescriptor>();
			tabs.add(newsTab);
			tabs.add(calTab);
			tabs.add(rankingTab);
			tabs.add(tvTab);

		}

		return this.tabs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected LeftDrawerAdapter setupLeftDrawerMenuAdapter() {
		ArrayList<DrawerMenuItem> leftDrawerTitles = new ArrayList<DrawerMenuItem>();
		// Reads the drawer from the inflated layout, so this needs setContentView to have run
		// first; otherwise the lookup gives null.
		DrawerLayout drawerLayout = getDrawerLayout();
		leftDrawerTitles.add(new DrawerMenuItem(drawerLayout, getString(R.string.menu_reserved_area), R.drawable.ic_reserved_area, new DrawerReservedAreaAction()));
		leftDrawerTitles.add(new DrawerMenuItem(drawerLayout, getString(R.string.drawer_menu_settings), R.drawable.ic_settings, new DrawerSettingsAction()));
		leftDrawerTitles.add(new DrawerMenuItem(drawerLayout, getString(R.string.drawer_menu_about), R.drawable.ic_menu_info_details, new DrawerAboutAction()));
		LeftDrawerAdapter adapter = new LeftDrawerAdapter(
				getApplicationContext());
		for (DrawerMenuItem menuTitle : leftDrawerTitles) {
			adapter.add(menuTitle);
		}
		return adapter;
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		// Returns null until the content view containing this id is set.
		return (DrawerLayout) findViewById(R.id.news_list_drawer_layout);
	}

	@Override
	protected ListView getDrawerListView() {
		return (ListView) findViewById(R.id.left_drawer);
	}

	private class DrawerReservedAreaAction implements Runnable {

		public DrawerReservedAreaAction() {

		}

		@Override
		public void run() {
			Configuration config = Configuration
					.getInstance(getApplicationContext());
			String username = config.getUsername();
			// Configuration's default username is empty, so a user who never signed in is sent to
			// authentication; any stored name goes straight to match selection.
			if ((username == null) || (username.length() == 0)) {
				Intent authenticationIntent = new Intent(FipavMainActivity.this,
						ActivityAuthentication.class);
				startActivity(authenticationIntent);
			} else {
				Intent matchesIntent = new Intent(FipavMainActivity.this,
						ActivityPickMatch.class);
				startActivity(matchesIntent);
			}
		}
	}

	private class DrawerInsertResultAction implements Runnable {

		public DrawerInsertResultAction() {

		}

		@Override
		public void run() {
			Match match = new Match();
			match.setHomeTeamName("Squadra 1");
			match.setGuestTeamName("Squadra 2");
			Intent insertIntent = new Intent(FipavMainActivity.this,
					ActivityInsertSetsWizard.class);
			insertIntent.putExtra("Match", match);
			startActivity(insertIntent);
		}
	}
}
