/*
 * Runs the news list screen, choosing one-pane or two-pane mode by whether the inflated layout
 * contains a detail container. In two-pane mode a selected feed is shown in a detail fragment
 * beside the list; otherwise a detail activity is started, and when subscriptions are enabled
 * without a purchase the purchase screen opens instead. Optional action bar tabs filter the list
 * fragment by category. Subclasses customise tabs, the new-version dialog, the ads banner and the
 * detail intent through protected hooks. The static auto-refresh flag is shared by every instance
 * in the process and answered through NewsListFragment.Callbacks.
 */
package com.ixtetra.feedslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.ui.FragmentActivityWithBackground;
import com.ixtetra.utils.ui.LeftDrawerAdapter;

import java.util.List;

public class NewsListActivity extends FragmentActivityWithBackground implements NewsListFragment.Callbacks, ActionBar.TabListener {

    private static final String TAG = "NewsListActivity";
    /**
     * Static, so it outlives any one activity instance; starting true means the first query after
     * process start asks for a refresh.
     */
    private static boolean autoRefreshRequired = true;

    /**
     * Every use is null-guarded, so while it is null the drawer hooks below do nothing.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Whether or not the activity is in two-pane mode.
     */
    protected boolean mTwoPane;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //making sure AppInitializer class has been initialized
        AppInitializer init = AppInitializer.getInstance(getApplicationContext());
        // Runs before the layout is inflated and before Configuration is read further down.
        init.init();

        setContentView(R.layout.activity_news_list);

        TextView statusLine = null;
        // Which layout variant was inflated decides the mode; only the two-pane variant holds the
        // detail container.
        if (findViewById(R.id.news_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.news_list)).setActivateOnItemClick(true);

            // Each layout has its own status line id; if neither view exists the status bar view
            // is left unset.
            statusLine = (TextView) findViewById(R.id.two_panes_info_bar);
        } else {
            statusLine = (TextView) findViewById(R.id.feeds_list_info_bar);
        }

        if (statusLine != null) {
            super.setStatusBarView(statusLine);
        }

        // The default hook returns null; both null and an empty list keep standard navigation.
        final List<ActionBar.Tab> tabs = setupActionBarTags();
        if (tabs != null && tabs.size() > 0) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each tab gets this activity as listener before it is added, so tab selection reaches
        // onTabSelected.
        if (tabs != null) {
            for (ActionBar.Tab tab : tabs) {
                tab.setTabListener(this);
                getSupportActionBar().addTab(tab);
            }
        }

        if (mTwoPane) {
            // Show an empty detail fragment while no item is selected
            if (((NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.news_list)).getSelectedItem() == -1) {
                Bundle arguments = new Bundle();
                Fragment f = new NewsDetailFragment();
                f.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.news_detail_container, f).commit();
            }
        }

        View adView = findViewById(R.id.adView);
        // hide ads banner if it shall not be shown
        if (!getShowAdsBanner()) {
            adView.setVisibility(View.GONE);
        }

        try {
            // The stored version code is compared with the installed one: stored 5 and installed 6
            // shows the dialog once, then stores 6 so later launches skip it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = pInfo.versionCode;
            Configuration config = Configuration.getInstance(this);
            if (config.getNewsShownForVersion() != currentVersionCode) {
                String newVersionMsg = getNewVersionMessage();
                // The default message is empty, so no dialog appears, yet the version is still
                // recorded below.
                if (newVersionMsg != null && newVersionMsg.length() > 0) {
                    VersionNewsDialogFragment newsDialog = VersionNewsDialogFragment.newInstance(this.getNewVersionTitle(), newVersionMsg);
                    newsDialog.show(getSupportFragmentManager(), "version_news_dialog");
                }
                config.setNewsShownForVersion(currentVersionCode);
            }
        } catch (Exception e) {
            // Any failure, such as a missing package entry, is only logged and the screen
            // continues.
            Log.error(TAG, "Cannot check if upgrade message is necessary", e);
        }
    }

    @Override
    public void onStart() {
        // Pending notifications are cleared each time the screen starts and again when it stops.
        NotificationsHandler nh = NotificationsHandler.getInstance(getApplicationContext());
        nh.removeAll();
        super.onStart();
    }

    @Override
    public void onStop() {
        NotificationsHandler nh = NotificationsHandler.getInstance(getApplicationContext());
        nh.removeAll();
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle's indicator after the activity's state has been restored.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Re-arms the one-shot refresh flag so the list refreshes when it is next queried.
        autoRefreshRequired = true;
    }

    @Override
    public boolean shallPerformAutoRefresh() {
        // One-shot: the first call after the flag is armed returns true and clears it, so a second
        // call returns false until a back press arms it again.
        boolean shall = false;
        if (autoRefreshRequired) {
            autoRefreshRequired = false;
            shall = true;
        }
        return shall;
    }

    @Override
    public boolean shallHighlightSelectedItem() {
        // Selected rows are highlighted only when the detail pane is beside the list.
        return mTwoPane;
    }

    @Override
    public void onRefreshStarted() {
    }

    @Override
    public void onRefreshCompleted() {
    }

    @Override
    public void onLoadingCompleted() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item goes through getMenuItem before the drawer toggle sees it; if the toggle does
        // not consume it, normal handling follows.
        if ((mDrawerToggle != null) && (mDrawerToggle.onOptionsItemSelected(getMenuItem(item))))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from {@link NewsListFragment.Callbacks} indicating that
     * the given feed item was selected.
     */
    @Override
    public void onItemSelected(final FeedDescriptor feed) {
        // see if I can show the news
        Configuration config = Configuration.getInstance(getApplicationContext());
        // With subscriptions disabled news is always shown; with them enabled a purchase time of
        // zero or more is needed, and a negative value such as -1 opens PurchaseActivity.
        boolean canShowNews = true;
        if (config.getSubscriptionsEnabled()) {
            if (config.getSubscriptionPurchaseTime() >= 0) {
                canShowNews = true;
            } else {
                canShowNews = false;
            }
        }

        if (!canShowNews) {
            Intent purchase = new Intent(this, PurchaseActivity.class);
            startActivity(purchase);
        } else {
            // By default the intent is null exactly in two-pane mode; an override that returns an
            // intent in two-pane mode forces the separate activity.
            Intent i = shallShowNewsInActivity(feed);

            if (mTwoPane && i == null) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                // The local content path is optional; URL, id and title are always passed.
                if (feed.getContentLocalPath() != null)
                    arguments.putString(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, feed.getContentLocalPath());
                arguments.putString(NewsDetailFragment.ARG_ITEM_URL, feed.getContentUrl());
                arguments.putLong(NewsDetailFragment.ARG_ITEM_ID, feed.getId());
                arguments.putString(NewsDetailFragment.ARG_ITEM_TITLE, feed.getTitle());

                // A configured detail class is built through its no-arg constructor; a null class,
                // a failed instantiation or a class that is not a Fragment all fall back to
                // NewsDetailFragment.
                Class detailClass = config.getNewsDetailFragmentClass();
                Fragment f = null;
                if (detailClass != null) {
                    try {
                        f = (Fragment) detailClass.newInstance();
                    }
                    catch (Exception e) {
                        Log.error(TAG, "Cannot instantiate news detail fragment");
                    }
                }
                if (f == null) {
                    f = new NewsDetailFragment();
                }

                f.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.news_detail_container, f).commit();
            } else {
                openNewsInActivity(feed, i);
            }
        }
    }

    /**
     * Default behaviour ignores the feed and starts the given intent; subclasses may override how
     * the news is opened.
     */
    protected void openNewsInActivity(FeedDescriptor feed, final Intent i) {
        // In single-pane mode, simply start the detail activity
        // for the selected item.
        startActivity(i);
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.debug(TAG, "Tab reselected");
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.debug(TAG, "Tab selected");
        NewsListFragment f = ((NewsListFragment) getSupportFragmentManager().findFragmentById(R.id.news_list));
        // A tab's tag carries its category string; a null tag selects all categories.
        String category = (String) tab.getTag();
        if (category == null) {
            f.setCategoryAll();
        } else {
            f.setCategory(category);
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Log.debug(TAG, "Tab unselected");
    }

    protected Intent shallShowNewsInActivity(final FeedDescriptor feed) {
        // In single-pane mode, build the intent for the detail activity
        // of the selected item.
        Intent detailIntent;
        // Returning null here is what makes onItemSelected use the in-place fragment.
        if (mTwoPane) {
            detailIntent = null;
        } else {
            detailIntent = new Intent(this, NewsDetailActivity.class);
            if (feed.getContentLocalPath() != null)
                detailIntent.putExtra(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, feed.getContentLocalPath());
            detailIntent.putExtra(NewsDetailFragment.ARG_ITEM_URL, feed.getContentUrl());
            detailIntent.putExtra(NewsDetailFragment.ARG_ITEM_TITLE, feed.getTitle());
            // The id is added as a boxed Long under the same key the fragment arguments use.
            detailIntent.putExtra(NewsDetailFragment.ARG_ITEM_ID, Long.valueOf(feed.getId()));
        }

        return detailIntent;
    }

    protected LeftDrawerAdapter setupLeftDrawerMenuAdapter() {
        // Default supplies no drawer menu.
        return null;
    }

    protected List<ActionBar.Tab> setupActionBarTags() {
        // Default gives no tabs, so the action bar keeps standard navigation.
        return null;
    }

    protected String getNewVersionTitle() {
        // Title for the new-version dialog; shown only when the message hook returns non-empty
        // text.
        return "";
    }

    protected String getNewVersionMessage() {
        // An empty message suppresses the new-version dialog.
        return "";
    }

    protected boolean getShowAdsBanner() {
        return true;
    }

    /**
     * Shows a one-button dialog whose title and message come from fragment arguments, so they are
     * available again when the fragment is recreated.
     */
    public static class VersionNewsDialogFragment extends DialogFragment {

        /**
         * Stores both strings in the argument bundle under the keys onCreateDialog reads back.
         */
        public static VersionNewsDialogFragment newInstance(String title, String message) {
            VersionNewsDialogFragment frag = new VersionNewsDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            // The OK button only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
