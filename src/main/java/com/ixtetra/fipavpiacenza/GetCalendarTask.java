/*
 * Loads one tournament's calendar in the background. It builds the request URL from the configured
 * service URL and the tournament id, fetches the response text through NetworkRequestHandler, and
 * parses the JSON into a TournamentCalendar made of Day objects, each holding Match objects in
 * server order. Keys missing from the JSON leave the matching fields unset rather than failing.
 * Any exception from the request or the parsing is logged and the loader returns null instead of a
 * partial calendar. The HTTP client's connection manager is shut down in every case.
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

public class GetCalendarTask extends AsyncTaskLoader<TournamentCalendar> {
	
	private static final String TAG = "GetRankingTask";

	/**
	 * Sent as the tournament_id query parameter; it stays null until setTournamentId is called.
	 */
	private String tournamentId;
	
	public GetCalendarTask(Context context, boolean superlega) {
		super(context);
	}

	/**
	 * Call this before the loader runs, because loadInBackground reads the field when it builds
	 * the URL.
	 */
	public void setTournamentId(String tournamentId) {
		this.tournamentId = tournamentId;
	}

	@Override
	public TournamentCalendar loadInBackground() {

		// Declared outside the try so the finally block can reach it; the null check there covers
		// a failure before the client exists.
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			Configuration configuration = Configuration.getInstance(getContext());

			// Builds the URI.
			StringBuilder uriSb = new StringBuilder(configuration.getServiceUrl());
			uriSb.append("/mob/get_calendar.php");
			// Example: with tournament id 12, the path part of the request ends in
			// /mob/get_calendar.php?tournament_id=12.
			uriSb.append("?tournament_id=").append(tournamentId);

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Requesting calendar at URL " + uriSb.toString());
			}

			// get the calendar and decode the result
			NetworkRequestHandler nrh = new NetworkRequestHandler();
			String calendarString = nrh.performRequest(httpClient, uriSb.toString());

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Received calendar from server " + calendarString);
			}

			TournamentCalendar calendar = new TournamentCalendar();
			// A response that is not a JSON object throws here and ends in the null return below;
			// a valid object without a "calendar" key gives an empty calendar.
			JSONObject jsoCalendar = new JSONObject(calendarString);
			if (jsoCalendar.has("calendar")) {
				JSONArray jsaDays = jsoCalendar.getJSONArray("calendar");
				// Days are added to the calendar in the order the server lists them.
				for (int i = 0; i < jsaDays.length(); i++) {
					
					// prepare the day
					JSONObject jsoDay = jsaDays.getJSONObject(i);
					Day day = new Day();
					if (jsoDay.has("day_number")) {
						day.setDayNumber(jsoDay.getString("day_number"));
					}
					
					// prepare the matches
					if (jsoDay.has("matches")) {
						JSONArray jsaMatches = jsoDay.getJSONArray("matches");
						for (int j = 0; j < jsaMatches.length(); j++) {
							
							// prepare the match
							JSONObject jsoMatch = jsaMatches.getJSONObject(j);
							Match match = new Match();
							if (jsoMatch.has("id")) {
								match.setGuid(jsoMatch.getString("id"));
							}
							
							if (jsoMatch.has("home_team_name")) {
								match.setHomeTeamName(jsoMatch.getString("home_team_name"));
							}

							if (jsoMatch.has("guest_team_name")) {
								match.setGuestTeamName(jsoMatch.getString("guest_team_name"));
							}
							
							if (jsoMatch.has("date")) {
								try {
									// The date arrives as a string and is parsed as a long; a
									// value such as "abc" is logged and stored as 0, so one bad
									// date keeps its match and the rest of the calendar.
									long date = Long.parseLong(jsoMatch.getString("date"));
									match.setDate(date);
								} catch (Exception ex) {
									Log.error(TAG, "Cannot parse date", ex);
									match.setDate(0);
								}
							}
							
							if (jsoMatch.has("where")) {
								// Unlike the date, a "where" value that is not an object throws
								// and aborts the whole load with null.
								JSONObject jsoWhere = jsoMatch.getJSONObject("where");
								
								if (jsoWhere.has("name")) {
									String locationName = jsoWhere.getString("name");
									match.setLocationName(locationName);
								}
								
								if (jsoWhere.has("street")) {
									String locationStreet = jsoWhere.getString("street");
									match.setLocationStreet(locationStreet);
								}
								
								if (jsoWhere.has("street_number")) {
									String locationStreetNumber = jsoWhere.getString("street_number");
									match.setLocationStreetNumber(locationStreetNumber);
								}
								
								if (jsoWhere.has("city")) {
									String locationCity = jsoWhere.getString("city");
									match.setLocationCity(locationCity);
								}
								
								if (jsoWhere.has("province")) {
									String locationProvince = jsoWhere.getString("province");
									match.setLocationProvince(locationProvince);
								}
								
								if (jsoWhere.has("lat")) {
									String locationLat = jsoWhere.getString("lat");
									match.setLocationLat(locationLat);
								}
								
								if (jsoWhere.has("lng")) {
									String locationLng = jsoWhere.getString("lng");
									match.setLocationLng(locationLng);
								}
							}
							
							if (jsoMatch.has("result")) {
								JSONObject jsoResult = jsoMatch.getJSONObject("result");
								
								// tries to load the global match result
								if (jsoResult.has("home_team_score")) {
									// The overall scores are kept as the server's strings; only
									// the per-set scores are converted to numbers.
									match.setHomeTeamScore(jsoResult.getString("home_team_score"));
								}
								if (jsoResult.has("guest_team_score")) {
									match.setGuestTeamScore(jsoResult.getString("guest_team_score"));
								}
								
								// now loads information for each of the 5 sets
								if (	jsoResult.has("home_team_set1_score") && 
										jsoResult.has("guest_team_set1_score")) {
									// A set is stored only when both teams' scores are present;
									// sets 1 to 5 map to indexes 0 to 4, and setSetResult drops
									// values that are not integers.
									setSetResult(match, 0, jsoResult.getString("home_team_set1_score"), jsoResult.getString("guest_team_set1_score"));
								}
								if (	jsoResult.has("home_team_set2_score") && 
										jsoResult.has("guest_team_set2_score")) {
									setSetResult(match, 1, jsoResult.getString("home_team_set2_score"), jsoResult.getString("guest_team_set2_score"));
								}
								if (	jsoResult.has("home_team_set3_score") && 
										jsoResult.has("guest_team_set3_score")) {
									setSetResult(match, 2, jsoResult.getString("home_team_set3_score"), jsoResult.getString("guest_team_set3_score"));
								}
								if (	jsoResult.has("home_team_set4_score") && 
										jsoResult.has("guest_team_set4_score")) {
									setSetResult(match, 3, jsoResult.getString("home_team_set4_score"), jsoResult.getString("guest_team_set4_score"));
								}
								if (	jsoResult.has("home_team_set5_score") && 
										jsoResult.has("guest_team_set5_score")) {
									setSetResult(match, 4, jsoResult.getString("home_team_set5_score"), jsoResult.getString("guest_team_set5_score"));
								}
							} // end for result
							// The match is added only after all its fields are filled.
							day.addMatch(match);
						} // end for j
					} // end if
					calendar.addDay(day);
				} // end for i
			} // end if

			return calendar;
		} catch (Exception ex) {
			Log.error(TAG, "Cannot get ranking", ex);
			// Null is the failure signal to whoever consumes the loader result; nothing partly
			// parsed is returned.
			return null;
		} finally {
			if (httpClient != null) {
				// Runs on success and on failure alike, so connections opened for the request are
				// released either way.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}


	/**
	 * Convenience method that updates the score of a set.
	 * If homeTeamScoreString or guestTeamScoreString cannot be converted to
	 * integer, nothing is done.
	 * @param setNumber The set number
	 * @param homeTeamScoreString The home team score
	 * @param guestTeamScoreString The guest team score
	 */
	private void setSetResult(Match match, int setNumber, String homeTeamScoreString, String guestTeamScoreString) {
		VolleySet set = new VolleySet();
		try {
			// Both scores are parsed before anything is written, so if either one fails, for
			// example "25" and "x", no set is stored for that index.
			int homeTeamScore = Integer.parseInt(homeTeamScoreString);
			int guestTeamScore = Integer.parseInt(guestTeamScoreString);
			set.setHomeTeamScore(homeTeamScore);
			set.setGuestTeamScore(guestTeamScore);
			
			// setNumber is the zero-based index chosen by the caller, 0 for the first set.
			match.setSet(setNumber, set);
		} catch (Exception ex) {
			// do nothing
		}
	}
}
