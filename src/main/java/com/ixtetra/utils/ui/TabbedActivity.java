/*
 * Builds action bar tabs from the subclass's getTabs list and swaps each tab's fragment in and out
 * of its container as tabs change. The selected position is saved with the instance state; on
 * recreation every fragment found by a tab's tag is hidden first, and adding the saved tab as
 * selected then shows only that one through its listener. Fragments are looked up by each
 * descriptor's tag, so tags must differ across tabs.
 */
package com.ixtetra.utils.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.ixtetra.utils.log.Log;

import java.util.List;

public class TabbedActivity extends FragmentActivityWithBackground{
	
	private static final String TAG = "TabbedActivity";
	
	private static final String CURRENT_TAB_POSITION = "CurrentTabPosition";
	
	/**
	 * Must return a non-null list when overridden, since onCreate iterates it directly.
	 */
	protected List<TabDescriptor> getTabs(){
		return null; // Override this
	}
	
	/**
	 * Describes one tab; the fragment set here is added only when no fragment with the tag exists
	 * yet.
	 */
	public class TabDescriptor{
		
		private String title;
		private String tag;
		
		private Fragment fragment;
		private int containerId;

		public TabDescriptor(String title, String tag, int containerId){
			this.title = title;
			this.tag = tag;
			this.containerId = containerId;
		}
		
		public void setFragment(Fragment fragment){
			this.fragment = fragment;
		}
		
		public Fragment getFragment(){
			return fragment;
		}
		
		public String getTitle(){
			return title;
		}
		
		public String getTag(){
			return tag;
		}
		
		public int getContainerId(){
			return containerId;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
	    int selectedTabPosition;
        List<TabDescriptor> tabs = getTabs();

        if (savedInstanceState == null) {
        	
            // On the first creation, select the first tab.
            selectedTabPosition = 0;

        } else {

            // We have saved state, so revert to it.
            selectedTabPosition = savedInstanceState.getInt(CURRENT_TAB_POSITION);

            // Hide every existing fragment; the selected one is shown
            // again when its tab gets selected.
            for (TabDescriptor tab: tabs) {
                String tabTag = tab.getTag();
                Fragment frag = getSupportFragmentManager().findFragmentByTag(tabTag);
                hideFragment(frag);
            }
        }
        
        int position = 0;
        for (TabDescriptor tab : tabs) {

            ActionBar.Tab newTab = actionBar.newTab();
            newTab.setText(tab.getTitle());

            ActionTabListener tabListener = new ActionTabListener(tab);
            
            newTab.setTabListener(tabListener);

            // Passing true for the saved position selects that tab as it is added, which runs
            // onTabSelected for it.
            getSupportActionBar().addTab(newTab, position, (selectedTabPosition == position));
            
            position++;

        }
        

        
    }
	
	protected class ActionTabListener implements ActionBar.TabListener {

        /**
         * Fragment this listener last showed or added, which onTabUnselected hides.
         */
        private Fragment frag;
        private TabDescriptor tabDesc;
        
        public ActionTabListener(TabDescriptor tabDesc){
        	this.tabDesc = tabDesc;
        }
        
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	if(Log.isLoggable(Log.DEBUG)){
        		Log.debug(TAG, "Tab " + tabDesc.getTag() + " selected");
        	}
        	
            // If it exists, simply show it
        	frag = getSupportFragmentManager().findFragmentByTag(tabDesc.getTag());
        	
        	if(frag == null){
        		frag = tabDesc.getFragment();
        		// Added within the action bar's transaction ft, while hiding goes through a
        		// separate committed transaction in hideFragment.
        		ft.add(tabDesc.getContainerId(), frag, tabDesc.getTag());
        	}else{
        		ft.show(frag);
        	}

        	// Show the fragment's options menu entries only while its tab is selected.
        	frag.setMenuVisibility(true);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            hideFragment(frag);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        	
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Position of the selected tab, read back by onCreate when the activity is recreated.
	    int position = getSupportActionBar().getSelectedTab().getPosition();
	    outState.putInt(CURRENT_TAB_POSITION, position);
	}
	
	protected void hideFragment(Fragment frag) {
	    if (frag != null) {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.hide(frag);
	        ft.commit();
        	frag.setMenuVisibility(false);
	    }
	}

}
