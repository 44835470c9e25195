/*
 * Shows the stored feeds in a list inside a swipe-to-refresh layout and keeps that list in step
 * with both the local database and remote pulls. Rows come from queryFeeds, which filters by
 * news-source ids when a source filter is set and otherwise by category or not at all. The query
 * runs either in the FeedsAdapterSetUp background task or on the thread that delivers a database
 * notification, and refreshAdapter(Cursor) then installs the cursor on the UI thread. Remote pulls
 * start by sending an intent to PullService. RefreshStatus broadcasts arrive in onReceive, which
 * keeps refreshInProgress and the spinner in step and shows a status message. Row clicks and
 * refresh events go to the Callbacks object, which is a do-nothing dummy whenever no host is
 * attached.
 */
package com.ixtetra.feedslibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.pullservice.PullService;
import com.ixtetra.utils.ui.FragmentActivityWithStatusBar;
import com.ixtetra.utils.ui.ListViewSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment representing a list of news. This fragment also supports tablet
 * devices by allowing list items to be given an 'activated' state upon selection.
 * This helps indicate which item is currently being viewed in a
 * {@link NewsDetailFragment}.
 */
public class NewsListFragment extends SherlockFragment implements FeedsDBListener, RefreshStatusListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Bundle key for lastSelectedPosition, which every row click records whatever the list's
	 * choice mode is.
	 */
	private static final String LAST_SELECTED_POSITION = "selected_position";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * refreshInProgress status
	 */
	private static final String STATE_REFRESH_IN_PROGRESS = "refresh_in_progress";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onRefreshStarted() {}
		@Override
		public void onRefreshCompleted() {}
		@Override
		public void onLoadingCompleted() {}
		@Override
		public void onItemSelected(FeedDescriptor feed) {}
		// Returning false means a load that starts while no real callbacks are set never follows
		// up with a remote pull.
		@Override
		public boolean shallPerformAutoRefresh() { return false; }
		@Override
		public boolean shallHighlightSelectedItem() { return false; }
	};

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Position of the last clicked row, or INVALID_POSITION until a click or a restore;
	 * getSelectedItem returns it.
	 */
	private int lastSelectedPosition = ListView.INVALID_POSITION;

	/**
	 * Used only while newsSourceFilter is null; null here means all feeds.
	 */
	private String category = null;

	/**
	 * When non-null it replaces category filtering entirely; each plugin contributes its id to the
	 * query.
	 */
	private List<NewsSourcePlugin> newsSourceFilter = null;
	
	/**
	 * Applied to the list background and cache colour hint only in onCreateView, so it must be set
	 * before the view is created.
	 */
	private int backgroundColor = 0;

	/**
	 * True from a refresh-started notification until the matching completion; it is only written
	 * inside runnables posted to the UI thread.
	 */
	private boolean refreshInProgress;

	private ListViewSwipeRefreshLayout swipeLayout;

	/**
	 * Set in onAttach, which runs before onCreate, where it is first needed.
	 */
	private Context appContext;

	private FeedsDB feedsDB;

	private FeedsAdapter adapter;

	private ListView newsList;

	private static final String TAG = "NewsListFragment";

	/**
	 * Captures the filter values at construction, so a filter change made while a load is running
	 * does not alter that load.
	 */
	private class FeedsAdapterSetUp extends AsyncTask<Void, Void, Void> {
		private FeedsDB feedsDB;
		/**
		 * When true, an automatic remote pull is started after the local rows are shown.
		 */
		private boolean refreshRemoteData;
		private String category;
		private List<NewsSourcePlugin> newsSourcePlugins;
		/**
		 * Written by doInBackground and read by onPostExecute, which AsyncTask always runs
		 * afterwards on the UI thread.
		 */
		private Cursor cursor;

		public FeedsAdapterSetUp(FeedsDB feedsDB, boolean refreshRemoteData, String category, List<NewsSourcePlugin> newsSourcePlugins) {
			this.feedsDB = feedsDB;
			this.refreshRemoteData = refreshRemoteData;
			this.category = category;
			this.newsSourcePlugins = newsSourcePlugins;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Updating UI on post execute " + this);
			// The order matters: the local rows appear first, then the pull starts, and only then
			// is the host told that loading has finished.
			refreshAdapter(cursor);
			if (refreshRemoteData) startRefresh(0, false);
			mCallbacks.onLoadingCompleted();			
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Updating cursor to refresh feeds list " + this);
			cursor = queryFeeds(feedsDB, category, newsSourcePlugins);
			return null;
		}
	}

	/**
	 * A non-null plugin list wins over the category. For example, plugins A and B with category
	 * "sport" query by the ids of A and B and ignore "sport". With no plugin list, a null category
	 * returns all feeds.
	 */
	private static Cursor queryFeeds(FeedsDB feedsDB, String category, List<NewsSourcePlugin> newsSourcePlugins) {
		if (newsSourcePlugins != null) {
			List<String> ids = new ArrayList<String>();
			for (NewsSourcePlugin newsSourcePlugin : newsSourcePlugins) {
				ids.add(newsSourcePlugin.getId());
			}
			return feedsDB.getFeedsFilteringBySourceIds(ids);
		} else {
			return category == null ? feedsDB.getAllFeeds() : feedsDB.getFeeds(category);
		}
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NewsListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedsDB = FeedsDB.getInstance(appContext);
		// From here on, every add, update, delete or closed transaction reported by the database
		// triggers a full re-query through refreshAdapter().
		feedsDB.setListener(this);

		RefreshStatus refreshStatus = RefreshStatus.getInstance(appContext);
		// Refresh broadcasts are handled in onReceive; onDestroy unregisters this listener again.
		refreshStatus.registerListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, null);
		newsList = (ListView) view.findViewById(R.id.news_list);
		newsList.setBackgroundColor(backgroundColor);
		newsList.setCacheColorHint(backgroundColor);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		    	// Stored before anything else, so getSelectedItem reflects the click even in
		    	// single-pane mode.
		    	lastSelectedPosition = position;
		    	FeedDescriptor feed = (FeedDescriptor)adapter.getItem(position);
		    	// The selected feed is marked only when the host asks for it, and
		    	// notifyDataSetChanged redraws the rows so the mark shows.
		    	if (mCallbacks != null && mCallbacks.shallHighlightSelectedItem()) {
		    		adapter.setSelectedFeed(feed);
		    		adapter.notifyDataSetChanged();
		    	}
		    	mCallbacks.onItemSelected(feed);
		    }
		});

		swipeLayout = (ListViewSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		// The layout may lack the swipe container; then pull-to-refresh and the colour scheme are
		// simply skipped.
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(this);
			Configuration config = Configuration.getInstance(this.getActivity().getApplicationContext());
			List<Integer> refreshColors = config.getRefreshColors();
			// Exactly four colours are needed; any other count keeps the layout's default scheme.
			if ((refreshColors != null) && (refreshColors.size() == 4)) {
				int color1 = refreshColors.get(0);
				int color2 = refreshColors.get(1);
				int color3 = refreshColors.get(2);
				int color4 = refreshColors.get(3);
				swipeLayout.setColorSchemeColors(color1, color2, color3, color4);
			}
			swipeLayout.setListView(newsList);
		}
		if(savedInstanceState != null) {
			boolean refresh = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
		}
		RefreshStatus refreshStatus = RefreshStatus.getInstance(appContext);
		// A pull that began before this view existed would otherwise leave the spinner off and
		// refreshInProgress false.
		boolean refreshAlreadyInProgress = refreshStatus.isRefreshInProgress();
		if (refreshAlreadyInProgress) {
			onRefreshStarted();
		}

		View emptyView = view.findViewById(R.id.news_empty_view);
		newsList.setEmptyView(emptyView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (feedsDB != null) {
			// Asked once per activity creation; NewsMainFragment answers true only on its first
			// call.
			boolean triggerAutoRefresh = mCallbacks.shallPerformAutoRefresh();
			// Null category and filter make this first load show all feeds, even if setCategory or
			// setFilterByNewsSource ran earlier.
			FeedsAdapterSetUp adapterSetUp = new FeedsAdapterSetUp(feedsDB, triggerAutoRefresh, null, null);
			adapterSetUp.execute(null, null, null);
		}
	}
	
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Restore the previously serialized activated item position.
		if(savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// Restored here rather than in onCreate because setActivatedPosition needs newsList to
			// exist.
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
		if(savedInstanceState != null && savedInstanceState.containsKey(LAST_SELECTED_POSITION)) {
			lastSelectedPosition = savedInstanceState.getInt(LAST_SELECTED_POSITION);
		}
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Callbacks set through setCallbacks before attaching are kept; the activity is used only
		// while the dummy is in place.
		if ((mCallbacks == null || mCallbacks == sDummyCallbacks) && activity instanceof Callbacks) {
			mCallbacks = (Callbacks) activity;
		}
		appContext = activity.getApplicationContext();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}
	
	/**
	 * onDetach resets this to the dummy, so a host must set it again after each reattachment.
	 */
	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public void  onRefresh() {
		// The swipe gesture counts as a manual pull.
		startRefresh(0, true);
	}

	/**
	 * Returns true only when an intent was actually sent. refreshInProgress is not set here but
	 * later by onRefreshStarted, so the guard only holds once the start notification has arrived.
	 */
	public boolean startRefresh(int delay, boolean manual) {
		boolean refreshStarted = false;
		if (refreshInProgress) {
			Log.debug(TAG, "A refresh is already in progress, ignore this request");
		} else {
			if (this.getActivity() != null) {
				Log.debug(TAG, "Starting refresh via service");
				Intent intent = new Intent(this.getActivity().getApplicationContext(), PullService.class);
				// trigger type: 0 for a manual refresh, 4 for an automatic one
				int triggerType = manual ? PullService.PULL_TRIGGER_TYPE_MANUAL : PullService.PULL_TRIGGER_TYPE_AUTO;
				intent.putExtra(PullService.PULL_TRIGGER_TYPE, triggerType);
				this.getActivity().startService(intent);
				refreshStarted = true;
			}
		}
		return refreshStarted;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
		if (lastSelectedPosition != ListView.INVALID_POSITION) {
			outState.putInt(LAST_SELECTED_POSITION, lastSelectedPosition);
		}
		outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
	}

	@Override
	public void onDestroy() {
		RefreshStatus refreshStatus = RefreshStatus.getInstance(appContext);
		if (refreshStatus != null) {
			refreshStatus.unregisterListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Needs the view, because newsList is assigned in onCreateView.
		newsList.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row that was active before; any other value checks that row.
	 * The value is stored afterwards so that the old row can still be found.
	 */
	public void setActivatedPosition(int position) {
		if(position == ListView.INVALID_POSITION) {
			newsList.setItemChecked(mActivatedPosition, false);
		} else {
			newsList.setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}

	/**
	 * Each filter setter starts a new background load with the current filters and never starts a
	 * remote pull.
	 */
	public void setCategory(String category) {
		this.category = category;
		refreshFeedsList();
	}

	public void setCategoryAll() {
		this.category = null;
		refreshFeedsList();
	}

	public void unsetFilterByNewsSource() {
		this.newsSourceFilter = null;
		refreshFeedsList();
	}

	public void setFilterByNewsSource(List<NewsSourcePlugin> newsSourceFilter) {
		this.newsSourceFilter = newsSourceFilter;
		refreshFeedsList();
	}

	public int getSelectedItem() {
		return lastSelectedPosition;
	}

	private void refreshFeedsList() {
		// Uses feedsDB from onCreate, so this must not be called before onCreate.
		FeedsAdapterSetUp adapterSetUp = new FeedsAdapterSetUp(feedsDB, false, category, this.newsSourceFilter);
		adapterSetUp.execute(null, null, null);
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		public void onRefreshStarted();
		public void onRefreshCompleted();
		public void onLoadingCompleted();
		public void onItemSelected(FeedDescriptor selectedFeed);
		/**
		 * Called from onActivityCreated; true makes the first load end with an automatic remote
		 * pull.
		 */
		public boolean shallPerformAutoRefresh();
		public boolean shallHighlightSelectedItem();
	}

	/**
	 * The work is posted to the UI thread, and attachment is checked again inside because the
	 * fragment can detach before the runnable runs.
	 */
	private void onRefreshCompleted(final boolean success, final int numNewFeeds, final int numUpdFeeds, final int triggerType) {
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "onRefreshCompleted " + success + "," + numNewFeeds + "," + numUpdFeeds);
	    			if (NewsListFragment.this.getActivity() != null) {
						refreshInProgress = false;
						swipeLayout.setRefreshing(false);
		    			mCallbacks.onRefreshCompleted();
		    			String msg = null;
		    			// On success with new feeds, the template's __N__ becomes the count, so 3
		    			// gives a message containing "3". Success with none, or a failure, shows
		    			// the no-feeds or error text only for manual or automatic triggers. Any
		    			// other trigger type shows nothing.
		    			if (success) {
		    				if (numNewFeeds > 0) {
		    					msg = appContext.getString(R.string.status_msg_info_n_feeds);
		    					msg = msg.replaceAll("__N__", String.valueOf(numNewFeeds));
		    				} else  if ((triggerType == PullService.PULL_TRIGGER_TYPE_MANUAL) || (triggerType == PullService.PULL_TRIGGER_TYPE_AUTO)) {
		    					msg = appContext.getString(R.string.status_msg_info_no_feeds);
		    				}
		    			} else {
		    				if ((triggerType == PullService.PULL_TRIGGER_TYPE_MANUAL) || (triggerType == PullService.PULL_TRIGGER_TYPE_AUTO)) {
		    					msg = appContext.getString(R.string.status_msg_info_error);
		    				}
		    			}
		    			// A message is shown only when the host activity has a status bar; the
		    			// second argument marks failures.
		    			if (NewsListFragment.this.getActivity() != null && NewsListFragment.this.getActivity() instanceof FragmentActivityWithStatusBar) {
							FragmentActivityWithStatusBar statusActivity = (FragmentActivityWithStatusBar)NewsListFragment.this.getActivity();
							if (msg != null) statusActivity.showMessage(msg, !success);
		    			}
	    			}
	    		}
			});
		}
	}

	/**
	 * Attachment is checked before posting, as in onRefreshCompleted.
	 */
	private void onRefreshStarted() {
		if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "A refresh has just started");
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
					refreshInProgress = true;
					swipeLayout.setRefreshing(true);
					mCallbacks.onRefreshStarted();
	    		}
			});
		}
	}

	/**
	 * Takes ownership of the cursor. A cursor that cannot be shown because the fragment is
	 * detached is closed. When cursors are swapped, the replaced one is closed after the adapter
	 * switches to the new one.
	 */
	private void refreshAdapter(Cursor cursor) {
		if ((cursor != null) && (this.getActivity() != null)) {
			if (adapter == null) {
				// The adapter is created from the first usable cursor, and later loads only swap
				// cursors.
				adapter = new FeedsAdapter(appContext, cursor, true);
				if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Setting list adapter");
				newsList.setAdapter(adapter);
			} else {
				Cursor oldCursor = adapter.getCursor();
				adapter.changeCursor(cursor);
				if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Changing adapter cursor");
				oldCursor.close();
			}
			adapter.notifyDataSetChanged();
		} else if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void feedAdded(long feedId) {
		refreshAdapter();
	}

	@Override
	public void feedUpdated(long feedId) {
		refreshAdapter();
	}

	@Override
	public void feedDeleted(long feedId) {
		refreshAdapter();
	}

	@Override
	public void transactionClosed(List<Long> feedsAdded, List<Long> feedsUpdated, List<Long> feedsDeleted) {
		refreshAdapter();
	}

	/**
	 * The query runs on the notifying thread, and only the cursor swap is posted to the UI thread.
	 * If the fragment is detached, the new cursor is closed at once.
	 */
	private void refreshAdapter() {
		// The same query as FeedsAdapterSetUp, so a source filter takes precedence over the category.
		final Cursor newCursor = queryFeeds(feedsDB, category, newsSourceFilter);
		if (this.getActivity() != null) {
	    	this.getActivity().runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			refreshAdapter(newCursor);
	    		}
	    	});
		} else {
			newCursor.close();
		}
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		int status;
		int numNewFeeds;
		int numUpdFeeds;
		int triggerType;
		// A missing event type gives -1, which matches neither branch, so the intent is ignored.
		int eventType = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_EVENT_TYPE, -1);
		if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Received intent from RefreshStatus " + eventType);
		// event type: 0 when a refresh starts, 1 when it completes
		if (eventType == NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_STARTED) {
			onRefreshStarted();
		} else if (eventType == NewsUpdater.NEWS_UPDATER_NOTIFICATION_REFRESH_COMPLETED) {
			// Missing extras default to success, zero counts and a manual trigger; only
			// COMPLETED_WITH_SUCCESS counts as success.
			status = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_STATUS, NewsUpdater.COMPLETED_WITH_SUCCESS);
			numNewFeeds = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_NEW, 0);
			numUpdFeeds = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_NUM_UPD, 0);
			triggerType = intent.getIntExtra(NewsUpdater.NEWS_UPDATER_NOTIFICATION_TRIGGER_TYPE, PullService.PULL_TRIGGER_TYPE_MANUAL);
			onRefreshCompleted(status == NewsUpdater.COMPLETED_WITH_SUCCESS, numNewFeeds, numUpdFeeds, triggerType);
		}
	}
}
