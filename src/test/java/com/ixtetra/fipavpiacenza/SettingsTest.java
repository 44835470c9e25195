/*
 * Covers the settings screen, the about screen and the crash report flow with its log provider.
 * Settings are checked by driving the real views, then reading both configuration stores once the
 * activity is torn down. The crash tests call the application's crash handler and the report's
 * send step inside withoutExit, because both end the process. The mail intent the report builds is
 * then read back through the log content provider. The last two tests check what that provider
 * refuses to open.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.feedslibrary.RSSFeedsPullService;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.log.LogProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

/**
 * J10, J11 and J12: settings, about, and the crash report with its logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

	private static Activity fromDrawer(int item) {
		FipavMainActivity main = start(FipavMainActivity.class, null);
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(item);
		return startNext(main);
	}

	/**
	 * Runs the action with System.exit refused, as the crash report ends the process.
	 */
	private static void withoutExit(Runnable action) {
		// previous is put back in finally, so later tests keep the manager they had before.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			action.run();
		} catch (SecurityException expected) {
			// the process would end here
		} finally {
			System.setSecurityManager(previous);
		}
	}

	@Test
	public void autoSyncIsSavedOnCloseAndStartsARefresh() {
		com.ixtetra.feedslibrary.Configuration config = com.ixtetra.feedslibrary.Configuration.getInstance(context());
		// Mode 0 shows the switch unchecked. After the click, both stores are expected to hold 1.
		config.setRefreshMode(0);
		Intent settingsIntent = new Intent(context(), SettingsActivity.class);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
		CompoundButton autoSync = (CompoundButton) settings.get().findViewById(R.id.settings_auto_sync_button);
		CompoundButton sound = (CompoundButton) settings.get().findViewById(R.id.settings_enable_sound_button);
		assertFalse(autoSync.isChecked());
		autoSync.performClick();
		assertEquals("News are refreshed automatically", ((TextView) settings.get().findViewById(R.id.settings_auto_sync_text)).getText().toString());
		sound.setChecked(false);
		// The settings are read back only after the lifecycle reaches destroy, when the closing
		// activity is expected to have saved them.
		settings.pause().stop().destroy();

		assertEquals(1, config.getRefreshMode());
		// The refresh mode is also written to the pull service's own configuration.
		assertEquals(1, com.ixtetra.utils.pullservice.Configuration.getInstance(context()).getRefreshMode());
		assertFalse(config.getEnableSoundOnNews());
		// Turning auto sync on requests a news pull.
		assertNotNull(nextStartedService(RSSFeedsPullService.class));
	}

	@Test
	public void tenTapsTurnDeveloperModeOnAndTenMoreOff() {
		// Drawer entry 1 is settings.
		Activity settings = fromDrawer(1);
		assertTrue(settings instanceof SettingsActivity);
		View syncText = settings.findViewById(R.id.settings_auto_sync_text);
		View developer = settings.findViewById(R.id.settings_developer_section);
		assertEquals(View.GONE, developer.getVisibility());
		// Ten taps on the auto sync text turn developer mode on, along with file logging and debug
		// level.
		for (int i = 0; i < 10; i++) {
			syncText.performClick();
		}
		assertEquals(View.VISIBLE, developer.getVisibility());
		assertTrue(Log.isFileLoggingEnabled());
		assertTrue(Log.isLoggable(Log.DEBUG));
		settings.findViewById(R.id.settings_send_log_button).performClick();
		assertEquals(CrashReportActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Ten more taps turn it off again, hide the section and drop the debug level.
		for (int i = 0; i < 10; i++) {
			syncText.performClick();
		}
		assertEquals(View.GONE, developer.getVisibility());
		assertFalse(Log.isLoggable(Log.DEBUG));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Activity about = fromDrawer(2);
		// texts collects the strings shown under the content view, and the app name and version
		// must be among them.
		assertTrue(texts(about.findViewById(android.R.id.content)).containsAll(java.util.List.of("FIPAV Piacenza", "Version 1.1")));
	}

	@Test
	public void uncaughtExceptionOpensTheReportThatMailsTheLogs() throws Exception {
		// The handler ends the process after starting the report, so it runs with exit blocked.
		withoutExit(() -> TestFipavApplication.crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
		Intent crash = shadowOf((android.app.Application) context()).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());

		final CrashReportActivity report = (CrashReportActivity) start(CrashReportActivity.class, crash);
		// The dialog appears only after the main looper runs, so the looper is drained before the
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("FIPAV Piacenza stopped unexpectedly. Send a report with the logs?", shadowOf(dialog).getTitle().toString());
		// Sending the report also ends the process, so the click runs with exit blocked too.
		withoutExit(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});

		Intent chooser = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent, which carries the log files as a list of stream URIs.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, logs.size());
		assertEquals("content://com.ixtetra.fipavpiacenza.log/fipavpiacenza-log.txt", logs.get(0).toString());
		InputStream in = context().getContentResolver().openInputStream(logs.get(0));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		in.transferTo(text);
		in.close();
		// The attached log holds the exception that was passed to the handler.
		assertTrue(text.toString("UTF-8").contains("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void logProviderRefusesFilesOutsideTheLogFolder() throws Exception {
		// Turns on file logging and writes one entry, so there is a log folder to serve from.
		Log.enableFileLogging(true);
		Log.error("SettingsTest", "written");
		try {
			// A path that climbs out of the log folder with ../ must be refused.
			context().getContentResolver().openInputStream(Uri.parse(LogProvider.getContentUri(context()) + "../shared_prefs/APP_PREFS.xml"));
			throw new AssertionError("a file outside the log folder was served");
		} catch (FileNotFoundException expected) {
			// refused
		}
		// nor any file while no log folder is set
		File prefs = new File(context().getFilesDir(), "private.txt");
		Files.write(prefs.toPath(), "private".getBytes("UTF-8"));
		// With the parameters cleared, the provider has no folder to serve from.
		Log.setFileLoggingParams(null, null);
		try {
			context().getContentResolver().openInputStream(Uri.parse(LogProvider.getContentUri(context()) + prefs.getAbsolutePath()));
			throw new AssertionError("a file was served with no log folder set");
		} catch (FileNotFoundException expected) {
			// refused
		}
	}

	@Test
	public void noLogMeansNoAttachment() {
		// No log is written in this test, so the mail must carry no stream extra at all, not even
		// an empty list.
		Intent crash = new Intent(context(), CrashReportActivity.class);
		final CrashReportActivity report = (CrashReportActivity) start(CrashReportActivity.class, crash);
		// sendReport is called directly, with exit blocked because it ends the process.
		withoutExit(() -> report.sendReport());
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}
}
