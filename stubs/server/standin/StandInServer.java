/*
 * Stand-in for the federation's web service, its RSS feed and image files, the YouTube Data API v3
 * and the push registration URL, for tests and the start command. It serves plain http on
 * 127.0.0.1 and a free port, from the files in stubs/data, and keeps the results reported to it
 * and the push registrations in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	private static final int PAGE_SIZE_LIMIT = 50;

	private final File dataDir;
	private HttpServer server;
	private JSONObject federation;
	private JSONObject youtube;
	private final List<Map<String, String>> pushRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public StandInServer() {
		this(new File("stubs/data"));
	}

	public StandInServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public StandInServer start() throws IOException {
		try {
			federation = new JSONObject(read("federation.json"));
			youtube = new JSONObject(read("youtube.json"));
		} catch (Exception e) {
			throw new IOException("Cannot read the data files in " + dataDir, e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The base URL of the federation's service and of the files: http://127.0.0.1:port
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String getFeedUrl() {
		return getBaseUrl() + "/feed.xml";
	}

	public String getYouTubeApiUrl() {
		return getBaseUrl() + "/youtube/v3/";
	}

	public String getPushRegistrationUrl() {
		return getBaseUrl() + "/push/register";
	}

	public String getYouTubeApiKey() {
		return youtube.optString("apiKey");
	}

	public String getYouTubeUserName() {
		return youtube.optJSONObject("channel").optString("username");
	}

	/**
	 * The query parameters of each push registration received, oldest first.
	 */
	public List<Map<String, String>> getPushRegistrations() {
		return new ArrayList<Map<String, String>>(pushRegistrations);
	}

	/**
	 * The result stored for the match with the given id, or null while it has none.
	 */
	public synchronized JSONObject getStoredResult(String matchId) throws Exception {
		Object[] found = findMatch(matchId);
		return found == null ? null : ((JSONObject) found[0]).optJSONObject("result");
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/mob/")) {
				handleService(exchange, path.substring(5), query);
			} else if (path.startsWith("/youtube/v3/")) {
				handleYouTube(exchange, path.substring(12), query);
			} else if (path.equals("/push/register")) {
				pushRegistrations.add(query);
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/feed.xml")) {
				String feed = read("feed.xml").replace("{BASE}", getBaseUrl());
				send(exchange, 200, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/images/") && !path.contains("..") && new File(dataDir, path).isFile()) {
				send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path).toPath()));
			} else {
				sendError(exchange, 404, "Not found: " + path);
			}
		} catch (Exception e) {
			try {
				sendError(exchange, 500, String.valueOf(e));
			} catch (Exception ignored) {
				exchange.close();
			}
		}
	}

	// ---- the federation's service ----

	private synchronized void handleService(HttpExchange exchange, String page, Map<String, String> query) throws Exception {
		JSONObject reply = new JSONObject();
		if (page.equals("get_seasons.php")) {
			reply.put("seasons", federation.getJSONArray("seasons"));
		} else if (page.equals("get_tournaments.php")) {
			JSONArray tournaments = federation.getJSONObject("tournaments").optJSONArray(String.valueOf(query.get("season_id")));
			if (tournaments == null) {
				sendError(exchange, 404, "Unknown season");
				return;
			}
			reply.put("tournaments", tournaments);
		} else if (page.equals("get_calendar.php") || page.equals("get_ranking.php")) {
			JSONArray days = federation.getJSONObject("calendars").optJSONArray(String.valueOf(query.get("tournament_id")));
			if (days == null) {
				sendError(exchange, 404, "Unknown tournament");
				return;
			}
			if (page.equals("get_calendar.php")) {
				reply.put("calendar", calendar(days));
			} else {
				reply.put("ranking", ranking(days));
			}
		} else if (page.equals("authenticate.php")) {
			reply.put("authorized", federation.getJSONObject("referees").has(String.valueOf(query.get("token"))));
		} else if (page.equals("get_matches_for_user.php")) {
			JSONArray ids = federation.getJSONObject("referees").optJSONArray(String.valueOf(query.get("token")));
			reply.put("success", ids != null);
			if (ids != null) {
				reply.put("matches", matchesToReport(ids));
			}
		} else if (page.equals("insert_match_result.php") && "POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			reply = insertResult(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} else {
			sendError(exchange, 404, "Unknown page " + page);
			return;
		}
		sendJson(exchange, reply);
	}

	/**
	 * The stored calendar with each match's date turned from days after today (at the given time,
	 * in Italy) into epoch seconds.
	 */
	private JSONArray calendar(JSONArray days) throws Exception {
		JSONArray result = new JSONArray();
		for (int i = 0; i < days.length(); i++) {
			JSONObject day = new JSONObject(days.getJSONObject(i).toString());
			JSONArray matches = day.getJSONArray("matches");
			for (int j = 0; j < matches.length(); j++) {
				JSONObject match = matches.getJSONObject(j);
				match.put("date", String.valueOf(epochSeconds(match.getInt("date_offset_days"), match.optString("time", "20:30"))));
				match.remove("date_offset_days");
				match.remove("time");
			}
			result.put(day);
		}
		return result;
	}

	private static long epochSeconds(int daysFromToday, String time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
		cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
		String[] hm = time.split(":");
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	/**
	 * Points from the stored results: 3 for a 3-0 or 3-1 win, 2 for a 3-2 win, 1 for a 2-3 loss.
	 * Best first, then by name.
	 */
	private JSONArray ranking(JSONArray days) throws Exception {
		final Map<String, int[]> table = new LinkedHashMap<String, int[]>();
		for (int i = 0; i < days.length(); i++) {
			JSONArray matches = days.getJSONObject(i).getJSONArray("matches");
			for (int j = 0; j < matches.length(); j++) {
				JSONObject match = matches.getJSONObject(j);
				String home = match.getString("home_team_name");
				String guest = match.getString("guest_team_name");
				int[] homeRow = row(table, home);
				int[] guestRow = row(table, guest);
				JSONObject result = match.optJSONObject("result");
				if (result == null) {
					continue;
				}
				int homeSets = result.getInt("home_team_score");
				int guestSets = result.getInt("guest_team_score");
				homeRow[0] += points(homeSets, guestSets);
				guestRow[0] += points(guestSets, homeSets);
				homeRow[1]++;
				guestRow[1]++;
			}
		}
		List<String> teams = new ArrayList<String>(table.keySet());
		Collections.sort(teams, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int byPoints = table.get(b)[0] - table.get(a)[0];
				return byPoints != 0 ? byPoints : a.compareTo(b);
			}
		});
		JSONArray ranking = new JSONArray();
		for (String team : teams) {
			JSONObject row = new JSONObject();
			row.put("id", team.toLowerCase().replace(' ', '-'));
			row.put("name", team);
			row.put("points", String.valueOf(table.get(team)[0]));
			row.put("num_played", String.valueOf(table.get(team)[1]));
			ranking.put(row);
		}
		return ranking;
	}

	private static int[] row(Map<String, int[]> table, String team) {
		if (!table.containsKey(team)) {
			table.put(team, new int[2]);
		}
		return table.get(team);
	}

	static int points(int setsWon, int setsLost) {
		if (setsWon == 3) {
			return setsLost == 2 ? 2 : 3;
		}
		return (setsWon == 2 && setsLost == 3) ? 1 : 0;
	}

	private JSONArray matchesToReport(JSONArray ids) throws Exception {
		JSONArray result = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			Object[] found = findMatch(ids.getString(i));
			if (found != null && !((JSONObject) found[0]).has("result")) {
				JSONObject match = (JSONObject) found[0];
				JSONObject row = new JSONObject();
				row.put("id", match.getString("id"));
				row.put("num", match.getString("num"));
				row.put("campionato", found[1]);
				row.put("sqa", match.getString("home_team_name"));
				row.put("sqb", match.getString("guest_team_name"));
				result.put(row);
			}
		}
		return result;
	}

	/**
	 * Returns the stored match with the given id and its tournament code, or null.
	 */
	private Object[] findMatch(String id) throws Exception {
		JSONObject calendars = federation.getJSONObject("calendars");
		Iterator<String> tournamentIds = calendars.keys();
		while (tournamentIds.hasNext()) {
			String tournamentId = tournamentIds.next();
			JSONArray days = calendars.getJSONArray(tournamentId);
			for (int i = 0; i < days.length(); i++) {
				JSONArray matches = days.getJSONObject(i).getJSONArray("matches");
				for (int j = 0; j < matches.length(); j++) {
					if (matches.getJSONObject(j).getString("id").equals(id)) {
						return new Object[] { matches.getJSONObject(j), tournamentCode(tournamentId) };
					}
				}
			}
		}
		return null;
	}

	private String tournamentCode(String tournamentId) throws Exception {
		JSONObject seasons = federation.getJSONObject("tournaments");
		Iterator<String> seasonIds = seasons.keys();
		while (seasonIds.hasNext()) {
			JSONArray tournaments = seasons.getJSONArray(seasonIds.next());
			for (int i = 0; i < tournaments.length(); i++) {
				if (tournaments.getJSONObject(i).getString("id").equals(tournamentId)) {
					return tournaments.getJSONObject(i).getString("code");
				}
			}
		}
		return "";
	}

	private JSONObject insertResult(JSONObject body) throws Exception {
		JSONObject reply = new JSONObject();
		reply.put("success", false);
		JSONArray allowed = federation.getJSONObject("referees").optJSONArray(body.optString("token"));
		Object[] found = findMatch(body.optString("id"));
		if (allowed == null || !allowed.toString().contains("\"" + body.optString("id") + "\"")) {
			return reply.put("reason", "The code may not report this match");
		}
		if (found == null) {
			return reply.put("reason", "Unknown match");
		}
		JSONObject match = (JSONObject) found[0];
		if (match.has("result")) {
			return reply.put("reason", "The result of this match was already reported");
		}
		JSONObject result = new JSONObject();
		int homeSets = 0;
		int guestSets = 0;
		for (int set = 1; body.has("pset" + set + "a"); set++) {
			int home = body.getInt("pset" + set + "a");
			int guest = body.getInt("pset" + set + "b");
			result.put("home_team_set" + set + "_score", String.valueOf(home));
			result.put("guest_team_set" + set + "_score", String.valueOf(guest));
			if (home > guest) {
				homeSets++;
			} else {
				guestSets++;
			}
		}
		if (homeSets != body.optInt("seta", -1) || guestSets != body.optInt("setb", -1)
				|| Math.max(homeSets, guestSets) != 3) {
			return reply.put("reason", "The sets do not add up to the result");
		}
		result.put("home_team_score", String.valueOf(homeSets));
		result.put("guest_team_score", String.valueOf(guestSets));
		match.put("result", result);
		return reply.put("success", true);
	}

	// ---- YouTube Data API v3 ----

	private void handleYouTube(HttpExchange exchange, String api, Map<String, String> query) throws Exception {
		// The part parameter is never read, although the YouTube Data API v3 requires it and picks
		// the returned fields by it; every reply here carries the same fixed fields whatever part
		// asks for.
		if (!youtube.getString("apiKey").equals(query.get("key"))) {
			// Errors here are a flat {"error": message} object, whereas the YouTube Data API v3
			// puts an object with code, message and an errors list under error.
			sendError(exchange, 400, "API key not valid");
			return;
		}
		JSONObject channel = youtube.getJSONObject("channel");
		JSONArray items = new JSONArray();
		if (api.equals("channels")) {
			if (channel.getString("username").equals(query.get("forUsername"))) {
				items.put(new JSONObject().put("kind", "youtube#channel").put("id", channel.getString("id")));
			}
			sendJson(exchange, page(items, query));
			return;
		}
		if (api.equals("playlistItems")) {
			JSONObject playlist = playlist(query.get("playlistId"));
			if (playlist == null) {
				sendError(exchange, 404, "Playlist not found");
				return;
			}
			JSONArray ids = playlist.getJSONArray("videos");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject video = video(ids.getString(i));
				JSONObject snippet = snippet(video.getString("title"), video.getString("publishedAt"), "video.png");
				snippet.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")));
				items.put(new JSONObject().put("kind", "youtube#playlistItem").put("snippet", snippet));
			}
			sendJson(exchange, page(items, query));
			return;
		}
		if (!channel.getString("id").equals(query.get("channelId"))) {
			sendError(exchange, 404, "Channel not found");
			return;
		}
		if (api.equals("search")) {
			List<JSONObject> videos = new ArrayList<JSONObject>();
			JSONArray all = youtube.getJSONArray("videos");
			for (int i = 0; i < all.length(); i++) {
				videos.add(all.getJSONObject(i));
			}
			// Search results here are always newest first, and q, order and type are ignored,
			// whereas YouTube's search.list sorts by relevance unless order asks otherwise.
			Collections.sort(videos, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return b.optString("publishedAt").compareTo(a.optString("publishedAt"));
				}
			});
			for (JSONObject video : videos) {
				items.put(new JSONObject().put("kind", "youtube#searchResult")
						.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))
						.put("snippet", snippet(video.getString("title"), video.getString("publishedAt"), "video.png")));
			}
		} else if (api.equals("playlists")) {
			JSONArray playlists = youtube.getJSONArray("playlists");
			for (int i = 0; i < playlists.length(); i++) {
				JSONObject playlist = playlists.getJSONObject(i);
				// Playlist snippets get an empty publishedAt in this stub, whereas YouTube gives
				// each playlist snippet its creation time.
				JSONObject snippet = snippet(playlist.getString("title"), "", "playlist.png");
				snippet.put("description", playlist.getString("description"));
				items.put(new JSONObject().put("kind", "youtube#playlist").put("id", playlist.getString("id")).put("snippet", snippet));
			}
		} else {
			sendError(exchange, 404, "Unknown API " + api);
			return;
		}
		sendJson(exchange, page(items, query));
	}

	private JSONObject snippet(String title, String publishedAt, String image) throws Exception {
		// Only default and medium thumbnails are given, sharing one local URL and no width or
		// height, whereas YouTube gives each thumbnail size its own URL and dimensions.
		JSONObject thumb = new JSONObject().put("url", getBaseUrl() + "/images/" + image);
		return new JSONObject().put("title", title).put("publishedAt", publishedAt)
				.put("thumbnails", new JSONObject().put("default", thumb).put("medium", thumb));
	}

	private JSONObject playlist(String id) throws Exception {
		JSONArray playlists = youtube.getJSONArray("playlists");
		for (int i = 0; i < playlists.length(); i++) {
			if (playlists.getJSONObject(i).getString("id").equals(id)) {
				return playlists.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject video(String id) throws Exception {
		JSONArray videos = youtube.getJSONArray("videos");
		for (int i = 0; i < videos.length(); i++) {
			if (videos.getJSONObject(i).getString("id").equals(id)) {
				return videos.getJSONObject(i);
			}
		}
		throw new IllegalStateException("Unknown video " + id);
	}

	/**
	 * One page of maxResults items (5 when not given) from the offset that pageToken names, with
	 * nextPageToken while more remain.
	 */
	private static JSONObject page(JSONArray all, Map<String, String> query) throws Exception {
		int size = Math.min(PAGE_SIZE_LIMIT, query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5);
		// A page token here is "page" plus the offset of the page's first item, so "page10" starts
		// at the eleventh item; YouTube's page tokens are opaque strings that a client cannot
		// build itself.
		int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken").substring(4)) : 0;
		JSONArray items = new JSONArray();
		for (int i = from; i < Math.min(all.length(), from + size); i++) {
			items.put(all.get(i));
		}
		JSONObject page = new JSONObject();
		page.put("pageInfo", new JSONObject().put("totalResults", all.length()).put("resultsPerPage", size));
		page.put("items", items);
		if (from + size < all.length()) {
			page.put("nextPageToken", "page" + (from + size));
		}
		return page;
	}

	// ---- http ----

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void sendJson(HttpExchange exchange, JSONObject reply) throws Exception {
		send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws Exception {
		send(exchange, status, "application/json", new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
