/*
 * Holds one round of a tournament, with its number, phase and matches, and can travel in a Parcel.
 * estimateDate derives a single representative date for the round from its matches' dates, or null
 * when they are too few or too scattered.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Day implements Parcelable {
	private String dayNumber;
	private String phase;
	private List<Match> matches = new ArrayList<Match>();

	public Day() {

	}

	public Day(Parcel in) {
		dayNumber = in.readString();
		phase = in.readString();
		// Fields are read in the same order writeToParcel writes them; changing one order without
		// the other corrupts every read.
		in.readList(this.matches, getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(dayNumber);
		out.writeString(phase);
		out.writeList(matches);
	}

	public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
		public Day createFromParcel(Parcel in) {
			return new Day(in);
		}

		public Day[] newArray(int size) {
			return new Day[size];
		}
	};

	public void setDayNumber(String dayNumber) {
		this.dayNumber = dayNumber;
	}

	public String getDayNumber() {
		return this.dayNumber;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getPhase() {
		return phase;
	}

	public void addMatch(Match match) {
		this.matches.add(match);
	}

	public List<Match> getMatches() {
		return matches;
	}

	/**
	 * Returns null for fewer than two matches, and otherwise only when the dates cluster around
	 * the first estimate; see the majority check below.
	 */
	public Long estimateDate() {
		Long date = null;
		if (matches.size() >= 2) {
			Float averageDate = 0f;
			Long maxDate = 0L;
			Long minDate = Long.MAX_VALUE;
			for (Match match : matches) {
				Long matchDate = match.getDate();
				if (matchDate > maxDate) {
					maxDate = matchDate;
				}
				if (matchDate < minDate) {
					minDate = matchDate;
				}
				averageDate += matchDate;
			}
			// With more than two matches, the earliest and latest dates are dropped so a single
			// outlier cannot shift the centre. For dates 0, 86400, 172800 and 10000000, the trimmed
			// mean is 129600. Two matches take the plain mean.
			if (matches.size() > 2) {
				averageDate -= minDate;
				averageDate -= maxDate;
				averageDate /= (matches.size() - 2);
			} else {
				averageDate /= matches.size();
			}

			// Match are at most 4 days from each other
			Long limitDiff = 4 * 24 * 3600L;
			// The window is four days each side of the first estimate, counting dates in seconds.
			Long beginThreshold = averageDate.longValue() - limitDiff;
			Long endThreshold = averageDate.longValue() + limitDiff;

			averageDate = 0f;
			int totalMatchesInTheRightInterval = 0;
			for (Match match : matches) {
				Long matchDate = match.getDate();
				if ((matchDate >= beginThreshold)
						&& (matchDate <= endThreshold)) {
					averageDate += matchDate;
					totalMatchesInTheRightInterval++;
				}
			}
			// The window must hold more than half the matches. Continuing the example above, the
			// window 129600 ± 345600 holds 0, 86400 and 172800; 3 > 2, so the result is their
			// mean, 86400. With a two-and-two split nothing is returned.
			if (totalMatchesInTheRightInterval > (matches.size() / 2)) {
				date = (long) (averageDate / totalMatchesInTheRightInterval);
			}
		}

		return date;
	}
}
