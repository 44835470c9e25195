package com.ixtetra.feedslibrary;

import android.os.Bundle;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Plays, full screen, the video that a news page's WebView handed over through
 * setActivityStaticView. Closing it gives the video back to the page.
 */
public class VideoPlaybackActivity extends SherlockFragmentActivity {

	private static VideoView videoView;
	private static CustomViewCallback callback;

	public static void setActivityStaticView(VideoView view, CustomViewCallback viewCallback) {
		videoView = view;
		callback = viewCallback;
	}

	static VideoView getVideoView() {
		return videoView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new VideoPlaybackFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing() && callback != null) {
			callback.onCustomViewHidden();
			videoView = null;
			callback = null;
		}
	}
}
