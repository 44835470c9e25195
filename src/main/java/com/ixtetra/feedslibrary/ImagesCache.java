/*
 * Keeps a process-wide, in-memory map from remote image URLs to local file paths. A lookup returns
 * a path only while that file still exists. cleanup deletes the app's cache directory and empties
 * the map. Every access to the map is synchronized on the map itself.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;

import com.ixtetra.utils.log.Log;

import java.io.File;
import java.util.HashMap;

/**
 * 
 * This is a simple, lightweight cache mapping remote image URLs to local files
 *
 */
public class ImagesCache {
	
	private static final String TAG = "ImagesCache";
	/**
	 * Created lazily, and the first caller's context supplies the application context used from
	 * then on.
	 */
	private static ImagesCache instance = null;
	private Context appContext;
	private HashMap<String, String> cache = new HashMap<String, String>();
	
	private ImagesCache(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}
	
	public static ImagesCache getInstance(Context appContext) {
		if (ImagesCache.instance == null) {
			ImagesCache.instance = new ImagesCache(appContext);
		}
		return ImagesCache.instance;
	}
	
	public void cleanup() {
		synchronized (cache) {
			try {
				File dir = appContext.getCacheDir();
				if (dir != null && dir.isDirectory()) {
					// deleteDir removes the cache directory itself as well as everything inside
					// it.
					deleteDir(dir);
				}
			} catch (Exception e) {
				Log.error(TAG, "Cannot cleanup cache directory");
			}
			cache.clear();
		}
	}
	
	public void addEntry(String remoteUrl, String localFilePath) {
		synchronized (cache) {
			cache.put(remoteUrl, localFilePath);
		}
	}
	
	public String getEntry(String remoteUrl) {
		synchronized (cache) {
			String localPath = cache.get(remoteUrl);
			if (localPath != null) {
				File f = new File(localPath);
				if (!f.exists()) {
					// A stale entry whose file is gone yields null, but it stays in the map.
					localPath = null;
				}
			}
			return localPath;
		}
	}
	
	private boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            // Recursion goes depth-first and stops at the first child that cannot be deleted,
	            // returning false without deleting anything further.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
