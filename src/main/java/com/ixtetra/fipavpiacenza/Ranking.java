/*
 * Holds one championship's standings as a list of teams in insertion order, plus a RankingInfo per
 * team keyed by the team's guid. addTeam creates an empty RankingInfo, and callers fetch it
 * through getRankingInfo to fill in points and matches played.
 */
package com.ixtetra.fipavpiacenza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data structure to keep the ranking for a single championship
 * 
 */
public class Ranking {

	private List<Team> teams;
	/**
	 * Keyed by team guid, so lookups depend on the guid and not on the Team object.
	 */
	private HashMap<String, RankingInfo> rankingInfo;
	
	public Ranking() {
		teams = new ArrayList<Team>();
		rankingInfo = new HashMap<String, RankingInfo>();
	}
	
	public void addTeam(Team team) {
		teams.add(team);
		RankingInfo ri = new RankingInfo();
		// A second team with the same guid replaces the earlier entry, and both teams then return
		// the new info.
		rankingInfo.put(team.getGuid(), ri);
	}
	
	public List<Team> getRanking() {
		// Returns the internal list itself, so changes made by callers change the ranking.
		return teams;
	}
	
	public RankingInfo getRankingInfo(Team team) {
		return rankingInfo.get(team.getGuid());
	}
	
	public class RankingInfo {
		private String points;
		private String played;
		
		public String getPoints() {
			return points;
		}
		public void setPoints(String points) {
			this.points = points;
		}
		public String getPlayed() {
			return played;
		}
		public void setPlayed(String played) {
			this.played = played;
		}
	}
}
