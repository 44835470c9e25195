/*
 * Shows one article in a single detail fragment. On first creation it reads the content file, URL,
 * title and id extras from the launching intent and builds an arguments bundle from them. It then
 * adds a fragment whose class comes from Configuration, falling back to NewsDetailFragment when
 * none is configured or instantiation fails. The ad view is shown only when both the ShowAd extra
 * and isAdVisible allow it, and subclasses can override isAdVisible to hide ads.
 */
package com.ixtetra.feedslibrary;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.ui.FragmentActivityWithBackground;

public class NewsDetailActivity extends FragmentActivityWithBackground {
	
	private static final String TAG = "NewsDetailActivity";
	
	public static final String SHOW_AD_EXTRA = "ShowAd";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On recreation the fragment manager restores the earlier fragment, so adding one again
		// would stack a duplicate in the container.
		if(savedInstanceState == null) {
			String contentFile = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_CONTENT_FILE);
			String itemUrl = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_URL);
			String itemTitle = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_TITLE);
			// getLongExtra returns -1 when the extra is absent, and the value is autoboxed, so
			// itemId is never null here and -1 is passed on as the id.
			Long itemId = getIntent().getLongExtra(NewsDetailFragment.ARG_ITEM_ID, -1L);
			addDefaultFragment(contentFile, itemUrl, itemTitle, itemId);
		} 
		
		// A missing extra defaults to true, so ads show unless the caller opts out.
		boolean showAd = getIntent().getBooleanExtra(SHOW_AD_EXTRA, true);
		
		View adView = findViewById(R.id.adView);
		// Layouts without an adView element skip the ad logic entirely.
		if(adView != null) {
			if(isAdVisible() && showAd) {
				adView.setVisibility(View.VISIBLE);
			} else {
				adView.setVisibility(View.GONE);
			}
		}
	}
	
	protected void addDefaultFragment(String contentFile, String itemUrl, String itemTitle, Long itemId) {
		Bundle arguments = new Bundle();
		
		//Put the content file if specified
		if(contentFile != null) {
			arguments.putString(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, contentFile);
		}
		
		//Put the url if specified
		if(itemUrl != null) {
			arguments.putString(NewsDetailFragment.ARG_ITEM_URL, itemUrl);
		}
		
		//Put the title if specified
		if(itemTitle != null) {
			arguments.putString(NewsDetailFragment.ARG_ITEM_TITLE, itemTitle);
		}
		
		//Put the id if specified
		if(itemId != null) {
			arguments.putLong(NewsDetailFragment.ARG_ITEM_ID, itemId);
		}
		
		//create the news detail fragment using the configured class
		Configuration config = Configuration.getInstance(getApplicationContext());
		Class newsDetailFragmentClass = config.getNewsDetailFragmentClass();
		if (newsDetailFragmentClass == null) newsDetailFragmentClass = NewsDetailFragment.class;
		NewsDetailFragment fragment;
		try {
			// newInstance needs a public no-arg constructor. A configured class that is not a
			// NewsDetailFragment throws ClassCastException, which is caught below and replaced
			// with the standard fragment.
			fragment = (NewsDetailFragment) newsDetailFragmentClass.newInstance();
		} catch(Exception e) {
			Log.error(TAG, "Cannot instantiate news detail fragment, revert to standard one", e);
			fragment = new NewsDetailFragment();
		}
		fragment.setArguments(arguments);
		// setContent copies the bundle into the fragment's fields right away; its loadContent call
		// does nothing until the view exists.
		fragment.setContent(arguments);
		
		//Execute the add transaction
		Log.debug(TAG, "Adding default fragment " + fragment);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.news_detail_container, fragment)
				.commit();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button, enabled in onCreate, simply closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	protected boolean isAdVisible() {
		return true;
	}
}
