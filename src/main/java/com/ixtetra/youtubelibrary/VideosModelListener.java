/*
 * Callbacks a VideosModel makes when its list or a video's thumbnail changes.
 */
package com.ixtetra.youtubelibrary;

import java.util.List;

public interface VideosModelListener {
    void videosAdded(List<VideoSummary> videos);
    void videosRemoved();
    void videoUpdated(VideoSummary video);
}
