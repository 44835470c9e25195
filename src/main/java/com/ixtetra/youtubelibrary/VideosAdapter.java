/*
 * Feeds a grid with the videos of a VideosModel, filling each cell's title and loading its
 * thumbnail through the shared image loader, with a progress bar shown until the image arrives.
 * The adapter registers itself as the model's listener. Added or removed videos rebind the whole
 * grid, while an updated video runs a new ThumbLoader on the cell last bound to it. Each
 * ThumbLoader decodes a thumbnail file that is already downloaded, or hands the video to
 * ThumbDownloaderManager when there is none and no download is pending. Clicking a cell opens the
 * video in the YouTube app or on the web, and shutdown is forwarded to the download manager.
 */
package com.ixtetra.youtubelibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtetra.utils.log.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideosAdapter extends BaseAdapter implements VideosModelListener {
    private static final String TAG = "VideosAdapter";

    private Context mContext;
    private VideosModel model;
    private ThumbDownloaderManager thumbDownloaderManager;
    /**
     * Cell last bound to each video by getView, so that videoUpdated can refresh one thumbnail in
     * place instead of rebinding the grid.
     */
    private Map<VideoSummary, View> videosViewMap = new HashMap<VideoSummary, View>();
    /**
     * Running loader per video. A newer loader cancels the previous entry, and loaders remove
     * their entry when they finish or are cancelled.
     */
    private Map<VideoSummary, ThumbLoader> videosLoaderMap = new HashMap<VideoSummary, ThumbLoader>();
    private DisplayImageOptions displayImageOptions;

    public VideosAdapter(Context context) {
        mContext = context;
        thumbDownloaderManager = new ThumbDownloaderManager(mContext);
        // Thumbnails are cached in memory and on disk and decoded as RGB_565, which takes two
        // bytes per pixel instead of four. A failed load is given the ic_thumb_failed drawable.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_thumb_failed)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Initializes the process-wide ImageLoader singleton with default settings, which getView
        // then reaches through getInstance.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(mContext).build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);
    }

    public void shutdown() {
        thumbDownloaderManager.shutdown();
    }

    @Override
    public int getCount() {
        // Zero while no model is attached, so the grid stays empty until setVideosModel.
        return model != null ? model.size() : 0;
    }

    /**
     * A model is attached with this adapter as its listener. On null, the current model is
     * unhooked so that it stops calling back. The download manager is handed the same value, null
     * included.
     */
    public void setVideosModel(VideosModel model) {
        if (model != null) {
            this.model = model;
            this.model.setListener(this);
        } else {
            this.model.setListener(null);
            this.model = null;
        }
        thumbDownloaderManager.setModel(model);
    }

    @Override
    public Object getItem(int position) {
        return model.getVideoAtPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View videoView = null;
        // Reuses the recycled cell the grid offers, otherwise inflates view_video.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            videoView = inflater.inflate(R.layout.view_video, null);
        } else {
            videoView = convertView;
        }
        final VideoSummary video = model.getVideoAtPosition(position);
        // Records which cell now shows this video so that videoUpdated can find it later.
        videosViewMap.put(video, videoView);
        TextView videoTitle = (TextView) videoView.findViewById(R.id.view_video_title);
        videoTitle.setText(video.getTitle());

        final ProgressBar progress = (ProgressBar) videoView.findViewById(R.id.view_video_progress);
        final ImageView imageView = (ImageView) videoView.findViewById(R.id.view_video_thumb);
        // Each binding starts with the thumbnail hidden and the spinner shown. The listener below
        // reverses this on success, and on failure it only hides the spinner.
        imageView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        ImageLoader imageLoader = ImageLoader.getInstance();
        String thumbFilePath = video.getThumbFilePath();
        // Uses the downloaded thumbnail file when its path is set and non-empty. Otherwise it falls
        // back to the video's default URL.
        final String url = thumbFilePath != null && thumbFilePath.length() > 0 ? ImageDownloader.Scheme.FILE.wrap(thumbFilePath) : video.getDefaultThumbUrl();
        // Listener bound to this call's own progress bar and image view.
        ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        };

        // Loads url into imageView with the constructor's options. The final null means no
        // download-progress listener.
        imageLoader.displayImage(url, imageView, displayImageOptions, imageLoadingListener, null);

        // A new click listener is set on each bind, so a recycled cell opens the video it now
        // shows.
        videoView.setOnClickListener(new VideoListener(video));

        return videoView;
    }

    /**
     * New videos change the count, so the whole grid is rebound.
     */
    @Override
    public void videosAdded(List<VideoSummary> videos) {
        notifyDataSetChanged();
    }

    @Override
    public void videosRemoved() {
        notifyDataSetChanged();
    }

    /**
     * Called when a video's thumbnail path changes. If a cell is recorded for the video, any
     * loader still running for it is cancelled with interruption, and a new ThumbLoader is started
     * on that cell's image view and spinner. With no recorded cell, the grid is simply rebound so
     * that getView picks up the new path.
     */
    @Override
    public void videoUpdated(VideoSummary video) {
        View videoView = videosViewMap.get(video);
        if (videoView != null) {
            ProgressBar progress = (ProgressBar) videoView.findViewById(R.id.view_video_progress);
            ImageView imageView = (ImageView) videoView.findViewById(R.id.view_video_thumb);
            ThumbLoader existingLoader = videosLoaderMap.get(video);
            if (existingLoader != null) {
                existingLoader.cancel(true);
            }
            ThumbLoader loader = new ThumbLoader(video, imageView, progress);
            videosLoaderMap.put(video, loader);
            loader.execute(null, null, null);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Opens the video that was captured when the cell was bound.
     */
    private class VideoListener implements View.OnClickListener {
        private VideoSummary video;

        public VideoListener(VideoSummary video) {
            this.video = video;
        }

        @Override
        public void onClick(View v) {
            watchYoutubeVideo(video.getId());
        }
    }

    /**
     * Tries the vnd.youtube scheme first, which needs an installed app that handles it. When no
     * activity matches, the ActivityNotFoundException triggers a second attempt with the web watch
     * page for the same id. A failure of that second start is not caught.
     */
    public void watchYoutubeVideo(String id) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
            mContext.startActivity(intent);
        }
    }

    //
    // Background task that schedules the download of a video thumbnail and,
    // when a bitmap is available, shows it in the ImageView
    //
    private class ThumbLoader extends AsyncTask<Void, Void, Void> {
        private VideoSummary video;
        private ImageView iv;
        private ProgressBar progress;
        /**
         * Decoded in doInBackground and applied in onPostExecute on the UI thread. It stays null
         * when no file exists or decoding fails.
         */
        private Bitmap bmp;

        //
        // I pass the reference to the video, to the ImageView to update and
        // to the progress bar to hide
        //
        public ThumbLoader(VideoSummary video, ImageView iv, ProgressBar progress) {
            //
            // Local settings. I need to retain all of these settings throughout the
            // execution of all background tasks
            //
            this.iv = iv;
            this.video = video;
            this.progress = progress;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the map entry is
         * released here as well.
         */
        @Override
        protected void onCancelled(Void result) {
            videosLoaderMap.remove(video);
            Log.debug(TAG, "Loader actually cancelled");
        }

        @Override
        protected void onPostExecute(Void result) {
            //
            // remove the ThumbLoader from the list; I need to do it in any case
            //
            videosLoaderMap.remove(video);

            //
            // on postexecute ONLY if it's NOT cancelled (i.e., if the task finished
            // running under normal conditions!
            //
            if (isCancelled()) {
                Log.debug(TAG, "Loader actually cancelled");
            } else {
                // A null bitmap means a download was scheduled instead, so the cell is left as it
                // is until a later load replaces it.
                if (bmp != null) {
                    //
                    // Set the Bitmap in the ImageView here after the background task has
                    // been executed
                    //
                    iv.setImageBitmap(bmp);
                    iv.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
            }
       }

        @Override
        protected Void doInBackground(Void... arg0) {
            //
            // Check if the background task itself has been cancelled. if a new
            // background task was started before this background task was entitled
            // to complete, this check avoids useless executions for this one
            //
            if (!isCancelled()) {
                // A thumbnail already downloaded is shown from its file.
                String thumbPath = thumbDownloaderManager.getThumbPath(video);
                // decodeFile returns null for a missing or unreadable file, which falls through to
                // the download branch.
                if (thumbPath != null) {
                    bmp = BitmapFactory.decodeFile(thumbPath);
                }
                if (bmp == null) {
                    // Skips scheduling when a download for this video is already pending, so
                    // repeated binds or updates do not queue duplicates.
                    if (!thumbDownloaderManager.isDownloadScheduled(video)) {
                        // The guard avoids building the message string when debug logging is off.
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG, "Downloading thumbnail for " + video.getId());
                        }
                        try {
                            thumbDownloaderManager.download(video);
                        } catch (IOException ioe) {
                            // A failed request is only logged, and bmp stays null.
                            Log.error(TAG, "Cannot download thumbnail", ioe);
                        }
                    }
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG, "Setting bitmap for video " + video.getId());
                    }
                }
            }
            return null;
        }
    }
}
