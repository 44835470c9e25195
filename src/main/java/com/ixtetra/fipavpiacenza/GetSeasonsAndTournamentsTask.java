/*
 * Loads the list of seasons and the tournaments of one season in the background. With no season
 * set, it fetches every season, picks the one flagged latest and then fetches that season's
 * tournaments. With a season set, it records only that season and fetches its tournaments. Both
 * requests share one HttpClient, which is shut down at the end. Any exception is logged and the
 * loader returns null, so callers never receive half a result.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the list of seasons and tournaments.
 * 
 */
public class GetSeasonsAndTournamentsTask extends AsyncTaskLoader<SeasonsAndTournaments> {
	
	private static final String TAG = "GetSeasonsAndTournaments";

	/**
	 * Null means a first load, where the season list itself must be fetched; a set value skips
	 * that request.
	 */
	private Season season;
	
	public GetSeasonsAndTournamentsTask(Context context) {
		super(context);
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	@Override
	public SeasonsAndTournaments loadInBackground() {

		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			SeasonsAndTournaments seasonsAndTournaments = new SeasonsAndTournaments();
			
			if (season == null) {
				// first get all seasons
				Season latestSeason = getSeasons(httpClient, seasonsAndTournaments);
				// If no season is flagged latest, the result holds only the season list and no
				// tournaments.
				if (latestSeason != null) {
					// then get tournaments related to latest season
					ArrayList<Tournament> tournaments = getSeasonTournaments(latestSeason.getGuid(), httpClient);
					seasonsAndTournaments.addTournaments(latestSeason.getGuid(), tournaments);
				}
			} else {
				// we have a season already selected! just need to fill data structure
				
				seasonsAndTournaments.addSeason(season);
				// then get tournaments related to season
				ArrayList<Tournament> tournaments = getSeasonTournaments(season.getGuid(), httpClient);
				// Tournaments are stored under the selected season's guid, the same keying as in
				// the branch above.
				seasonsAndTournaments.addTournaments(season.getGuid(), tournaments);
			}

			return seasonsAndTournaments;
		} catch (Exception ex) {
			Log.error(TAG, "Cannot get list of tournaments", ex);
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	
	/**
	 * Adds every parsed season to seasonsAndTournaments in server order and returns the last one
	 * flagged latest; if the second and third seasons are both flagged, the third is returned.
	 * Exceptions propagate to loadInBackground.
	 */
	private Season getSeasons(HttpClient httpClient, SeasonsAndTournaments seasonsAndTournaments) throws Exception {
		// Builds the URI.
		Configuration configuration = Configuration.getInstance(getContext());
		StringBuilder uriSb = new StringBuilder(configuration.getServiceUrl());
		uriSb.append("/mob/get_seasons.php");

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Requesting calendar at URL " + uriSb.toString());
		}

		// get the seasons and decode the result
		NetworkRequestHandler nrh = new NetworkRequestHandler();
		String seasonsString = nrh.performRequest(httpClient, uriSb.toString());

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Received seasons from server " + seasonsString);
		}

		Season latestSeason = null;

		JSONObject jsoSeasons = new JSONObject(seasonsString);
		// A response without a "seasons" key adds nothing and returns null, which leads the caller
		// to skip the tournament request.
		if (jsoSeasons.has("seasons")) {
			JSONArray jsaSeasons = jsoSeasons.getJSONArray("seasons");
			for (int i = 0; i < jsaSeasons.length(); i++) {
				JSONObject jsoSeason = jsaSeasons.getJSONObject(i);

				// instantiate season object
				Season season = new Season();
				if (jsoSeason.has("id")) {
					season.setGuid(jsoSeason.getString("id"));
				}
				if (jsoSeason.has("name")) {
					season.setName(jsoSeason.getString("name"));
				}
				if (jsoSeason.has("latest")) {
					// A value that is neither a boolean nor the text true or false throws and ends
					// the whole load with null.
					season.setLatest(jsoSeason.getBoolean("latest"));
				}

				// if this season is marked as latest, remember it
				if (season.isLatest()) {
					// A later season flagged latest replaces an earlier one.
					latestSeason = season;
				}

				seasonsAndTournaments.addSeason(season);
			}
		}
		
		return latestSeason;
	}
	
	
	/**
	 * Returns the season's tournaments in server order, or an empty list when the response has no
	 * "tournaments" key; request and parse errors are thrown to the caller.
	 */
	private ArrayList<Tournament> getSeasonTournaments(String seasonId, HttpClient httpClient) throws Exception {
		// Builds the URI.
		Configuration configuration = Configuration.getInstance(getContext());
		StringBuilder uriSb = new StringBuilder(configuration.getServiceUrl());
		uriSb.append("/mob/get_tournaments.php");
		// Example: with season id 3, the request path ends in
		// /mob/get_tournaments.php?season_id=3.
		uriSb.append("?season_id=").append(seasonId);

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Requesting calendar at URL " + uriSb.toString());
		}

		// get the tournaments and decode the result
		NetworkRequestHandler nrh = new NetworkRequestHandler();
		String tournamentsString = nrh.performRequest(httpClient, uriSb.toString());

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Received tournaments from server " + tournamentsString);
		}

		ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
		JSONObject jsoTournaments = new JSONObject(tournamentsString);
		if (jsoTournaments.has("tournaments")) {
			JSONArray jsaTournaments = jsoTournaments.getJSONArray("tournaments");
			for (int i = 0; i < jsaTournaments.length(); i++) {
				JSONObject jsoTournament = jsaTournaments.getJSONObject(i);

				// instantiate tournament object
				Tournament tournament = new Tournament();
				if (jsoTournament.has("id")) {
					tournament.setGuid(jsoTournament.getString("id"));
				}
				if (jsoTournament.has("name")) {
					tournament.setName(jsoTournament.getString("name"));
				}

				// Fields missing from the JSON stay unset on the tournament, but it is still added
				// to the list.
				tournaments.add(tournament);
			}
		}
		
		return tournaments;
	}
}
