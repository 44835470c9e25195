package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A season of the federation. The latest one is the one shown first when picking a tournament.
 */
public class Season implements Parcelable {

	private String guid;
	private String name;
	private boolean latest;

	public Season() {
	}

	public Season(Parcel in) {
		guid = in.readString();
		name = in.readString();
		latest = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(guid);
		out.writeString(name);
		out.writeInt(latest ? 1 : 0);
	}

	public static final Parcelable.Creator<Season> CREATOR = new Parcelable.Creator<Season>() {
		public Season createFromParcel(Parcel in) {
			return new Season(in);
		}

		public Season[] newArray(int size) {
			return new Season[size];
		}
	};

	/**
	 * Equal when the guids are equal, so lists find the same item coming from another load.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Season) && (guid == null ? ((Season) o).guid == null : guid.equals(((Season) o).guid));
	}

	@Override
	public int hashCode() {
		return guid == null ? 0 : guid.hashCode();
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}
}
