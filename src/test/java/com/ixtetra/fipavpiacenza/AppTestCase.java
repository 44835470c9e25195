package com.ixtetra.fipavpiacenza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: a new server for each test, and
 * the app's settings pointed at it before the test opens a screen.
 */
public abstract class AppTestCase {

	protected static StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer().start();
		pointAt(context(), server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * What a run does before opening a screen: the service, feed, push and YouTube settings name the
	 * stand-in server.
	 */
	public static void pointAt(Context context, StandInServer server) throws Exception {
		Configuration.getInstance(context).setServiceUrl(server.getBaseUrl());
		com.ixtetra.feedslibrary.Configuration feeds = com.ixtetra.feedslibrary.Configuration.getInstance(context);
		feeds.setNewsSourceUri(server.getFeedUrl());
		feeds.setPushDeviceIdRegistrationUrl(server.getPushRegistrationUrl());
		com.ixtetra.youtubelibrary.Configuration youTube = com.ixtetra.youtubelibrary.Configuration.getInstance(context);
		youTube.setApiBaseUrl(server.getYouTubeApiUrl());
		youTube.setApiKey(server.getYouTubeApiKey());
		youTube.setUsername(server.getYouTubeUserName());
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks do their work.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The next service start that the app asked for of the given class, passing over the others.
	 */
	public static Intent nextStartedService(Class<?> serviceClass) {
		Intent next;
		do {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (next != null && !next.getComponent().getClassName().equals(serviceClass.getName()));
		return next;
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		return controller.get();
	}

	/**
	 * Starts the activity that the given one started last, as the system would.
	 */
	protected static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("No activity was started");
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(cls, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The action bar menu that ActionBarSherlock built for the activity, as the user sees it.
	 */
	public static com.actionbarsherlock.view.Menu menu(Activity activity) throws Exception {
		java.lang.reflect.Method getSherlock = com.actionbarsherlock.app.SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
		getSherlock.setAccessible(true);
		Object sherlock = getSherlock.invoke(activity);
		java.lang.reflect.Field menu = sherlock.getClass().getDeclaredField("mMenu");
		menu.setAccessible(true);
		return (com.actionbarsherlock.view.Menu) menu.get(sherlock);
	}

	/**
	 * The texts of the shown TextViews under the view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts, false);
		return texts;
	}

	/**
	 * The texts that are on the screen, leaving out pages and rows laid out beyond its edges.
	 */
	public static List<String> textsOnScreen(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts, true);
		return texts;
	}

	private static void collect(View view, List<String> texts, boolean onScreenOnly) {
		if (view.getVisibility() != View.VISIBLE || (onScreenOnly && !view.getGlobalVisibleRect(new android.graphics.Rect()))) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, onScreenOnly);
			}
		}
	}
}
