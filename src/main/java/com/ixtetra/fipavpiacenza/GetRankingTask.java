/*
 * Loads the ranking of one tournament in the background: it requests get_ranking.php with the
 * tournament id, parses the "ranking" array and builds a Ranking of Team objects, each with points
 * and matches played. Each team is first added to the Ranking, which creates its empty
 * RankingInfo, and that info is then looked up by the team's guid and filled. Any request or
 * parsing exception is logged and the loader returns null. The HTTP client is shut down in every
 * case.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetRankingTask extends AsyncTaskLoader<Ranking> {
	
	private static final String TAG = "GetRankingTask";

	private String tournamentId;
	
	public GetRankingTask(Context context, boolean superlega) {
		super(context);
	}

	/**
	 * Call this before the loader runs; loadInBackground appends the value to the query.
	 */
	public void setTournamentId(String tournamentId) {
		this.tournamentId = tournamentId;
	}

	@Override
	public Ranking loadInBackground() {

		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			Configuration configuration = Configuration.getInstance(getContext());

			// Builds the URI.
			StringBuilder uriSb = new StringBuilder(configuration.getServiceUrl());
			uriSb.append("/mob/get_ranking.php");
			// Example: with tournament id 7, the request path ends in
			// /mob/get_ranking.php?tournament_id=7.
			uriSb.append("?tournament_id=").append(tournamentId);

			// get the ranking and decode the result
			NetworkRequestHandler nrh = new NetworkRequestHandler();
			String rankingString = nrh.performRequest(httpClient, uriSb.toString());

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Received ranking from server " + rankingString);
			}

			Ranking ranking = new Ranking();
			JSONObject jsoRanking = new JSONObject(rankingString);
			if (jsoRanking.has("ranking")) {
				JSONArray jsaTeams = jsoRanking.getJSONArray("ranking");
				// Teams are added in the order the server lists them, which is the order
				// getRanking later returns.
				for (int i = 0; i < jsaTeams.length(); i++) {
					JSONObject jsoTeam = jsaTeams.getJSONObject(i);

					Team team = new Team();
					if (jsoTeam.has("id")) {
						team.setGuid(jsoTeam.getString("id"));
					}
					if (jsoTeam.has("name")) {
						team.setName(jsoTeam.getString("name"));
					}

					// This must come before getRankingInfo, because addTeam creates the info entry
					// keyed by the team's guid; teams that share a guid share the entry put last.
					ranking.addTeam(team);

					// get the ranking info and store it
					Ranking.RankingInfo rankingInfo = ranking.getRankingInfo(team);
					// Guards against a missing info entry, so points and played are simply skipped
					// if the lookup finds nothing.
					if (rankingInfo != null) {
						if (jsoTeam.has("points")) {
							rankingInfo.setPoints(jsoTeam.getString("points"));
						}
						if (jsoTeam.has("num_played")) {
							rankingInfo.setPlayed(jsoTeam.getString("num_played"));
						}
					}
				}
			}

			return ranking;
		} catch (Exception ex) {
			Log.error(TAG, "Cannot get ranking", ex);
			// A bad response or a network failure gives null rather than a partly filled ranking.
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
