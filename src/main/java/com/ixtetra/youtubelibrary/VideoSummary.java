/*
 * Carries one video's six string fields across Android component and process boundaries as a
 * Parcelable. The Parcel constructor reads the fields in the same fixed order that writeToParcel
 * writes them. CREATOR is the field through which the platform rebuilds instances, whether singly
 * or as arrays.
 */
package com.ixtetra.youtubelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the channel or of a playlist: id, title, kind, publication date, the remote thumbnail and
 * the local file it was saved to.
 */
public class VideoSummary implements Parcelable {

	private String id;
	private String title;
	private String type;
	private String pubDate;
	private String defaultThumbUrl;
	private String thumbFilePath;

	public VideoSummary() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
	 * field on one side only would shift every later value into the wrong field.
	 */
	public VideoSummary(Parcel in) {
		id = in.readString();
		title = in.readString();
		type = in.readString();
		pubDate = in.readString();
		defaultThumbUrl = in.readString();
		thumbFilePath = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero because the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(type);
		out.writeString(pubDate);
		out.writeString(defaultThumbUrl);
		out.writeString(thumbFilePath);
	}

	/**
	 * Android finds this public static field by its name when it unparcels the class, so the name
	 * must stay CREATOR.
	 */
	public static final Parcelable.Creator<VideoSummary> CREATOR = new Parcelable.Creator<VideoSummary>() {
		public VideoSummary createFromParcel(Parcel in) {
			return new VideoSummary(in);
		}

		public VideoSummary[] newArray(int size) {
			return new VideoSummary[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getDefaultThumbUrl() {
		return defaultThumbUrl;
	}

	public void setDefaultThumbUrl(String defaultThumbUrl) {
		this.defaultThumbUrl = defaultThumbUrl;
	}

	public String getThumbFilePath() {
		return thumbFilePath;
	}

	public void setThumbFilePath(String thumbFilePath) {
		this.thumbFilePath = thumbFilePath;
	}
}
