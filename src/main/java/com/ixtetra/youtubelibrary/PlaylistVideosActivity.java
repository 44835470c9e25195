/*
 * Shows the videos of the playlist whose id arrives in the intent, hosting one VideosListFragment
 * in its container.
 */
package com.ixtetra.youtubelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixtetra.utils.ui.FragmentActivityWithBackground;

public class PlaylistVideosActivity extends FragmentActivityWithBackground{
	
	public static final String PLAYLIST_ID_ARG = "playlist";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_playlist_videos);
		
		String playlistId = getIntent().getStringExtra(PLAYLIST_ID_ARG);
		
		// The tag includes the id, e.g. FragmentTag-PlaylistVideosFragment-abc; a fragment
		// restored under that tag is reused, otherwise a new one is given the id.
		String fragTag = new StringBuilder("FragmentTag-").append("PlaylistVideosFragment").append("-").append(playlistId).toString();
		VideosListFragment frag = (VideosListFragment)getSupportFragmentManager().findFragmentByTag(fragTag);
		if(frag == null){
			frag = new VideosListFragment();
			frag.setPlaylistId(playlistId);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_playlist_videos_fragment_container, frag, fragTag);
		transaction.commit();
		
    }
    
}
