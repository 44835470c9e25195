/*
 * Holds a list of seasons and, for each season id, the tournaments that belong to it, and carries
 * both across Android parcels. Seasons are appended in order, and tournament lists are keyed by
 * whatever string the caller passes; merge uses each season's getGuid as that key. merge folds
 * another instance in without replacing anything already held, so data added earlier wins over
 * data merged later.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeasonsAndTournaments implements Parcelable {

    /**
     * Keeps insertion order; duplicates are filtered only in merge, by Season equality.
     */
    private ArrayList<Season> seasons = new ArrayList<Season>();
    /**
     * The map is also the lock object for getTournaments and addTournaments.
     */
    private HashMap<String, ArrayList<Tournament>> tournaments = new HashMap<String, ArrayList<Tournament>>();

    public SeasonsAndTournaments() {
    }

    public SeasonsAndTournaments(Parcel in) {
        // Reads must mirror writeToParcel's order: the seasons list first, then the map; readList
        // appends into the empty list created above.
        in.readList(seasons, getClass().getClassLoader());
        // Replaces the initial empty map with the map read from the parcel.
        this.tournaments = in.readHashMap(getClass().getClassLoader());
    }

    public void addSeason(Season season) {
        seasons.add(season);
    }

    public ArrayList<Season> getSeasons() {
        return seasons;
    }

    public List<Tournament> getTournaments(String seasonId) {
        synchronized (tournaments) {
            // Returns null when no list was ever added for that season id.
            return tournaments.get(seasonId);
        }
    }

    public void addTournaments(String seasonId, ArrayList<Tournament> tournamentsList) {
        synchronized (tournaments) {
            // A second call with the same id replaces the earlier list.
            tournaments.put(seasonId, tournamentsList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(seasons);
        out.writeMap(tournaments);
    }

    public void merge(SeasonsAndTournaments other) {
        if (other != null) {
            ArrayList<Season> otherSeasons = other.getSeasons();
            for (Season otherSeason : otherSeasons) {
                // Relies on Season equality, so a season already present is not added a second
                // time.
                if (!seasons.contains(otherSeason)) {
                    seasons.add(otherSeason);
                }
            }
            // Walks the other instance's seasons, not the merged list, so only ids the other
            // instance knows are looked at.
            for (Season season : otherSeasons) {
                List<Tournament> others = other.getTournaments(season.getGuid());
                if (others != null) {
                    List<Tournament> mine = getTournaments(season.getGuid());
                    // An existing list for the id is kept as is; the other instance's tournaments
                    // are not appended to it.
                    if (mine == null) {
                        // A fresh list is filled, so later adds or removals on the other
                        // instance's list do not show up here.
                        ArrayList<Tournament> myNewTournaments = new ArrayList<Tournament>();
                        myNewTournaments.addAll(others);
                        tournaments.put(season.getGuid(), myNewTournaments);
                    }
                }
            }
        }
    }

    public static final Parcelable.Creator<SeasonsAndTournaments> CREATOR = new Parcelable.Creator<SeasonsAndTournaments>() {
        @Override
        public SeasonsAndTournaments createFromParcel(Parcel in) {
            return new SeasonsAndTournaments(in);
        }

        @Override
        public SeasonsAndTournaments[] newArray(int size) {
            return new SeasonsAndTournaments[size];
        }
    };
}
