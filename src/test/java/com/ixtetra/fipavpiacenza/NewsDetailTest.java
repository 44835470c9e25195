/*
 * Opens stored news items the way a user would, then checks the detail screen, its image gallery,
 * the gallery content provider and the text-to-speech speaker. Every detail test first fills the
 * store with PullUpdatesTask through openNews, taps one of the three listed rows and works on the
 * activity that tap starts. The gallery tests follow a second start from the detail menu. The
 * speech tests drive the Robolectric TextToSpeech shadow by hand, firing its init and
 * utterance-done callbacks in place of a real engine.
 */
package com.ixtetra.fipavpiacenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixtetra.feedslibrary.ArticleSpeaker;
import com.ixtetra.feedslibrary.FeedsDB;
import com.ixtetra.feedslibrary.GalleryImagesProvider;
import com.ixtetra.feedslibrary.ImagesGalleryActivity;
import com.matabii.dev.scaleimageview.ScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

/**
 * J3: a stored news item opened from the News tab, read, spoken, and its image gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest extends AppTestCase {

	private static Activity openNews(int row) throws Exception {
		// Runs the pull directly, so the list gets its three stored items without going through
		// the service.
		new PullUpdatesTask(context()).execute(0);
		FipavMainActivity main = start(FipavMainActivity.class, null);
		final ListView list = (ListView) main.findViewById(R.id.news_list);
		// Rows 0, 1 and 2, which the tests tap, only exist once the list has drawn all three.
		waitUntil(() -> list.getChildCount() == 3);
		shadowOf(list).performItemClick(row);
		return startNext(main);
	}

	private static View imageView(Activity gallery) {
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		// The pager's first child is taken as the page of the first image.
		return pager.getChildAt(0);
	}

	@Test
	public void detailShowsTheArticleAndItsImages() throws Exception {
		Activity detail = openNews(0);
		assertTrue(detail instanceof FipavNewsDetailActivity);
		WebView web = (WebView) detail.findViewById(R.id.news_detail);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Volley Piacenza beat Pallavolo Castello"));

		shadowOf(detail).clickMenuItem(R.id.menu_detail_images);
		final Activity gallery = startNext(detail);
		assertTrue(gallery instanceof ImagesGalleryActivity);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Waits until the first page shows its image before that image is saved.
		waitUntil(() -> ((ScaleImageView) imageView(gallery).findViewById(R.id.image_gallery_view)).getDrawable() != null);

		shadowOf(gallery).clickMenuItem(R.id.save);
		waitUntil(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
		// Saved images go into a folder named after the app under the public Pictures directory.
		// Exactly one file there means exactly one save.
		File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + context().getString(R.string.app_name));
		assertEquals(1, album.listFiles().length);

		// shared images go out through the gallery provider, and no other file does
		File thumb = new File(FeedsDB.getInstance(context()).getFeedByUrl(server.getBaseUrl() + "/news/derby.html").getThumbnailLocalPath());
		// The provider URI is its content URI followed by the file's absolute path. Reading the
		// thumbnail through it must give as many bytes as the file holds.
		InputStream shared = context().getContentResolver().openInputStream(
				Uri.parse(GalleryImagesProvider.getContentUri(context()) + thumb.getAbsolutePath()));
		assertEquals(thumb.length(), shared.readAllBytes().length);
		shared.close();
		assertEquals("image/png", context().getContentResolver().getType(Uri.parse(GalleryImagesProvider.getContentUri(context()) + "x.png")));
		File text = new File(context().getFilesDir(), "private.txt");
		Files.write(text.toPath(), "private".getBytes("UTF-8"));
		// Neither a saved album image nor a file in the app's private files folder may be opened
		// through the provider. Each must fail with FileNotFoundException.
		for (File refused : new File[] { album.listFiles()[0], text }) {
			try {
				context().getContentResolver().openInputStream(Uri.parse(GalleryImagesProvider.getContentUri(context()) + refused.getAbsolutePath()));
				throw new AssertionError(refused + " was served");
			} catch (FileNotFoundException expected) {
				// refused
			}
		}
	}

	@Test
	public void speakerSplitsArticlesBetweenCharactersAndTags() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		ArticleSpeaker speaker = new ArticleSpeaker(context(), null);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// 2101 characters, 4201 bytes in UTF-8 since each à takes two, come back spoken whole and
		// unchanged, so no character is broken while the stream is read.
		speaker.speak(new ByteArrayInputStream(("x" + "\u00e0".repeat(2100)).getBytes("UTF-8")), false);
		assertEquals("x" + "\u00e0".repeat(2100), shadowOf(engine).getLastSpokenText());
		// In this call the tags are not spoken and the text is cut at the tag. Once the first
		// utterance reports done, the next one spoken is just the x inside <b>.
		speaker.speak(new ByteArrayInputStream(("<p>" + "a".repeat(4091) + "<b>x</b></p>").getBytes("UTF-8")), true);
		// The engine's utterance listener is read from its private field so the test can report
		// the end of an utterance.
		UtteranceProgressListener progress = ReflectionHelpers.getField(engine, "mUtteranceProgressListener");
		// The done callback gets the utterance id of the last speak call, which is the id the
		// speaker is waiting on.
		progress.onDone(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		assertEquals("x", shadowOf(engine).getLastSpokenText());
	}

	private static String speakTitle(Activity detail) throws Exception {
		// The item's title is the state a user sees: Speak while idle, Stop while speaking.
		return menu(detail).findItem(R.id.menu_detail_speak).getTitle().toString();
	}

	@Test
	public void speakTurnsToStopAndBack() throws Exception {
		// the device has a voice for its language
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		Activity detail = openNews(1);
		// the engine reports that it is ready
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech tts = shadowOf(engine);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// An always-true wait is used only to let pending main-thread work run before the title is
		// read.
		waitUntil(() -> true);
		assertEquals("Speak", speakTitle(detail));
		shadowOf(detail).clickMenuItem(R.id.menu_detail_speak);
		assertTrue(tts.getLastSpokenText().contains("The new course for regional referees starts on 12 January."));
		assertEquals("Stop", speakTitle(detail));

		// the engine reports the end of the article
		UtteranceProgressListener progress = ReflectionHelpers.getField(engine, "mUtteranceProgressListener");
		progress.onDone(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		final Activity shown = detail;
		// The switch back to Speak after the done callback is waited for rather than asserted at
		// once.
		waitUntil(() -> "Speak".equals(speakTitle(shown)));

		shadowOf(detail).clickMenuItem(R.id.menu_detail_speak);
		assertEquals("Stop", speakTitle(detail));
		// A second tap while speaking stops the engine and resets the title.
		shadowOf(detail).clickMenuItem(R.id.menu_detail_speak);
		assertTrue(tts.isStopped());
		assertEquals("Speak", speakTitle(detail));
	}

	@Test
	public void articleWithoutImagesHidesTheImagesItem() throws Exception {
		// Row 2 is the youth article, whose stored item id is looked up by URL below.
		Activity detail = openNews(2);
		waitUntil(() -> true);
		assertFalse(menu(detail).findItem(R.id.menu_detail_images).isVisible());
		assertTrue(menu(detail).findItem(R.id.menu_detail_share).isVisible());
		// a caller that opens its gallery anyway gets an empty one
		Intent images = new Intent(context(), ImagesGalleryActivity.class);
		// The gallery is given the stored item's id directly, bypassing the hidden menu item.
		images.putExtra(ImagesGalleryActivity.ITEM_ID, FeedsDB.getInstance(context()).getFeedByUrl(server.getBaseUrl() + "/news/youth.html").getId());
		Activity gallery = start(ImagesGalleryActivity.class, images);
		assertEquals(0, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void failedImageDownloadShowsRetry() throws Exception {
		Activity detail = openNews(0);
		// Stopping the server before the gallery opens makes every further download fail.
		server.stop();
		shadowOf(detail).clickMenuItem(R.id.menu_detail_images);
		final Activity gallery = startNext(detail);
		// the first image was kept when the thumbnail was downloaded, the second one fails
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		// The retry button only shows once the second page exists and its download has failed.
		waitUntil(() -> pager.getChildCount() == 2
				&& pager.getChildAt(1).findViewById(R.id.image_gallery_retry_button).getVisibility() == View.VISIBLE);
		// While retry is showing, the progress view on that page is hidden.
		assertEquals(View.GONE, pager.getChildAt(1).findViewById(R.id.image_gallery_progress_view).getVisibility());
	}
}
