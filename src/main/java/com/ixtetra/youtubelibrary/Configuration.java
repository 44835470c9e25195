/*
 * Process-wide settings holder for the YouTube library: account identity, API key and base URL,
 * the classes to open for playlists and playlist videos, and the refresh colours. getInstance
 * creates it on the first call and keeps that first context; contexts passed on later calls are
 * ignored.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;

import java.util.List;

public class Configuration {
	
	private static final String TAG = "Configuration";
	
	private static Configuration instance = null;
	private Context appContext;

	private String username;

	private String channelId;

	private String apiKey;

	/**
	 * Base URL of the YouTube Data API; null means YouTubeAPIManager's own default.
	 */
	private String apiBaseUrl;

	/**
	 * Default to the library's own activities; the setters replace them with other classes.
	 */
	private Class playlistsActivityClass = PlaylistsActivity.class;
	private Class playlistVideosActivityClass = PlaylistVideosActivity.class;
	
	/**
	 * Null until a list of exactly four is accepted by setRefreshColors.
	 */
	private List<Integer> refreshColors;

	private Configuration(Context appContext){
		this.appContext = appContext;
	}
	
	public static Configuration getInstance(Context appContext){
		if(instance == null){
			instance = new Configuration(appContext);
		}
		
		return instance;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername(){
		return username;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	public String getChannelId(){
		return channelId;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getApiKey(){
		return apiKey;
	}
	
	public void setApiBaseUrl(String apiBaseUrl) {
		this.apiBaseUrl = apiBaseUrl;
	}

	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	public void setPlaylistsActivityClass(Class activityClass){
		this.playlistsActivityClass = activityClass;
	}
	
	public Class getPlaylistsActivityClass(){
		return playlistsActivityClass;
	}

	public void setPlaylistVideosActivityClass(Class playlistVideosActivityClass){
		this.playlistVideosActivityClass = playlistVideosActivityClass;
	}
	
	public Class getPlaylistVideosActivityClass(){
		return playlistVideosActivityClass;
	}
	
	public List<Integer> getRefreshColors() {
		return refreshColors;
	}

	// Exactly 4 colors are required
	public boolean setRefreshColors(List<Integer> refreshColors) {
		// Any other size returns false and keeps the earlier list; an accepted list is stored as
		// given, not copied.
		if(refreshColors.size() != 4){
			return false;
		}
		this.refreshColors = refreshColors;
		return true;
	}

}
