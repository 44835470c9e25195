/*
 * Unit checks on the model classes behind the calendar and result reporting. They cover how a
 * day's date is estimated from its matches, how scores are parsed and counted from sets, and how
 * two season and tournament collections merge. The helpers build bare matches that carry only a
 * date and group them into a day.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the calendar, the match and the tournament picker rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

	private static Match match(long date) {
		Match match = new Match();
		match.setDate(date);
		return match;
	}

	private static Day day(long... dates) {
		Day day = new Day();
		for (long date : dates) {
			day.addMatch(match(date));
		}
		return day;
	}

	@Test
	public void dayDateIsTheMeanOfTheMatchesNearTheCentre() {
		// The 10000000 outlier is left out, and the other three average to (0 + 86400 + 172800) /
		// 3 = 86400.
		assertEquals(Long.valueOf(86400), day(0, 86400, 172800, 10000000).estimateDate());
		// A single match gives no estimate at all.
		assertNull(day(1000).estimateDate());
		// two matches: the plain mean of both
		assertEquals(Long.valueOf(1043200), day(1000000, 1086400).estimateDate());
		// no majority within four days of the centre
		assertNull(day(0, 100 * 86400L, 200 * 86400L, 300 * 86400L).estimateDate());
	}

	@Test
	public void scoresAndSets() {
		Match match = new Match();
		match.setHomeTeamScore("x");
		match.setGuestTeamScore(" 2 ");
		// "x" is not a number and reads as 0, while " 2 " is trimmed and reads as 2.
		assertEquals(0, match.getHomeTeamScore());
		assertEquals(2, match.getGuestTeamScore());

		int[][] sets = { { 25, 20 }, { 18, 25 }, { 25, 23 }, { 0, 0 }, { 15, 10 } };
		for (int i = 0; i < sets.length; i++) {
			VolleySet set = new VolleySet();
			set.setHomeTeamScore(sets[i][0]);
			set.setGuestTeamScore(sets[i][1]);
			match.setSet(i, set);
		}
		// The 0-0 fourth set ends the count, so only three sets are played and the 15-10 fifth set
		// is ignored.
		assertEquals(3, match.getNumSets());
		assertEquals(5, match.getSet(4).getNumber());
		match.computeScore();
		// Of those three sets, home wins the first and third and guest the second. That gives 2-1,
		// not the 3-1 that counting the fifth set would give.
		assertEquals(2, match.getHomeTeamScore());
		assertEquals(1, match.getGuestTeamScore());
		// A fresh match already holds numbered sets, and each set's number is its index plus one.
		assertEquals(4, new Match().getSet(3).getNumber());
	}

	@Test
	public void mergeAddsNewSeasonsAndKeepsKnownTournaments() {
		SeasonsAndTournaments mine = new SeasonsAndTournaments();
		Season current = new Season();
		current.setGuid("s1");
		mine.addSeason(current);
		ArrayList<Tournament> known = new ArrayList<Tournament>();
		known.add(new Tournament());
		mine.addTournaments("s1", known);

		SeasonsAndTournaments other = new SeasonsAndTournaments();
		Season sameAgain = new Season();
		sameAgain.setGuid("s1");
		Season older = new Season();
		older.setGuid("s0");
		other.addSeason(sameAgain);
		other.addSeason(older);
		other.addTournaments("s1", new ArrayList<Tournament>());
		ArrayList<Tournament> olderTournaments = new ArrayList<Tournament>();
		olderTournaments.add(new Tournament());
		olderTournaments.add(new Tournament());
		other.addTournaments("s0", olderTournaments);

		// s1 is in both collections and is kept once, while s0 is added. s1 keeps its one known
		// tournament instead of taking the other side's empty list.
		mine.merge(other);
		List<Season> seasons = mine.getSeasons();
		assertEquals(2, seasons.size());
		assertEquals(1, mine.getTournaments("s1").size());
		assertEquals(2, mine.getTournaments("s0").size());
	}
}
