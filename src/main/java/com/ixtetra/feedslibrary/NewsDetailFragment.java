package com.ixtetra.feedslibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtetra.utils.log.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * A fragment representing a single Item detail screen.
 */
public class NewsDetailFragment extends SherlockFragment implements ArticleSpeaker.ArticleSpeakerListener {
	private static final String TAG = "NewsDetailFragment";
	
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String ARG_ITEM_CONTENT_FILE = "item_content_file";
	public static final String ARG_ITEM_URL = "item_url";
	public static final String ARG_ITEM_TITLE = "item_title";
	
	/**
	 * Content comes from the arguments or the saved state through setContent. A content file wins
	 * over the url when both are set.
	 */
	protected View rootView;
	protected WebView webView;
	protected String contentFile;
	protected String url;
	protected String title;
	protected Long itemId;
	protected ArticleSpeaker articleSpeaker;
	protected MenuItem speakMenu = null;
	protected boolean playingVideo = false;
	protected boolean ttsAvailable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Only keys present in args overwrite fields; missing keys keep their earlier values.
	 * loadContent does nothing until rootView exists.
	 */
	public void setContent(Bundle args) {
		if (args.containsKey(ARG_ITEM_CONTENT_FILE)) {
			contentFile = args.getString(ARG_ITEM_CONTENT_FILE);
		}
		if(args.containsKey(ARG_ITEM_URL)) {
			url = args.getString(ARG_ITEM_URL);
		}
		if(args.containsKey(ARG_ITEM_TITLE)) {
			title = args.getString(ARG_ITEM_TITLE);
		}
		if(args.containsKey(ARG_ITEM_ID)) {
			// Kept boxed, so null means no id was ever given.
			itemId = args.getLong(ARG_ITEM_ID);
		}
		
		loadContent();
	}
	
	public boolean canBeReused() {
		return true;
	}
	
	protected void loadContent() {
		if(rootView != null) {
			webView = (WebView) rootView.findViewById(R.id.news_detail);
			// Transparent so the activity background shows through. onPageFinished applies it
			// again after each load.
			webView.setBackgroundColor(0);
			if(contentFile != null) {
				// The whole file is collected as bytes and decoded as UTF-8 only at the end, so a
				// multibyte character split across 1024-byte chunks stays intact.
				byte[] buffer = new byte[1024];
				int len;
				ByteArrayOutputStream html = new ByteArrayOutputStream();
				try {
					FileInputStream fis = new FileInputStream(contentFile);
					while((len = fis.read(buffer)) != -1) {
						html.write(buffer, 0, len);
					}
					// With a null base URL, relative links in the article do not resolve against
					// the file's folder.
					webView.loadDataWithBaseURL(null, html.toString("UTF-8"), "text/html", "UTF-8", null);
					fis.close();
				} catch (Exception e) {
					Log.error(TAG, "Cannot load content", e);
				}
			} else {
				webView.loadUrl(url);
			}
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			// These setters exist only from API 16, so calling them on older devices would fail.
			if(Build.VERSION.SDK_INT >= 16) {
				//Scripts of a local article page must not read other local files
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			webView.setWebViewClient(new WebClient());
			// API 11 is Android 3.0.
			if(Build.VERSION.SDK_INT < 11) {
				//For Android < 3, change the way we get the view for a video url
				webView.setWebChromeClient(new ExternalVideoPlayerChromeClient());
			} else {
				webView.setWebChromeClient(new WebChromeClient());
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "onCreateView "+contentFile+","+url);
		}
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Creating fragment by inflating fragment_news_detail");
		}
		rootView = inflater.inflate(R.layout.fragment_news_detail,
				container, false);
		// Fields are lost when the fragment is recreated, so they are restored from the bundle
		// that onSaveInstanceState filled.
		if(savedInstanceState != null) {
	        setContent(savedInstanceState);
		}
		// Needed on first creation, because setContent ran before rootView existed and loaded
		// nothing.
		loadContent();
		return rootView;
	}
	
	@Override
	public void onResume() {
		// After returning from external video playback, the page is reloaded, because its video
		// view was removed from the WebView.
		if(playingVideo) {
			playingVideo = false;
			if (contentFile != null) {
				webView.loadUrl("file://" + contentFile);
			} else {
				webView.loadUrl(url);
			}
		}
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(getActivity() != null) {
			//GA library for tracking
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			// Sent only when a url is known, since the url is the event label.
			if(easyTracker != null && url != null) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "article_opened",  // Event action (required)
					                 url,   // Event label
					                 null)            // Event value
					    .build()
					);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.detail_menu, menu);
		
		MenuItem item = menu.findItem(R.id.menu_detail_share);
		ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
		shareActionProvider.setShareIntent(sharingIntent);
		
		MenuItem imagesMenu = menu.findItem(R.id.menu_detail_images);
		if(imagesMenu != null) {
			FeedsDB feedsDB = FeedsDB.getInstance(getActivity());
			// Uses the same test as showImages: a feed with this url must have a local thumbnail.
			FeedDescriptor feedDes = feedsDB.getFeedByUrl(url);
			imagesMenu.setVisible(feedDes != null && feedDes.getThumbnailLocalPath() != null);
		}
		
		// Kept so onInitCompleted and onSpeakCompleted can update it later. Text-to-speech init
		// may finish before or after the menu is created.
		speakMenu = menu.findItem(R.id.menu_detail_speak);
		if(articleSpeaker != null && articleSpeaker.isAvailable()) {
			speakMenu.setVisible(true);
		} else {
			speakMenu.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if(item.getItemId() == R.id.menu_detail_share) {
			//Share news with other apps
			share();
		} else if(item.getItemId() == R.id.menu_detail_images) {
			//Show images if possible
			showImages();
		} else if(item.getItemId() == R.id.menu_detail_speak) {
			//Speak news
			speakArticle();
		} else {
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	@Override
	public void onDestroy() {
		//Stop the article speaker if it is still speaking
		if(articleSpeaker != null && articleSpeaker.isSpeaking()) {
			articleSpeaker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The guard keeps a single speaker across repeated calls.
		if(articleSpeaker == null) {
			//Initialize the article speaker with application context to avoid
			//memory leak
			articleSpeaker = new ArticleSpeaker(getActivity().getApplicationContext(), this);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Uses the same keys as the arguments, so onCreateView can pass this bundle straight to
	    // setContent.
	    if (contentFile != null) {
	        outState.putString(ARG_ITEM_CONTENT_FILE, contentFile);
	    }
	    if(url != null) {
	    	outState.putString(ARG_ITEM_URL, url);
	    }
	    if(title != null) {
	    	outState.putString(ARG_ITEM_TITLE, title);
	    }
	    if(itemId != null) {
	    	outState.putLong(ARG_ITEM_ID, itemId);
	    }
	}
	
	/**
	 * If articlespeaker is not speaking, ask the article speaker to speak
	 * current content displayed. Otherwise, stop the article speaker.
	 */
	private void speakArticle() {
		// Speaking works only from a local content file. For a url-only article the item does
		// nothing.
		if (contentFile != null) {
			if (articleSpeaker.isSpeaking()) {
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Speaking in progress, stop it");
				}
				articleSpeaker.stop();
				if(speakMenu != null) {
					speakMenu.setIcon(R.drawable.ic_speaker);
					speakMenu.setTitle(R.string.menu_speak_title);
				}
			} else {
				try {
					File file = new File(contentFile);
					FileInputStream fis = new FileInputStream(file);
					if(Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "About to start speaking article");
					}
					articleSpeaker.speak(fis, true);
					if (speakMenu != null) {
						speakMenu.setIcon(R.drawable.ic_speaker_mute);
						speakMenu.setTitle(R.string.menu_stop_speak_title);
					}
					
					if(getActivity() != null) {
						//GA library for tracking
						EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
						if(easyTracker != null) {
							easyTracker.send(MapBuilder
								    .createEvent("ui_action",     // Event category (required)
								                 "speak_article",  // Event action (required)
								                 (url != null) ? url : "",   // Event label
								                 null)            // Event value
								    .build()
								);
						}
					}			
				} catch (Exception e) {
					Log.error(TAG, "Cannot speak article", e);
				}
			}
		}
	}
	
	/**
	 * Share URL to other apps on the device.
	 */
	private void share() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));
		
		if(getActivity() != null) {
			//GA library for tracking
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if(easyTracker != null) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "news_detail_share",  // Event action (required)
					                 url,   // Event label
					                 null)            // Event value
					    .build()
					);
			}
		}			
	}
	
	/**
	 * Show the list of all images for that URL if any
	 */
	private void showImages() {
		FeedsDB feedsDB = FeedsDB.getInstance(getActivity());
		FeedDescriptor feedDes = feedsDB.getFeedByUrl(url);
		if(feedDes != null && feedDes.getThumbnailLocalPath() != null) {
			Intent galleryIntent = new Intent(getActivity(), ImagesGalleryActivity.class);
			// Passes the feed's own id found by url, not this fragment's itemId.
			galleryIntent.putExtra(ImagesGalleryActivity.ITEM_ID, Long.valueOf(feedDes.getId()));
			startActivity(galleryIntent);
		} else {
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.no_photos), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public void onInitCompleted(boolean available) {
		ttsAvailable = available;
		//If the menu has been already created, show it now if it's available
		//or hide it if not
		if(speakMenu != null) {
			speakMenu.setVisible(ttsAvailable);
		}
		Log.debug(TAG, "Text to speech availability " + ttsAvailable);
	}
	
	@Override
	public void onSpeakCompleted() {
		if(getActivity() != null) {
			// The speaker may report completion off the UI thread, and menu items must be changed
			// on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(speakMenu != null) {
						speakMenu.setIcon(R.drawable.ic_speaker);
						speakMenu.setTitle(R.string.menu_speak_title);
					}
				}
			});
		}
	}
	
	private class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//Start a webbrowser when user clicks on a url to open outside in an external browser
			//and not in the same one
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "loading url "+url);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			// Returning true stops the WebView from navigating. Every link, even within the page,
			// opens in an external app.
			return true;
		}
		
		//In case of app background to be applied
		@Override
		public void onPageFinished(WebView view, String url) {
			webView.setBackgroundColor(0);
		}
	}
	
	//Client that plays WebView videos in a separate playback activity on Android < 3
	private class ExternalVideoPlayerChromeClient extends WebChromeClient {
		private VideoView videoView;
		private CustomViewCallback callback;
		private VideoPlaybackFragment vf;
		private Fragment origFragment;
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			//Check if the view is a frame layout (expected if video started)
			//and try to parse it to get a video view from it
			if(view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;

				//retrieve video view from frame layout
				if(frame.getFocusedChild() instanceof VideoView) {
					videoView = (VideoView) frame.getFocusedChild();

					//remove the video view from the frame layout
					frame.removeView(videoView);
					playingVideo = true;

					//set the static video view and callback to the playback activity
					VideoPlaybackActivity.setActivityStaticView(videoView, callback);
					
					//start the playback activity as a seperate activity
					Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
					getActivity().startActivity(intent);
				}
			}
		}
	}
}
