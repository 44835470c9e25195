/*
 * Score of a single volleyball set: its number plus the home and guest team points, with plain
 * getters and setters and Android parcel support.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

public class VolleySet implements Parcelable{

	private int setNumber;
	private int homeTeamScore;
	private int guestTeamScore;
	
	public VolleySet() {
		
	}

	public VolleySet(Parcel in) {
		// Fields are read in the order writeToParcel writes them: number, home score, guest score.
		// Changing one order without the other swaps the values.
		setNumber = in.readInt();
		homeTeamScore = in.readInt();
		guestTeamScore = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(setNumber);
		dest.writeInt(homeTeamScore);
		dest.writeInt(guestTeamScore);
	}
	
	public void setNumber(int number) {
	    setNumber = number;
	}
	
	public int getNumber() {
	    return setNumber;
	}

    public void setHomeTeamScore(int score) {
		homeTeamScore = score;
	}

    public int getHomeTeamScore() {
        return homeTeamScore;
    }
    
	public void setGuestTeamScore(int score) {
		guestTeamScore = score;
	}

    public int getGuestTeamScore() {
        return guestTeamScore;
    }
	
    /**
     * Declared with a raw Creator type; createFromParcel still builds VolleySet objects through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VolleySet createFromParcel(Parcel in) {
            return new VolleySet(in);
        }

        public VolleySet[] newArray(int size) {
            return new VolleySet[size];
        }
    };
}
