/*
 * Shows the videos of a playlist, or of a channel when no playlist is set, in a swipe-to-refresh
 * grid, fetching them one page at a time. Each fetch runs in a DownloadVideosInfo task, which
 * reads the current page token, calls the API manager off the UI thread and stores the next token.
 * Its onPostExecute hands the page to updateInfo, which appends it to the model, and the model's
 * listener, the adapter, redraws the grid. Pulling to refresh clears the model and token and
 * starts again, load more asks for the following page, and retry starts a fetch from the current
 * token. The model, playlist id, remote total and next token survive recreation through the saved
 * instance state.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.ui.GridViewSwipeRefreshLayout;

import java.util.List;

public class VideosListFragment extends SherlockFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "VideosListFragment";

    private GridView gridView;
    private ProgressBar progressView;
    private TextView messageView;
    private Button retryButton;
    private Button loadMoreButton;
    private ProgressBar loadMoreProgressView;
    /**
     * Created in onActivityCreated, and every fetch goes through it.
     */
    private YouTubeAPIManager videosRetriever;
    private VideosAdapter adapter;
    private VideosModel model;
    private GridViewSwipeRefreshLayout swipeLayout;
    private String playlistId;
    /**
     * Token of the page after those already loaded. It is null before the first fetch and after a
     * refresh, and each successful fetch overwrites it.
     */
    private String nextPageToken;
    /**
     * Total the server reports for the whole set, compared with the adapter count to decide
     * whether more pages remain.
     */
    private int numRemoteVideos;
    /**
     * The latest fetch. One that a refresh replaced while it ran is ignored when it ends.
     */
    private DownloadVideosInfo downloader;

    private static final String VIDEOS_MODEL_KEY = "VideosModel";
    private static final String PLAYLIST_ID_KEY = "PlaylistId";
    private static final String NUM_REMOTE_VIDEOS_KEY = "NumRemoteVideos";
    private static final String NEXT_PAGE_TOKEN_KEY = "NextPageToken";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);

        gridView = (GridView) view.findViewById(R.id.fragment_videos_grid_view);
        progressView = (ProgressBar) view.findViewById(R.id.fragment_videos_loading_progress);
        messageView = (TextView) view.findViewById(R.id.fragment_videos_progress_msg);
        retryButton = (Button) view.findViewById(R.id.fragment_videos_retry_button);
        loadMoreButton = (Button) view.findViewById(R.id.fragment_videos_load_more_button);
        loadMoreProgressView = (ProgressBar) view.findViewById(R.id.fragment_videos_load_more_progress);
        // Both load-more views start hidden. updateInfo, or a restored state, reveals the button
        // only when more videos remain.
        loadMoreButton.setVisibility(View.GONE);
        loadMoreProgressView.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadingVideosInfo();
            }
        });
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while its fetch runs so that a second tap cannot start another.
                // updateInfo enables it again only if more pages remain.
                loadMoreButton.setEnabled(false);
                loadMoreProgressView.setVisibility(View.VISIBLE);
                // Continues from the current nextPageToken, which the new task reads at
                // construction.
                downloader = new DownloadVideosInfo(getActivity().getApplicationContext());
                downloader.execute(null, null, null);
            }
        });

        swipeLayout = (GridViewSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
        List<Integer> refreshColors = config.getRefreshColors();
        // The scheme is applied only when exactly four colours are configured, one for each
        // argument. Otherwise the layout keeps its default colours.
        if (refreshColors != null && refreshColors.size() == 4) {
            int color1 = refreshColors.get(0);
            int color2 = refreshColors.get(1);
            int color3 = refreshColors.get(2);
            int color4 = refreshColors.get(3);
            swipeLayout.setColorSchemeColors(color1, color2, color3, color4);
        }
        swipeLayout.setGridView(gridView);

        // After recreation, the saved model and paging state replace the defaults, so the grid
        // comes back without a new fetch.
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable(VIDEOS_MODEL_KEY);
            playlistId = savedInstanceState.getString(PLAYLIST_ID_KEY);
            numRemoteVideos = savedInstanceState.getInt(NUM_REMOTE_VIDEOS_KEY);
            nextPageToken = savedInstanceState.getString(NEXT_PAGE_TOKEN_KEY);
        }
        // Also covers a bundle that has no model entry.
        if (model == null) {
            model = new VideosModel();
        }
        // A new adapter for each view, which onDestroy shuts down.
        adapter = new VideosAdapter(getActivity());
        gridView.setAdapter(adapter);
        adapter.setVideosModel(model);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the video list is parcelled. The listener is reattached through setVideosModel when
        // the view is rebuilt.
        savedInstanceState.putParcelable(VIDEOS_MODEL_KEY, model);
        savedInstanceState.putString(PLAYLIST_ID_KEY, playlistId);
        savedInstanceState.putInt(NUM_REMOTE_VIDEOS_KEY, numRemoteVideos);
        savedInstanceState.putString(NEXT_PAGE_TOKEN_KEY, nextPageToken);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        videosRetriever = new YouTubeAPIManager(getActivity().getApplicationContext());

        // A first start shows the refresh spinner and fetches the first page. A restored start
        // only rebuilds the load-more button and hides the loading views.
        if (savedInstanceState == null) {
            swipeLayout.setRefreshing(true);
            startDownloadingVideosInfo();
        } else {
            if(numRemoteVideos > adapter.getCount() && nextPageToken != null) {
                loadMoreButton.setEnabled(true);
                loadMoreButton.setVisibility(View.VISIBLE);
            }
            retryButton.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Setting adapter to null is what a late onPostExecute checks, so a fetch that ends after
        // destruction leaves the views alone.
        adapter.shutdown();
        adapter = null;
        super.onDestroy();
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public boolean isAtTop() {
        // True when the grid is empty or its first child sits flush with the top.
        return gridView.getChildCount() == 0 || gridView.getChildAt(0).getTop() == 0;
    }

    /**
     * Results wait in fields until onPostExecute, and a null videos list marks a failure.
     */
    private class DownloadVideosInfo extends AsyncTask<Void, Void, Void> {
        private List<VideoSummary> videos;
        private Context appContext;
        private int totalNumVideos;
        /**
         * The page this fetch asks for, read when it is created.
         */
        private String pageToken = nextPageToken;

        public DownloadVideosInfo(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the update once the fragment is destroyed or detached from its activity, or
            // a later fetch has replaced this one.
            if (adapter != null && getActivity() != null && downloader == this) {
                updateInfo(videos, totalNumVideos);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                YouTubeAPIManager.RemoteVideosSetResult remoteVideosSetResult = null;
                // Without a playlist, the configured channel is used, or else the first channel
                // the API returns. With neither, no request is made.
                if (playlistId == null) {
                    String channelId = Configuration.getInstance(appContext).getChannelId();
                    if (channelId == null) {
                        List<Channel> channels = videosRetriever.getChannels();
                        if (channels != null && channels.size() > 0) {
                            channelId = channels.get(0).getId();
                        }
                    }
                    if (channelId != null) {
                        remoteVideosSetResult = videosRetriever.getRemoteVideosSet(channelId, pageToken);
                    }
                } else {
                    remoteVideosSetResult = videosRetriever.getRemoteVideosInPlaylist(playlistId, pageToken);
                }
                // With no result, videos stays null, which updateInfo shows as an error, and the
                // total is set to zero.
                if (remoteVideosSetResult != null) {
                    totalNumVideos = remoteVideosSetResult.totalResults;
                    videos = remoteVideosSetResult.items;
                    // Written on the background thread. The next fetch reads it when it is
                    // constructed.
                    nextPageToken = remoteVideosSetResult.nextPageToken;
                } else {
                    totalNumVideos = 0;
                }
            } catch (Exception e) {
                videos = null;
                Log.error(TAG, "Cannot retrieve info", e);
            }
            return null;
        }
    }

    /**
     * Shows the loading message and spinner, then starts a fetch from the current token.
     */
    private void startDownloadingVideosInfo() {
        retryButton.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.loading_youtube_videos);
        progressView.setVisibility(View.VISIBLE);

        downloader = new DownloadVideosInfo(getActivity().getApplicationContext());
        downloader.execute(null, null, null);
    }

    /**
     * Runs on the UI thread from onPostExecute. A null list is a failure: the message switches to
     * the error text and retry appears, while the model and counts are kept.
     */
    private void updateInfo(List<VideoSummary> videos, int totalNumVideos) {
        swipeLayout.setRefreshing(false);
        progressView.setVisibility(View.GONE);
        if (videos != null) {
            numRemoteVideos = totalNumVideos;
            retryButton.setVisibility(View.GONE);
            // An empty page with nothing loaded leaves the message visible with the no-videos
            // text.
            if (model.size() == 0 && videos.size() == 0) {
                messageView.setText(R.string.you_tube_videos_no_videos);
            } else {
                messageView.setVisibility(View.GONE);
                model.addVideos(videos);
            }
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.loading_youtube_videos_error);
            retryButton.setVisibility(View.VISIBLE);
        }
        // For example, with 120 remote videos and 50 loaded, the button is shown and enabled. Once
        // all are loaded, or no page follows, it is left disabled.
        if(numRemoteVideos > adapter.getCount() && nextPageToken != null) {
            loadMoreButton.setEnabled(true);
            loadMoreButton.setVisibility(View.VISIBLE);
        }
        // The load-more spinner is hidden after success and failure alike.
        loadMoreProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // clear notifies the adapter, so the grid empties at once. Dropping the token makes the
        // next fetch start at the first page.
        model.clear();
        nextPageToken = null;
        startDownloadingVideosInfo();
    }
}
