/*
 * Builds request URLs for three YouTube Data API v3 endpoints and looks up channel ids through a
 * fourth. Each URL is built from the API key, username and base URL that the constructor reads
 * once from Configuration. Each request goes through NetworkRequestHandler, and the JSON reply is
 * parsed into Channel, VideoSummary or Playlist objects. The paged methods take a pageToken and
 * return the reply's nextPageToken, which is null when the reply has none. A caller pages by
 * passing null first and then feeding each returned token back until it gets null. Network and
 * JSON errors are not caught here and reach the caller as Exception.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeAPIManager {
	
	private static final String TAG = "YouTubeAPIManager";

	/**
	 * Used only when Configuration gives no base URL; endpoint names are appended straight after
	 * it, so it must end with a slash.
	 */
	private static final String BASE_URL = "https://www.googleapis.com/youtube/v3/";
	private static final String PLAYLIST_ITEMS_API = "playlistItems";
	private static final String PLAYLISTS_API = "playlists";
	private static final String CHANNELS_API = "channels";
	private static final String SEARCH_API = "search";
	
	/**
	 * Read once in the constructor; a later change in Configuration is not seen by this instance.
	 */
	private String apiKey;
	private String user;
	private String baseUrl;
	
	public YouTubeAPIManager(Context appContext) {
		apiKey = Configuration.getInstance(appContext).getApiKey();
		user = Configuration.getInstance(appContext).getUsername();
		String configuredUrl = Configuration.getInstance(appContext).getApiBaseUrl();
		// A null configured URL falls back to the public endpoint; an empty string is not null and
		// would be used as given.
		baseUrl = configuredUrl != null ? configuredUrl : BASE_URL;
	}

	/**
	 * Looks up channels by the configured username and asks only for the id part, so each returned
	 * Channel has just its id set. An empty "items" array gives an empty list. A missing
	 * "pageInfo" or "items" key makes the JSON getters throw.
	 */
	public List<Channel> getChannels() throws Exception {
		NetworkRequestHandler requestHandler = new NetworkRequestHandler();
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append(CHANNELS_API);
		// URLEncoder.encode throws on a null key or username, so both must be configured before
		// any request.
		url.append("?key=").append(URLEncoder.encode(apiKey, "UTF-8"));
		url.append("&").append("forUsername=").append(URLEncoder.encode(user, "UTF-8"));
		url.append("&part=id");
		if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Fetching YouTube channels for username " + user);
		String response = requestHandler.performRequest(url.toString());
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject pageInfo = jsonResponse.getJSONObject("pageInfo");
		int totalResults = pageInfo.getInt("totalResults");
		int resultsPerPage = pageInfo.getInt("resultsPerPage");
		JSONArray items = jsonResponse.getJSONArray("items");
		List<Channel> channels = new ArrayList<Channel>();
		for (int i = 0; i < items.length(); i++) {
			// In a channels reply "id" is a plain string, unlike search results where it is an
			// object.
			String channelId = items.getJSONObject(i).getString("id");
			Channel channel = new Channel();
			channel.setId(channelId);
			channels.add(channel);
		}
		return channels;
	}
	
	/**
	 * Searches one channel for videos only, newest first, 20 per page. Pass a null pageToken for
	 * the first page.
	 */
	public RemoteVideosSetResult getRemoteVideosSet(String channelId, String pageToken) throws Exception {
		NetworkRequestHandler requestHandler = new NetworkRequestHandler();
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append(SEARCH_API);
		url.append("?part=snippet").append("&channelId=").append(URLEncoder.encode(channelId, "UTF-8")).append("&key=").append(URLEncoder.encode(apiKey, "UTF-8")).append("&maxResults=20").append("&order=date").append("&type=video");
		// A null token sends no pageToken parameter, which asks the API for the first page.
		if (pageToken != null) url.append("&pageToken=").append(pageToken);
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Fetching YouTube videos for channel " + channelId);
			// The API key is masked so it does not end up in the logs
			Log.debug(TAG, "Using url " + url.toString().replace(URLEncoder.encode(apiKey, "UTF-8"), "<api key>"));
		}
		String response = requestHandler.performRequest(url.toString());
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, response);
		}
		JSONObject jsonResponse = new JSONObject(response);
		String nextPageToken;
		// A missing nextPageToken marks the last page; the null stored here is what callers test
		// to stop paging.
		if (jsonResponse.has("nextPageToken")) {
			nextPageToken = jsonResponse.getString("nextPageToken");
		} else {
			nextPageToken = null;
		}
		JSONObject pageInfo = jsonResponse.getJSONObject("pageInfo");
		// totalResults is the count reported in pageInfo for the whole query, not the size of this
		// page.
		int totalResults = pageInfo.getInt("totalResults");
		JSONArray items = jsonResponse.getJSONArray("items");
		List<VideoSummary> videos = new ArrayList<VideoSummary>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject videoInfo = items.getJSONObject(i);
			// Search results hold the id as an object with "videoId" and "kind", and the kind is
			// stored as the video's type.
			JSONObject idObj = videoInfo.getJSONObject("id");
			String videoId = idObj.getString("videoId");
			String videoKind = idObj.getString("kind");
			JSONObject videoSnippet = videoInfo.getJSONObject("snippet");
			String pubDate = videoSnippet.getString("publishedAt");
			String title = videoSnippet.getString("title");
			JSONObject thumbnails = videoSnippet.getJSONObject("thumbnails");
			// The medium-size thumbnail is used; a reply without it makes getJSONObject throw,
			// which fails the whole page.
			JSONObject defaultThumb = thumbnails.getJSONObject("medium");
			String defaultThumbUrl = defaultThumb.getString("url");
			VideoSummary v = new VideoSummary();
			v.setId(videoId);
			v.setType(videoKind);
			v.setPubDate(pubDate);
			v.setTitle(title);
			v.setDefaultThumbUrl(defaultThumbUrl);
			videos.add(v);
		}
		RemoteVideosSetResult res = new RemoteVideosSetResult();
		res.items = videos;
		res.nextPageToken = nextPageToken;
		res.totalResults = totalResults;
		return res;
	}
	
	/**
	 * Lists the videos of one playlist, 20 per page, in the order the API returns them. Paging
	 * works the same way as in getRemoteVideosSet.
	 */
	public RemoteVideosSetResult getRemoteVideosInPlaylist(String playlistId, String pageToken) throws Exception {
		NetworkRequestHandler requestHandler = new NetworkRequestHandler();
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append(PLAYLIST_ITEMS_API);
		url.append("?part=snippet").append("&playlistId=").append(URLEncoder.encode(playlistId, "UTF-8")).append("&key=").append(URLEncoder.encode(apiKey, "UTF-8")).append("&maxResults=20");
		if (pageToken != null) url.append("&pageToken=").append(pageToken);
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Fetching YouTube videos in playlist " + playlistId);
			Log.debug(TAG, "Using url " + url.toString().replace(URLEncoder.encode(apiKey, "UTF-8"), "<api key>"));
		}
		String response = requestHandler.performRequest(url.toString());
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, response);
		}
		JSONObject jsonResponse = new JSONObject(response);
		String nextPageToken;
		if (jsonResponse.has("nextPageToken")) {
			nextPageToken = jsonResponse.getString("nextPageToken");
		} else {
			nextPageToken = null;
		}
		JSONObject pageInfo = jsonResponse.getJSONObject("pageInfo");
		int totalResults = pageInfo.getInt("totalResults");
		JSONArray items = jsonResponse.getJSONArray("items");
		List<VideoSummary> videos = new ArrayList<VideoSummary>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject videoInfo = items.getJSONObject(i);
			JSONObject videoSnippet = videoInfo.getJSONObject("snippet");
			String pubDate = videoSnippet.getString("publishedAt");
			String title = videoSnippet.getString("title");
			JSONObject resourceId = videoSnippet.getJSONObject("resourceId");
			// In playlist items the video id sits under snippet.resourceId, and no kind is read,
			// so the type of these summaries is never set.
			String videoId = resourceId.getString("videoId");
			JSONObject thumbnails = videoSnippet.getJSONObject("thumbnails");
			JSONObject defaultThumb = thumbnails.getJSONObject("medium");
			String defaultThumbUrl = defaultThumb.getString("url");
			VideoSummary v = new VideoSummary();
			v.setId(videoId);
			v.setPubDate(pubDate);
			v.setTitle(title);
			v.setDefaultThumbUrl(defaultThumbUrl);
			videos.add(v);
		}
		RemoteVideosSetResult res = new RemoteVideosSetResult();
		res.items = videos;
		res.nextPageToken = nextPageToken;
		res.totalResults = totalResults;
		return res;
	}
	
	/**
	 * Lists one channel's playlists, 20 per page, with id, title, description and medium thumbnail
	 * URL. The fragment's download task calls it in a loop until nextPageToken comes back null or
	 * empty.
	 */
	public PlaylistsResult getPlayLists(String channelId, String pageToken) throws Exception {
		NetworkRequestHandler requestHandler = new NetworkRequestHandler();
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append(PLAYLISTS_API);
		url.append("?part=snippet").append("&channelId=").append(URLEncoder.encode(channelId, "UTF-8")).append("&key=").append(URLEncoder.encode(apiKey, "UTF-8")).append("&maxResults=20");
		if (pageToken != null) url.append("&pageToken=").append(pageToken);
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Fetching YouTube playlists for channel " + channelId);
			Log.debug(TAG, "Using url " + url.toString().replace(URLEncoder.encode(apiKey, "UTF-8"), "<api key>"));
		}
		String response = requestHandler.performRequest(url.toString());
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, response);
		}
		JSONObject jsonResponse = new JSONObject(response);
		String nextPageToken;
		if (jsonResponse.has("nextPageToken")) {
			nextPageToken = jsonResponse.getString("nextPageToken");
		} else {
			nextPageToken = null;
		}
		JSONObject pageInfo = jsonResponse.getJSONObject("pageInfo");
		int totalResults = pageInfo.getInt("totalResults");
		List<Playlist> playlists = new ArrayList<Playlist>();
		JSONArray items = jsonResponse.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// For playlists "id" is a plain string at item level, while the title and thumbnails
			// are under "snippet".
			String playlistId = item.getString("id");
			JSONObject snippet = item.getJSONObject("snippet");
			String title = snippet.getString("title");
			String description = snippet.getString("description");
			JSONObject thumbnails = snippet.getJSONObject("thumbnails");
			JSONObject medium = thumbnails.getJSONObject("medium");
			String thumbUrl = medium.getString("url");
			Playlist playlist = new Playlist();
			playlist.setId(playlistId);
			playlist.setTitle(title);
			playlist.setDescription(description);
			playlist.setThumbUrl(thumbUrl);
			playlists.add(playlist);
		}
		PlaylistsResult res = new PlaylistsResult();
		res.items = playlists;
		res.nextPageToken = nextPageToken;
		res.totalResults = totalResults;
		return res;
	}
	
	/**
	 * A non-static inner class, so each instance is tied to the manager that made it; it holds one
	 * page of videos plus the token for the next page.
	 */
	public class RemoteVideosSetResult {
		public List<VideoSummary> items;
		public String nextPageToken;
		public int totalResults;
	}
	
	/**
	 * Same shape as RemoteVideosSetResult, but for one page of playlists.
	 */
	public class PlaylistsResult {
		public List<Playlist> items;
		public String nextPageToken;
		public int totalResults;
	}

}
