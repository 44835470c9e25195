package com.ixtetra.youtubelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixtetra.utils.ui.FragmentActivityWithBackground;

import java.util.ArrayList;

public class PlaylistsActivity extends FragmentActivityWithBackground{
	
	public static final String PLAYLIST_ARG = "playlist";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_playlists);

		// The playlists arrive as a parcelable list in the launching intent under PLAYLIST_ARG.
		ArrayList<Playlist> playlists = getIntent().getParcelableArrayListExtra(PLAYLIST_ARG);
			
		// Every onCreate replaces the fragment in the container, so a recreated activity shows one
		// list, with the playlists from the intent.
		PlaylistsFragment frag = new PlaylistsFragment();
		frag.setPlaylists(playlists);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_playlists_fragment_container, frag, null);
		transaction.commit();
		
    }
    
}
