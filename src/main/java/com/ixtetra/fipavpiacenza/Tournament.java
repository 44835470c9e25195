/*
 * Carries a tournament's guid and name between screens as a Parcelable, and compares tournaments
 * by guid alone.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tournament of a season.
 */
public class Tournament implements Parcelable {

	private String guid;
	private String name;

	public Tournament() {
	}

	/**
	 * Reads the two strings in the order writeToParcel writes them; swapping either side would
	 * swap guid and name.
	 */
	public Tournament(Parcel in) {
		guid = in.readString();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(guid);
		out.writeString(name);
	}

	public static final Parcelable.Creator<Tournament> CREATOR = new Parcelable.Creator<Tournament>() {
		public Tournament createFromParcel(Parcel in) {
			return new Tournament(in);
		}

		public Tournament[] newArray(int size) {
			return new Tournament[size];
		}
	};

	/**
	 * Equal when the guids are equal, so lists find the same item coming from another load.
	 */
	@Override
	public boolean equals(Object o) {
		// Two tournaments with null guids count as equal, whatever their names.
		return (o instanceof Tournament) && (guid == null ? ((Tournament) o).guid == null : guid.equals(((Tournament) o).guid));
	}

	@Override
	public int hashCode() {
		// Hashes the guid only, matching equals, so equal tournaments give the same hash code.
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
}
