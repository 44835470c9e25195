package com.ixtetra.fipavpiacenza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.ixtetra.utils.pullservice.PullService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * The start command: runs the app under Robolectric against the stand-in server, shows each main
 * tab, prints what it shows and writes a PNG of it into target/screens/. Robolectric runs no
 * service by itself, so the refresh that the News tab asks for is run here, as the system would.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FipavApplication.class, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void walkMainTabs() throws Exception {
		StandInServer server = new StandInServer().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			AppTestCase.pointAt(app, server);
			Configuration.getInstance(app).setMyTournamentId("t-sdf");
			Configuration.getInstance(app).setMyTournamentName("Serie D Femminile");
			FipavMainActivity activity = Robolectric.buildActivity(FipavMainActivity.class).setup().get();
			Intent refresh = AppTestCase.nextStartedService(PullService.class);
			if (refresh != null) {
				Robolectric.buildService(PullService.class, refresh).create().startCommand(0, 1);
			}
			ActionBar actionBar = activity.getSupportActionBar();
			for (int i = 0; i < actionBar.getTabCount(); i++) {
				actionBar.selectTab(actionBar.getTabAt(i));
				String name = actionBar.getTabAt(i).getText().toString();
				// lets the loads finish and the pages settle where the app moved them
				for (int wait = 0; wait < 30; wait++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				}
				View decor = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				// the first frame finishes the scrolls that the app started, as a screen would
				decor.draw(new Canvas(bitmap));
				decor.draw(new Canvas(bitmap));
				View content = activity.findViewById(R.id.main_activity_fragment_container);
				System.out.println("== " + name + ": " + AppTestCase.textsOnScreen(content));
				File dir = new File("target/screens");
				dir.mkdirs();
				try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		} finally {
			server.stop();
		}
	}
}
