/*
 * Holds a match and derives its result from its sets. The sets array always has five non-null
 * entries, each numbered by its position; both constructors fill it and setSet keeps it so.
 * getNumSets counts the played sets from the front, and computeScore turns them into sets won,
 * overwriting any score stored with the score setters. The Parcel constructor and writeToParcel
 * must list the fields in the same order with the five sets last, so a field added to one must be
 * added to the other at the same place.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A match of a tournament: teams, date in epoch seconds, venue, the sets won by each team and the
 * scores of up to five sets. It is Parcelable so it can be passed in Intents and Bundles.
 */
public class Match implements Parcelable {

	/**
	 * Fixes the size of the sets array, so an index outside 0 to 4 passed to getSet or setSet
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_SETS = 5;

	private String guid;
	private String tournament;
	private String num;
	private String homeTeamName;
	private String guestTeamName;
	private long date;
	private int homeTeamScore;
	private int guestTeamScore;
	private String locationName;
	private String locationStreet;
	private String locationStreetNumber;
	private String locationCity;
	private String locationProvince;
	private String locationLat;
	private String locationLng;
	private VolleySet[] sets = new VolleySet[MAX_SETS];

	public Match() {
		// Fills every slot, so loops over the array such as getNumSets and writeToParcel never
		// meet null.
		for (int i = 0; i < MAX_SETS; i++) {
			setSet(i, new VolleySet());
		}
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public Match(Parcel in) {
		guid = in.readString();
		tournament = in.readString();
		num = in.readString();
		homeTeamName = in.readString();
		guestTeamName = in.readString();
		date = in.readLong();
		homeTeamScore = in.readInt();
		guestTeamScore = in.readInt();
		locationName = in.readString();
		locationStreet = in.readString();
		locationStreetNumber = in.readString();
		locationCity = in.readString();
		locationProvince = in.readString();
		locationLat = in.readString();
		locationLng = in.readString();
		// Each set reads its own part of the parcel, and setSet numbers it from its slot.
		for (int i = 0; i < MAX_SETS; i++) {
			setSet(i, new VolleySet(in));
		}
	}

	@Override
	public int describeContents() {
		// None of the written fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(guid);
		out.writeString(tournament);
		out.writeString(num);
		out.writeString(homeTeamName);
		out.writeString(guestTeamName);
		out.writeLong(date);
		out.writeInt(homeTeamScore);
		out.writeInt(guestTeamScore);
		out.writeString(locationName);
		out.writeString(locationStreet);
		out.writeString(locationStreetNumber);
		out.writeString(locationCity);
		out.writeString(locationProvince);
		out.writeString(locationLat);
		out.writeString(locationLng);
		// Sets go last, one after the other, each written by VolleySet itself, and all five are
		// written even when fewer were played.
		for (int i = 0; i < MAX_SETS; i++) {
			sets[i].writeToParcel(out, flags);
		}
	}

	/**
	 * Android looks up this static field by name to rebuild a Match from a Parcel, for example
	 * when it arrives as an Intent extra.
	 */
	public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
		public Match createFromParcel(Parcel in) {
			return new Match(in);
		}

		public Match[] newArray(int size) {
			return new Match[size];
		}
	};

	/**
	 * Returns the set at the zero-based index, numbered index + 1. It is never null for 0 to 4.
	 */
	public VolleySet getSet(int index) {
		return sets[index];
	}

	public void setSet(int index, VolleySet set) {
		// Numbers the set from its slot, so a set put at index 2 becomes number 3. A null set
		// throws NullPointerException here, before the array changes.
		set.setNumber(index + 1);
		sets[index] = set;
	}

	/**
	 * Counts the leading sets that were played: the count stops at the first 0-0 set.
	 */
	public int getNumSets() {
		int num = 0;
		// Example: sets 25-20, 18-25, 0-0, 25-15 give 2, because the third set ends the count and
		// the fourth is never reached; five played sets stop at MAX_SETS.
		while (num < MAX_SETS && (sets[num].getHomeTeamScore() != 0 || sets[num].getGuestTeamScore() != 0)) {
			num++;
		}
		return num;
	}

	/**
	 * Sets the match score to the number of played sets won by each team.
	 */
	public void computeScore() {
		int home = 0;
		int guest = 0;
		int played = getNumSets();
		// Only the sets counted by getNumSets are scored, and a played set with equal scores, such
		// as 24-24, counts for neither team. Example: 25-20, 22-25, 25-23 gives 2 to 1.
		for (int i = 0; i < played; i++) {
			if (sets[i].getHomeTeamScore() > sets[i].getGuestTeamScore()) {
				home++;
			} else if (sets[i].getGuestTeamScore() > sets[i].getHomeTeamScore()) {
				guest++;
			}
		}
		homeTeamScore = home;
		guestTeamScore = guest;
	}

	private static int parseScore(String score) {
		try {
			// Surrounding blanks are trimmed, so " 3 " gives 3. A null score throws inside the try
			// and gives 0, just as "3a" does.
			return Integer.parseInt(score.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTournament() {
		return tournament;
	}

	public void setTournament(String tournament) {
		this.tournament = tournament;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getHomeTeamName() {
		return homeTeamName;
	}

	public void setHomeTeamName(String homeTeamName) {
		this.homeTeamName = homeTeamName;
	}

	public String getGuestTeamName() {
		return guestTeamName;
	}

	public void setGuestTeamName(String guestTeamName) {
		this.guestTeamName = guestTeamName;
	}

	/**
	 * The match date in seconds since the epoch.
	 */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getHomeTeamScore() {
		return homeTeamScore;
	}

	/**
	 * A score that is not a number counts as 0.
	 */
	public void setHomeTeamScore(String score) {
		homeTeamScore = parseScore(score);
	}

	public int getGuestTeamScore() {
		return guestTeamScore;
	}

	public void setGuestTeamScore(String score) {
		guestTeamScore = parseScore(score);
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLocationStreet() {
		return locationStreet;
	}

	public void setLocationStreet(String locationStreet) {
		this.locationStreet = locationStreet;
	}

	public String getLocationStreetNumber() {
		return locationStreetNumber;
	}

	public void setLocationStreetNumber(String locationStreetNumber) {
		this.locationStreetNumber = locationStreetNumber;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}

	public String getLocationProvince() {
		return locationProvince;
	}

	public void setLocationProvince(String locationProvince) {
		this.locationProvince = locationProvince;
	}

	public String getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(String locationLat) {
		this.locationLat = locationLat;
	}

	public String getLocationLng() {
		return locationLng;
	}

	public void setLocationLng(String locationLng) {
		this.locationLng = locationLng;
	}
}
