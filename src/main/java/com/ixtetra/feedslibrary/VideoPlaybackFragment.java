/*
 * Takes the video view held by VideoPlaybackActivity, moves it into this fragment and starts
 * playback.
 */
package com.ixtetra.feedslibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Shows and starts the video held by VideoPlaybackActivity.
 */
public class VideoPlaybackFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VideoView videoView = VideoPlaybackActivity.getVideoView();
		if (videoView == null) {
			// With no video held, the fragment has no view.
			return null;
		}
		// A view can have only one parent, so it is first detached from where it was shown.
		if (videoView.getParent() != null) {
			((ViewGroup) videoView.getParent()).removeView(videoView);
		}
		videoView.start();
		return videoView;
	}
}
