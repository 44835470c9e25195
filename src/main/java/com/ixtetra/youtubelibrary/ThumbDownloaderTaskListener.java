/*
 * Callbacks through which a thumbnail download reports its file or its failure.
 */
package com.ixtetra.youtubelibrary;

public interface ThumbDownloaderTaskListener {
	
	void onDownloadCompleted(VideoSummary video, String fileName);
	void onDownloadFailed(VideoSummary video);

}
