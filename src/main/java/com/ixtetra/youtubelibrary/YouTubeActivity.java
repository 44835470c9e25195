/*
 * Hosts a single YouTubeFragment in the layout's container, reusing the one found by tag when the
 * activity is recreated.
 */
package com.ixtetra.youtubelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixtetra.utils.ui.FragmentActivityWithStatusBar;

public class YouTubeActivity extends FragmentActivityWithStatusBar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		FragmentManager fm = getSupportFragmentManager();
		String fragTag = "FragmentTag-VideosFragment-ForYouTubeActivity";
		// The fragment retains its instance, so after a configuration change the same object is
		// found here and keeps its loaded state.
		YouTubeFragment frag = (YouTubeFragment) fm.findFragmentByTag(fragTag);
		if (frag == null) {
			frag = new YouTubeFragment();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		// The replace call with the same tag puts the fragment back into the new container,
		// whether it is fresh or reused.
		transaction.replace(R.id.activity_videos_fragment_container, frag, fragTag);
		transaction.commit();
	}
	
}
