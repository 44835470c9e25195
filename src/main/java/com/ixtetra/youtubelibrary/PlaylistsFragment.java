package com.ixtetra.youtubelibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlists it is given by title. A tap opens the configured playlist videos activity
 * for that playlist.
 */
public class PlaylistsFragment extends SherlockListFragment {

	private List<Playlist> playlists = new ArrayList<Playlist>();

	/**
	 * May be called before the list exists; the titles are shown once it does.
	 */
	public void setPlaylists(List<Playlist> playlists) {
		this.playlists = playlists != null ? playlists : new ArrayList<Playlist>();
		if (getActivity() != null) {
			showPlaylists();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showPlaylists();
	}

	private void showPlaylists() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		for (Playlist playlist : playlists) {
			adapter.add(playlist.getTitle());
		}
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), Configuration.getInstance(getActivity()).getPlaylistVideosActivityClass());
		intent.putExtra(PlaylistVideosActivity.PLAYLIST_ID_ARG, playlists.get(position).getId());
		startActivity(intent);
	}
}
