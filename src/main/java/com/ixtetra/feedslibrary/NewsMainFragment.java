/*
 * Hosts the feeds list as a child fragment and shows a selected feed either in a detail fragment
 * next to the list, when the layout has a detail container, or in a separate activity. As the
 * list's Callbacks it allows one automatic pull per instance, asks for row highlighting only in
 * two-pane mode, and sends each selection through a subscription check. It also merges the detail
 * fragment's menu items into its own options menu and passes clicks on those items back to that
 * fragment.
 */
package com.ixtetra.feedslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * This fragment contains feeds list and news detail fragment.
 */
public class NewsMainFragment extends SherlockFragment implements NewsListFragment.Callbacks {
	private static final String TAG = "NewsMainFragment";
	private static final String NEWS_LIST_FRAGMENT_TAG = "NewsListFragment";
	private static final String NEWS_DETAIL_FRAGMENT_TAG = "NewsDetailFragment";


	/**
	 * Cleared by the first shallPerformAutoRefresh call; because the instance is retained, a
	 * configuration change does not start another pull.
	 */
	private boolean autoRefreshRequired = true;

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane = false;

	private NewsListFragment newsFrag;

	/**
	 * Detail fragment now in the container; later selections can reuse it instead of replacing it.
	 */
	private SherlockFragment currentDetailFrag;

	/**
	 * Items the detail fragment added to the shared menu, found by comparing the menu before and
	 * after; used to route clicks and to remove those items.
	 */
	private Set<MenuItem> currentDetailFragMenuItems;

	private Menu optionsMenu;

	private MenuInflater menuInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps autoRefreshRequired, mTwoPane and currentDetailFrag across
		// activity recreation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_news, null);
		// Looking the fragment up by tag avoids adding a second list when child fragments are
		// restored with the view.
		newsFrag = (NewsListFragment) getChildFragmentManager().findFragmentByTag(NEWS_LIST_FRAGMENT_TAG);
		if (newsFrag == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			newsFrag = new NewsListFragment();
			ft.add(R.id.fragment_main_news_container, newsFrag, NEWS_LIST_FRAGMENT_TAG).commit();
		}
		// Runs on every view creation, because the list resets its callbacks to the dummy when it
		// detaches.
		newsFrag.setCallbacks(this);

		// The fragment is in two-pane mode only when the layout contains
		// the detail container.
		mTwoPane = view.findViewById(R.id.fragment_main_detail_container) != null;

		return view;
	}

	/**
	 * Example: the first call returns true, and every later call on this instance returns false.
	 */
	@Override
	public boolean shallPerformAutoRefresh() {
		boolean shallRefresh = false;
		if (autoRefreshRequired) {
			autoRefreshRequired = false;
			shallRefresh = true;
		}
		return shallRefresh;
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		optionsMenu = menu;
		menuInflater = inflater;
		// Removing the detail items before inflating and adding them again afterwards keeps them
		// from being duplicated when the menu is rebuilt.
		if (currentDetailFrag != null) {
			removeFragmentMenu();
		}
		inflater.inflate(R.menu.list_menu, menu);
		if (currentDetailFrag != null) {
			setupFragmentMenu(currentDetailFrag);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Clicks on detail items go to the detail fragment, and the result is true whatever that
		// fragment returns.
		if (currentDetailFragMenuItems != null && currentDetailFragMenuItems.contains(item)) {
			currentDetailFrag.onOptionsItemSelected(item);
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public boolean shallHighlightSelectedItem() {
		return mTwoPane;
	}

	@Override
	public void onRefreshStarted() {
		// no impl		
	}
	
	@Override
	public void onRefreshCompleted() {
		// no impl		
	}

	@Override
	public void onLoadingCompleted() {
		// no impl
	}

	@Override
	public void setMenuVisibility(boolean value) {
		super.setMenuVisibility(value);
		// The detail fragment's items live in this menu, so their visibility has to follow this
		// fragment's.
		if (currentDetailFrag != null) currentDetailFrag.setMenuVisibility(value);
	}

	/**
	 * A null result, which happens only in two-pane mode unless a subclass overrides this, makes
	 * onItemSelected show the detail in place.
	 */
	protected Intent shallShowNewsInActivity(FeedDescriptor selectedFeed) {
		Intent intent = null;
		if (!mTwoPane) {
			Configuration config = Configuration.getInstance(this.getActivity().getApplicationContext());
			intent = new Intent(this.getActivity(), config.getNewsDetailActivityClass());
			if (selectedFeed.getContentLocalPath() != null) {
				intent.putExtra(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, selectedFeed.getContentLocalPath());
			}
			intent.putExtra(NewsDetailFragment.ARG_ITEM_URL, selectedFeed.getContentUrl());
			intent.putExtra(NewsDetailFragment.ARG_ITEM_TITLE, selectedFeed.getTitle());
			intent.putExtra(NewsDetailFragment.ARG_ITEM_ID, Long.valueOf(selectedFeed.getId()));
		}
		return intent;
	}

	/**
	 * Subclasses can return false to get a fresh detail fragment for every selection.
	 */
	protected boolean canReuseDetailFragment() {
		return true;
	}

	/**
	 * Callback method from {@link NewsListFragment.Callbacks} indicating that
	 * the given feed was selected.
	 */
	@Override
	public void onItemSelected(FeedDescriptor selectedFeed) {
		Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
		// Access is granted when subscriptions are off or the purchase time is zero or more. For
		// example, subscriptions on with a purchase time of -1 opens PurchaseActivity.
		boolean shallAccessContent = config.getSubscriptionsEnabled() == false;
		if (!shallAccessContent) {
			shallAccessContent = config.getSubscriptionPurchaseTime() >= 0;
		}

		if (shallAccessContent) {
			Intent intent = shallShowNewsInActivity(selectedFeed);
			if (mTwoPane && (intent == null)) {
				// In two-pane mode, show the detail view in this activity by
				// adding or replacing the detail fragment using a
				// fragment transaction.
				Bundle args = new Bundle();
				if (selectedFeed.getContentLocalPath() != null) {
					args.putString(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, selectedFeed.getContentLocalPath());
				}
				args.putString(NewsDetailFragment.ARG_ITEM_URL, selectedFeed.getContentUrl());
				args.putLong(NewsDetailFragment.ARG_ITEM_ID, selectedFeed.getId());
				args.putString(NewsDetailFragment.ARG_ITEM_TITLE, selectedFeed.getTitle());

				// Reusing a fragment only updates its content through setContent, with no fragment
				// transaction.
				if (currentDetailFrag != null && canReuseDetailFragment() && currentDetailFrag instanceof NewsDetailFragment) {
					NewsDetailFragment newsDetailFragment = (NewsDetailFragment)currentDetailFrag;
					newsDetailFragment.setContent(args);
				} else {
					// The configured class is created through its no-argument constructor, and a
					// null class or a failure falls back to NewsDetailFragment. The cast below
					// needs the configured class to extend NewsDetailFragment.
					Class cls = config.getNewsDetailFragmentClass();
					SherlockFragment f = null;
					if (cls != null) {
						try {
							f = (SherlockFragment) cls.newInstance();
						} catch (Exception ex) {
							Log.error(TAG, "Cannot instantiate news detail fragment");
						}
					}
					if (f == null) {
						f = new NewsDetailFragment();
					}
					NewsDetailFragment newsDetailFragment = (NewsDetailFragment)f;
					newsDetailFragment.setContent(args);
					currentDetailFrag = f;
					getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_main_detail_container, f, NEWS_DETAIL_FRAGMENT_TAG)
					.commit();

				}
			} else {
				openNewsInActivity(selectedFeed, intent);
			}
		} else {
			Intent purchaseIntent = new Intent(getActivity(), PurchaseActivity.class);
			startActivity(purchaseIntent);		
		}
	}

	/**
	 * Takes a snapshot of the menu, lets the fragment add its items, and records the items not in
	 * the snapshot. For example, going from 2 to 3 items records the new one, and an unchanged
	 * count leaves the set empty. It needs the menu and inflater saved in onCreateOptionsMenu.
	 */
	protected void setupFragmentMenu(SherlockFragment fragment) {
		Set<MenuItem> existingItems = new HashSet<MenuItem>();
		int numItems = optionsMenu.size();
		for (int i=0; i<numItems; i++) {
			MenuItem item = optionsMenu.getItem(i);
			existingItems.add(item);
		}
   		fragment.onCreateOptionsMenu(optionsMenu, menuInflater);
   		if (currentDetailFragMenuItems == null) {
   			currentDetailFragMenuItems = new HashSet<MenuItem>();
   		} else {
   			currentDetailFragMenuItems.clear();
   		}
		int numNewItems = optionsMenu.size();
		if (numNewItems != numItems) {
			for (int i=0; i<numNewItems; i++) {
				MenuItem item = optionsMenu.getItem(i);
				if (!existingItems.contains(item)) {
					currentDetailFragMenuItems.add(item);
				}
			}
		}
	}

	/**
	 * Clears each action view before removing its item by id; the set itself is emptied in
	 * setupFragmentMenu.
	 */
	protected void removeFragmentMenu() {
   		if (currentDetailFragMenuItems != null) {
   			for (MenuItem mi : currentDetailFragMenuItems) {
                if (mi.getActionView() != null) {
                    mi.getActionView().clearAnimation();
                    mi.setActionView(null);
                }
   				optionsMenu.removeItem(mi.getItemId());
   			}
   		}
	}

	/**
	 * Subclasses can override this to open the news some other way; it is called with a non-null
	 * intent whenever shallShowNewsInActivity returned one.
	 */
	protected void openNewsInActivity(FeedDescriptor selectedFeed, Intent intent) {
		startActivity(intent);
	}
}
