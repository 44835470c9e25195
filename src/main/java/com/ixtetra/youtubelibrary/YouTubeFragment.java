/*
 * Loads a channel's playlists in the background and then shows the playlist and video UI.
 * onActivityCreated starts DownloadPlaylistsInfo. The task takes the channel id from Configuration
 * or, failing that, from the first channel found for the username, and then pages through every
 * playlist of that channel. On the main thread updateInfo shows the result. In a two-pane layout
 * the playlists go into a child PlaylistsFragment; in a single-pane layout a menu item that opens
 * the playlists activity is enabled. On success a VideosListFragment is added; on failure a retry
 * button runs the download again.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class YouTubeFragment extends SherlockFragment {
	
	private static final String TAG = "YouTubeFragment";
	
	private static final String PLAYLISTS_FRAGMENT_TAG = "YouTubePlaylistsFragment";
	private static final String VIDEOS_LIST_FRAGMENT_TAG = "YouTubeVideosListFragment";
	
	private View videosContainer;

	private TextView messageView;
	private ProgressBar progressView;
	private Button retryButton;

	private View playlistsContainer;

	private ArrayList<Playlist> playlists;

	private boolean twoPane;

	private PlaylistsFragment playlistsFrag;

	private VideosListFragment videosListFrag;

	private MenuItem menuPlaylists;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the playlists and child fragment fields across configuration
		// changes. onActivityCreated still runs again on each recreation, so the download is
		// repeated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_youtube, container, false);
		videosContainer = view.findViewById(R.id.fragment_youtube_videos_list_container);
		videosContainer.setVisibility(View.GONE);
		messageView = (TextView) view.findViewById(R.id.fragment_youtube_message);
		progressView = (ProgressBar) view.findViewById(R.id.fragment_youtube_progress);
		retryButton = (Button) view.findViewById(R.id.fragment_youtube_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDownloadingVideosInfo();
			}
		});
		playlistsContainer = view.findViewById(R.id.fragment_youtube_playlist_list_container);
		if (playlistsContainer != null) playlistsContainer.setVisibility(View.GONE);
		// The layout decides the mode: only the two-pane layout has a playlist container, so a
		// null lookup means single-pane.
		twoPane = playlistsContainer != null;
		// Child fragments added by updateInfo before a view rebuild are found again by tag, so
		// updateInfo does not add duplicates.
		playlistsFrag = (PlaylistsFragment) getChildFragmentManager().findFragmentByTag(PLAYLISTS_FRAGMENT_TAG);
		videosListFrag = (VideosListFragment) getChildFragmentManager().findFragmentByTag(VIDEOS_LIST_FRAGMENT_TAG);
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.you_tube_videos, menu);
		menuPlaylists = menu.findItem(R.id.menu_playlists);
		// In two-pane mode the playlists are shown inline, so the menu item is removed. Otherwise
		// it stays disabled until a successful load with at least one playlist.
		if (menuPlaylists != null) {
			if (twoPane) {
				menu.removeItem(menuPlaylists.getItemId());
			} else {
				if (playlists == null || playlists.size() == 0) {
					menuPlaylists.setEnabled(false);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if (item.getItemId() == R.id.menu_playlists) {
			showPlaylists();
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startDownloadingVideosInfo();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The target activity class comes from Configuration. The playlists travel as a parcelable
	 * list extra under PlaylistsActivity.PLAYLIST_ARG.
	 */
	private void showPlaylists() {
		Intent intent = new Intent(getActivity(), Configuration.getInstance(getActivity()).getPlaylistsActivityClass());
		intent.putParcelableArrayListExtra(PlaylistsActivity.PLAYLIST_ARG, playlists);
		getActivity().startActivity(intent);
	}

	/**
	 * Resets the UI to its loading state and starts a new task on each call, including each retry.
	 */
	private void startDownloadingVideosInfo() {
		retryButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(R.string.loading_youtube_info);
		progressView.setVisibility(View.VISIBLE);
		// Only the application context is handed to the task, so the background work holds no
		// activity.
		DownloadPlaylistsInfo downloader = new DownloadPlaylistsInfo(getActivity().getApplicationContext());
		downloader.execute(null, null, null);
	}
	
	private class DownloadPlaylistsInfo extends AsyncTask<Void, Void, Void> {
		
		private Context appContext;
		private ArrayList<Playlist> allPlaylists;
		/**
		 * Set to true only when the whole lookup and every playlist page finish without an
		 * exception.
		 */
		private boolean success;
		
		public DownloadPlaylistsInfo(Context appContext) {
			allPlaylists = new ArrayList<Playlist>();
			this.appContext = appContext;
			success = false;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A null activity means the fragment is detached, so the views are left alone.
			if (getActivity() != null) {
				updateInfo(success, allPlaylists);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				YouTubeAPIManager videosRetriever = new YouTubeAPIManager(appContext);
				String channelId = Configuration.getInstance(appContext).getChannelId();
				// A configured channel id takes priority; the username lookup runs only without
				// one, and only its first channel is used.
				if (channelId == null) {
					List<Channel> channels = videosRetriever.getChannels();
					if (channels != null && channels.size() > 0) {
						channelId = channels.get(0).getId();
					}
				}
				// With no channel found nothing is fetched, yet success is still set, so
				// updateInfo takes its empty-playlists path.
				if (channelId != null) {
					YouTubeAPIManager.PlaylistsResult res;
					String nextToken = null;
					do {
						res = videosRetriever.getPlayLists(channelId, nextToken);
						nextToken = res.nextPageToken;
						allPlaylists.addAll(res.items);
					} while (!(nextToken == null || nextToken.length() == 0));
				}
				success = true;
			} catch (Exception e) {
				// Any failure, including one partway through paging, leaves success false, so the
				// playlists gathered so far are ignored.
				Log.error(TAG, "Cannot retrieve playlists info", e);
			}
			return null;
		}
		
	}
	
	/**
	 * Runs on the main thread from onPostExecute. On success it stores the list, shows the
	 * playlists for the current mode and always shows the videos list. On failure it shows an
	 * error and the retry button.
	 */
	private void updateInfo(boolean success, ArrayList<Playlist> playlists) {
		progressView.setVisibility(View.GONE);
		if (success) {
			this.playlists = playlists;
			messageView.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);
			if (playlists == null || playlists.size() == 0) {
				if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "No playlists available");
				if (menuPlaylists != null) menuPlaylists.setEnabled(false);
			} else {
				if (twoPane) {
					if (playlistsFrag == null) {
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						playlistsFrag = new PlaylistsFragment();
						// The state-loss commit lets the transaction go through even when the task
						// ends after the host has saved its state.
						transaction.add(R.id.fragment_youtube_playlist_list_container, playlistsFrag, PLAYLISTS_FRAGMENT_TAG).commitAllowingStateLoss();
					}
					playlistsFrag.setPlaylists(playlists);
					playlistsContainer.setVisibility(View.VISIBLE);					
				} else {
					if (menuPlaylists != null) menuPlaylists.setEnabled(true);
				}
			}
			// The videos list is added once and is shown even when there are no playlists.
			if (videosListFrag == null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				videosListFrag = new VideosListFragment();
				transaction.add(R.id.fragment_youtube_videos_list_container, videosListFrag, VIDEOS_LIST_FRAGMENT_TAG).commitAllowingStateLoss();
			}
			videosContainer.setVisibility(View.VISIBLE);
		} else {
			// The message view is still visible from startDownloadingVideosInfo, so only its text
			// changes here.
			messageView.setText(R.string.loading_youtube_info_error);
			retryButton.setVisibility(View.VISIBLE);
			retryButton.setText(R.string.retry_loading_you_tube_info);
		}
	}
	
}
