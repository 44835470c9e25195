/*
 * Pairs one tournament with the ordered list of its match days and carries both across Android
 * parcels. Days are added with addDay, and getDays returns the stored list itself rather than a
 * copy.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TournamentCalendar implements Parcelable {

    private Tournament tournament;
    private List<Day> days = new ArrayList<Day>();

    public TournamentCalendar() {
    }

    public TournamentCalendar(Parcel in) {
        // Read order must match writeToParcel: the tournament first, then the days, which readList
        // appends to the empty list.
        this.tournament = in.readParcelable(getClass().getClassLoader());
        in.readList(days, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // With flags 0 the tournament is written with no special handling; a null tournament is
        // written as null and read back as null.
        out.writeParcelable(tournament, 0);
        out.writeList(days);
    }

    public Tournament getTournament() {
        return tournament;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }

    public List<Day> getDays() {
        return days;
    }

    public void addDay(Day day) {
        days.add(day);
    }

    public static final Parcelable.Creator<TournamentCalendar> CREATOR = new Parcelable.Creator<TournamentCalendar>() {
        @Override
        public TournamentCalendar createFromParcel(Parcel in) {
            return new TournamentCalendar(in);
        }

        @Override
        public TournamentCalendar[] newArray(int size) {
            return new TournamentCalendar[size];
        }
    };
}
