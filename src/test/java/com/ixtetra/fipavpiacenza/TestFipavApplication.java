package com.ixtetra.fipavpiacenza;

import java.lang.reflect.Field;

/**
 * The application under test: Robolectric keeps the classes, and with them the library singletons,
 * from one test to the next, so each test's application clears them before the real start runs.
 */
public class TestFipavApplication extends FipavApplication {

	private static final String[][] SINGLETONS = {
			{ "com.ixtetra.fipavpiacenza.Configuration", "instance" },
			{ "com.ixtetra.feedslibrary.Configuration", "instance" },
			{ "com.ixtetra.feedslibrary.AppInitializer", "instance" },
			{ "com.ixtetra.feedslibrary.NotificationsHandler", "instance" },
			{ "com.ixtetra.feedslibrary.FeedsDB", "instance" },
			{ "com.ixtetra.feedslibrary.RefreshStatus", "instance" },
			{ "com.ixtetra.feedslibrary.ImagesCache", "instance" },
			{ "com.ixtetra.feedslibrary.NetworkChangeReceiver", "receiver" },
			{ "com.ixtetra.youtubelibrary.Configuration", "instance" },
			{ "com.ixtetra.utils.pullservice.Configuration", "instance" },
			{ "com.ixtetra.utils.pullservice.NetworkChangeReceiver", "receiver" },
			{ "com.ixtetra.utils.network.NetworkChangeReceiver", "receiver" },
			{ "com.ixtetra.utils.log.LogProvider", "instance" },
			{ "com.ixtetra.utils.log.Log", "fileOutStream" },
			{ "com.ixtetra.utils.log.Log", "cannotLogToFile" },
			{ "com.ixtetra.utils.log.Log", "enableFileLogging" } };

	/**
	 * The crash handler that the start installed. It is not left as the JVM's default handler,
	 * which would end the test run on any stray exception; a test hands it its exception.
	 */
	static Thread.UncaughtExceptionHandler crashHandler;

	@Override
	public void onCreate() {
		try {
			for (String[] singleton : SINGLETONS) {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, field.getType() == boolean.class ? (Object) false : null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Thread.UncaughtExceptionHandler runnerHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		super.onCreate();
		crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(runnerHandler);
	}
}
