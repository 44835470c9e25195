/*
 * Carries a channel playlist's id, title, description and thumbnail URL as a Parcelable, so it can
 * be passed in Intents and Bundles; only the id and the title have getters.
 */
package com.ixtetra.youtubelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist of the channel.
 */
public class Playlist implements Parcelable {

	private String id;
	private String title;
	private String description;
	private String thumbUrl;

	public Playlist() {
	}

	/**
	 * Reads the four strings in the order writeToParcel writes them: id, title, description,
	 * thumbnail URL.
	 */
	public Playlist(Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		thumbUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(description);
		out.writeString(thumbUrl);
	}

	/**
	 * Android finds this static field by name when it rebuilds a Playlist from a Parcel.
	 */
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		public Playlist createFromParcel(Parcel in) {
			return new Playlist(in);
		}

		public Playlist[] newArray(int size) {
			return new Playlist[size];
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

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}
