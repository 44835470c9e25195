/*
 * Holds the ordered videos shown by the grid and tells a single listener when videos are added or
 * cleared or a thumbnail is set. size, lookup, add and clear lock the list, but the listener is
 * called outside the lock on the caller's thread. Only the list is parcelled, so a restored model
 * has no listener until one is set.
 */
package com.ixtetra.youtubelibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideosModel implements Parcelable {
    private List<VideoSummary> model = new ArrayList<VideoSummary>();
    private VideosModelListener listener;

    public VideosModel() {
    }

    public VideosModel(Parcel in) {
        in.readList(model, VideoSummary.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VideosModel createFromParcel(Parcel in) {
            return new VideosModel(in);
        }

        public VideosModel[] newArray(int size) {
            return new VideosModel[size];
        }
    };

    public void clear() {
        synchronized (model) {
            model.clear();
        }
        if (listener != null) {
            listener.videosRemoved();
        }
    }

    public void setListener(VideosModelListener listener) {
        this.listener = listener;
    }

    public void addVideos(List<VideoSummary> newVideos) {
        synchronized (model) {
            model.addAll(newVideos);
        }
        if (listener != null) {
            listener.videosAdded(newVideos);
        }
    }

    public void setVideoThumbnail(VideoSummary video, String thumbPath) {
        // The path is set on the video object itself, so every holder of that VideoSummary sees
        // it.
        video.setThumbFilePath(thumbPath);
        if (listener != null) {
            listener.videoUpdated(video);
        }
    }

    public int size() {
        synchronized (model) {
            return model.size();
        }
    }

    public VideoSummary getVideoAtPosition(int idx) {
        synchronized (model) {
            VideoSummary result = null;
            // An index at or past the end gives null instead of throwing.
            if (idx < model.size()) {
                result = model.get(idx);
            } else {
                result = null;
            }
            return result;
        }
    }
}
