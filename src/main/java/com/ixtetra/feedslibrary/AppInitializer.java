/*
 * Lazily built singleton whose init does one-time setup. It sets the log level from the stored
 * developer-mode flag, creates RefreshStatus and cleans the image cache; any later init call does
 * nothing.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;

import com.ixtetra.utils.log.Log;

public class AppInitializer {
	public static AppInitializer instance = null;
	private Context appContext;
	private boolean initialized = false;
	private AppInitializer(Context context) {
		appContext = context;
	}
	public static AppInitializer getInstance(Context context) {
		if (instance == null)
			instance = new AppInitializer(context.getApplicationContext());
		return instance;
	}
	public void init() {
		if (!initialized) {
            //Enable or disable debug
            Configuration config = Configuration.getInstance(appContext);
            if (config.getDeveloperMode()) {
                Log.setLevel(Log.DEBUG);
                Log.enableFileLogging(true);
            } else {
                Log.setLevel(Log.ERROR);
            }
            RefreshStatus.getInstance(appContext);
            //Manage the disk cache for feed images
			ImagesCache cache = ImagesCache.getInstance(appContext);
			cache.cleanup();
			
			// The flag is set only after every step returns, so if cleanup throws, the next init
			// call runs the whole setup again.
			initialized = true;
		}
	}
}
