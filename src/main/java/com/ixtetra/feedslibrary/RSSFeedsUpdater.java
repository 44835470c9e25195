/*
 * Downloads an RSS feed, merges its items into the feeds database, and then fetches thumbnails
 * that are not yet stored on the device. refresh runs onPreExecute, then execute, then
 * onPostExecute. The outcome goes into exitStatus, and the counts of new and updated feeds are
 * kept for the getters. execute inserts items with unknown URLs and updates known ones inside
 * database transactions, writing each item's HTML to a file in the app's files directory. It then
 * calls downloadMissingThumbnails, which walks the stored feeds and saves a full image plus a
 * scaled copy through downloadThumbnail. setArguments must be called before refresh, and
 * setCanceled stops the run at its checkpoints.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixtetra.utils.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.mcsoxford.rss.MediaContent;
import org.mcsoxford.rss.MediaThumbnail;
import org.mcsoxford.rss.RSSEnclosure;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

/**
 * Refreshes the list of feeds from an RSS source.
 *
 */
public class RSSFeedsUpdater implements NewsUpdater {
	private static final String TAG = "FeedsUpdater";
	private FeedsDB feedsDB;
	/**
	 * Supplies the random part of generated file names, so that two files created in the same
	 * millisecond still get different names.
	 */
	private Random random = new Random();
	protected Context appContext;
	/**
	 * When true, the item's description is stored as the feed content; otherwise its content
	 * element is stored.
	 */
	protected boolean contentInDescription = true;
	/**
	 * A media title equal to this is skipped when picking thumbnails and media; when it is null,
	 * any non-null title is accepted.
	 */
	protected String titleToIgnore = null;
	/**
	 * Polled between the steps of execute and after each thumbnail download; it does not interrupt
	 * a network request that is already running.
	 */
	private boolean canceled = false;
	private String uri;
	private int numNewFeeds;
	private int numUpdFeeds;
	/**
	 * Milliseconds to sleep before the network request; zero or a negative value means no wait.
	 */
	private int delay;
	private int exitStatus;
	private String newsSourceId;

	/**
	 * Sets the arguments necessary for the updater to execute.
	 */
	public void setArguments(Context context, String uri, int delay, FeedsDB db) {
		this.feedsDB = db;
		this.delay = delay;
		// Only the application context is kept, so the updater does not hold a reference to the
		// caller's component.
		this.appContext = context.getApplicationContext();
		this.uri = uri;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtetra.feedslibrary.NewsUpdater#setNewsSourceId(java.lang.String)
	 */
	@Override
	public void setNewsSourceId(String newsSourceId) {
		this.newsSourceId = newsSourceId;
	}
	
	/**
	 * Tells the updater to cancel the execution.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtetra.feedslibrary.NewsUpdater#refresh(int)
	 */
	@Override
	public void refresh(int updateType) {
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Starting execution of FeedsUpdater");
		}

		// Reset to error first, so a run that throws or is cancelled reports failure; execute sets
		// success only after its final commit.
		exitStatus = STATUS_GENERIC_ERROR;
		onPreExecute(updateType);
		try {
			execute();
		} finally {
			// The post hook runs in finally, so it fires even when execute throws.
			onPostExecute(updateType);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixtetra.feedslibrary.NewsUpdater#getExitStatus()
	 */
	@Override
	public int getExitStatus() {
		return exitStatus;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtetra.feedslibrary.NewsUpdater#getNumNewNews()
	 */
	@Override
	public int getNumNewNews() {
		return numNewFeeds;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtetra.feedslibrary.NewsUpdater#getNumUpdNews()
	 */
	@Override
	public int getNumUpdNews() {
		return numUpdFeeds;
	}
	
	/**
	 * Creates an rss reader used to read and parse news from a given source.
	 */
	protected RSSReader createRSSReader() {
		return new RSSReader();
	}

	/**
	 * Called before updating the list of feeds.
	 */
	protected void onPreExecute(int updateType) {
	}

	/**
	 * Called after refreshing the list of feeds.
	 */
	protected void onPostExecute(int updateType) {
	}

	/**
	 * Refreshes the list of feeds.
	 */
	protected Void execute() {
		// add a delay if asked for
		if (delay > 0) {
			try {
				// An interruption only ends the wait early, and the refresh then continues.
				Thread.sleep(delay);
			} catch (Exception e) {
				// no op
			}
		}
		
		// Reset on each run, so the getters report only the latest refresh.
		this.numNewFeeds = 0;
		this.numUpdFeeds = 0;
				
		RSSReader reader = createRSSReader();
		boolean transactionOpen = false;
		try {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Starting network request");
			}
			RSSFeed feed = reader.load(uri);
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Network request performed");
			}

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Fetched list of feeds");
			}
			List<RSSItem> items = feed.getItems();
			
			// A cancel here returns before any transaction has begun, and exitStatus stays at
			// error.
			if (canceled) {
				// no-op
				return null;
			}
			
			// Set by the single mid-loop commit that makes freshly added feeds visible before the
			// first update, so that commit happens at most once.
			boolean refreshOnFirstUpdateAfterAddDone = false;
			
			// start transaction
			feedsDB.beginTransaction();
			// Tells the finally block to end a still-open transaction; the cancel returns inside
			// the loop leave it true.
			transactionOpen = true;

			for (RSSItem item : items) {
				final String title = item.getTitle();
				final String url = item.getLink().toString();
				final Date date = item.getPubDate();
				List<String> categories = item.getCategories();
				item.getEnclosures();
				
				if (canceled) {
					// no-op
					return null;
				}
				
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "About to match categories");
				}
				// Only the first category is mapped; origCategory keeps that raw first value, or
				// the empty string when the list is empty.
				String category = matchCategories(categories);
				String origCategory = "";
				if (categories != null && categories.size() > 0) {
					origCategory = categories.get(0);
				}
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Matched category is " + category + " and orig category is " + origCategory);
				}
				if (category == null) {
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Cannot associate a category to feed, default to other");
					}
					category = "OTHER";
				}
				
				String description;
				if (contentInDescription) {
					description = item.getDescription();
				} else {
					description = item.getContent();
				}
				
				// The link URL identifies a feed: a match means update, no match means insert.
				final FeedDescriptor existingFeed = feedsDB.getFeedByUrl(url);
				
				if (existingFeed == null) {
					/* a new entry */
					String absFileName = null;

					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "About to save description");
					}
					// save description to file
					if (description != null) {
						// Names take the form feed_<millis>_<random>.html, for example
						// feed_1000_-42.html, since nextInt can be negative.
						long current = System.currentTimeMillis();
						StringBuffer fileName = new StringBuffer("feed_"); //$NON-NLS-1$
						fileName.append(current).append("_").append(random.nextInt()).append(".html"); //$NON-NLS-1$ //$NON-NLS-2$
						
						// writeFeedFile takes a bare name and writes under the app files
						// directory; the absolute path built next points at the same file.
						writeFeedFile(fileName.toString(), description);

						absFileName = appContext.getFilesDir() + "/" + fileName;
					}
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Description saved");
					}
					
					// save thumbnail url, if available
					String thumbUrl = getThumbUrl(item);
					
					FeedDescriptor feedDes = new FeedDescriptor(title,
							description, category, url, date);
					if (absFileName != null) {
						feedDes.setContentLocalPath(absFileName);
					}
					if (thumbUrl != null) {
						feedDes.setThumbnailRemoteUrl(thumbUrl);
					}
					if (origCategory != null) {
						feedDes.setOrigCategory(origCategory);
					}
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "About to add feed to DB");
					}
					
					feedDes.setNewsSourceId(newsSourceId);
					
					feedsDB.addFeed(feedDes);

					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Feed added to DB " + numNewFeeds);
					}
					
					// getMedia is computed after the feed row is added, and the same descriptor is
					// passed along with the media.
					final List<MediaItem> allMedia = getMedia(item);
					feedsDB.addMedia(feedDes, allMedia);
					
					numNewFeeds++;
					
				} else {
					/* entry already exists */
					
					// If we added at least one feed and haven't committed since, commit the current transaction and start a new one
					if (numNewFeeds > 0 && !refreshOnFirstUpdateAfterAddDone) {
						if (Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG, "Showing new feeds");
						}
						// Commits the inserted rows and opens a fresh transaction for the rest of
						// the loop; the flag keeps this from repeating for later existing items.
						feedsDB.endTransaction(true);
						feedsDB.beginTransaction();
						refreshOnFirstUpdateAfterAddDone = true;
					}

					final String thumbUrl = getThumbUrl(item);

					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Updating feed with title " + title);
					}
					

					String fileName = existingFeed.getContentLocalPath();

					if (fileName == null || fileName.length() == 0) {
						long current = System.currentTimeMillis();
						StringBuffer buffer = new StringBuffer("feed_");
						buffer.append(current).append("_")
								.append(random.nextInt()).append(".html");
						// A generated name is used, and stored as the content path below.
						fileName = appContext.getFilesDir() + "/" + buffer.toString();
					}
					
					final File file = new File(fileName);
					// Only the last path component is kept, because writeFeedFile opens files by
					// bare name inside the files directory.
					fileName = file.getName();
					
					if (description != null) {
						byte[] contentInBytes = description.getBytes("UTF-8");
						// Changes are detected by UTF-8 byte length only. A 10-byte file and a new
						// 12-byte description trigger a rewrite, while an edit that keeps 10 bytes
						// does not. A file that doesn't exist has length 0, so a freshly generated
						// name is written unless the description is empty.
						if (file.length() != contentInBytes.length) {
							// we need to update the content
							
							// create or re-create the html file
							writeFeedFile(fileName, description);
						} else {
							if (Log.isLoggable(Log.DEBUG)) {
								Log.debug(TAG, "File content length has not changed, do not override content");
							}
						}
					}
					
					// Only a changed non-null title counts as an update; changes to content, date
					// or category do not raise numUpdFeeds.
					if (title != null && !title.equals(existingFeed.getTitle())) {
						numUpdFeeds++;
					}
					
					FeedDescriptor feedDes = new FeedDescriptor(title,
							description, category, url, date);
					feedDes.setOrigCategory(origCategory);
					if (thumbUrl != null) {
						feedDes.setThumbnailRemoteUrl(thumbUrl);
					}
					// Reuses the stored path when one exists, otherwise the absolute form of the
					// generated name, so the row and the file written above match.
					if (existingFeed.getContentLocalPath() != null && existingFeed.getContentLocalPath().length() > 0) {
						feedDes.setContentLocalPath(existingFeed.getContentLocalPath());
					} else {
						final String absFileName = appContext.getFilesDir() + "/" + fileName;
						feedDes.setContentLocalPath(absFileName);
					}
					
					feedDes.setNewsSourceId(newsSourceId);

					feedsDB.updateFeed(existingFeed.getId(), feedDes);

					// we need to re-create the media items
					feedsDB.removeImages(existingFeed.getId());
					final List<MediaItem> allMedia = getMedia(item);
					feedsDB.addMedia(existingFeed, allMedia);
				}
				
				// Commit once 5 new feeds have been added
				if (numNewFeeds == 5) {
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Showing 5 new feeds");
					}
					feedsDB.endTransaction(true);
					feedsDB.beginTransaction();
				}
			}
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Refreshing list of feeds");
			}
			
			// end transaction
			feedsDB.endTransaction(true);
			transactionOpen = false;
			
			if (canceled) {
				// no-op
				return null;
			}
			
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Downloading missing enclosures");
			}
			// downloadMissingThumbnails can overwrite this with error, so exitStatus reflects both
			// steps.
			exitStatus = STATUS_SUCCESS;
			
			// download missing thumbnails; a pass that fails or is cancelled sets 2
			downloadMissingThumbnails();
			
		} catch (Exception e) {
			exitStatus = STATUS_GENERIC_ERROR;
			Log.error(TAG, "Error refreshing feeds", e);
		} finally {
			if (transactionOpen) {
				// Reached after an exception or a cancel inside the loop. It passes false, unlike
				// the commits that pass true, and covers the work since the last commit.
				feedsDB.endTransaction(false);
			}
			// The reader is closed on every path, including the early returns.
			reader.close();
		}
		return null;
	}
	
	/**
	 * Downloads missing or changed thumbnails for all feeds in the DB.
	 */
	protected void downloadMissingThumbnails() {
		// Walks every feed in the database, not only the ones touched by this run.
		Cursor cursor = feedsDB.getAllFeeds();
		HttpClient httpClient = null;
		try {
			if (cursor.moveToFirst()) {
				do {
					final String remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.REMOTE_THUMBNAIL_URL_FIELD_NAME));
					final String localPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.LOCAL_THUMBNAIL_PATH_FIELD_NAME));
					final String currentRemoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedsDB.CURRENT_THUMBNAIL_URL_FIELD_NAME));
					final Long feedId = cursor.getLong(cursor.getColumnIndexOrThrow(FeedsDB.ID_FIELD_NAME));
					
					
					// check if the thumbnail needs to be refreshed
					boolean changedThumbnail = false;
					// A download is needed when a remote URL is set and there is no current URL,
					// no local path, or a different current URL. For example, remote "a" with
					// current "a" and a local path is skipped, while remote "b" with current "a"
					// is downloaded.
					if (remoteUrl != null && remoteUrl.length() > 0 
							&& (currentRemoteUrl == null || currentRemoteUrl.length() == 0 || localPath == null || localPath.length() == 0
								|| !remoteUrl.equals(currentRemoteUrl))) {
						changedThumbnail = true;
					}
				
					if (changedThumbnail) {
						if (httpClient == null) {
							// The client is created only once a download is needed, then shared by
							// later downloads and shut down in finally.
							httpClient = new DefaultHttpClient();
						}
						
						if (Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG, "Found a feed whose thumb needs to be downloaded " + feedId + "," + remoteUrl);
						}
						// A failed single download is logged, and the loop moves on to the next
						// feed.
						try {
							String[] files = new String[2];
							downloadThumbnail(httpClient, feedId, remoteUrl, files);
							final String absThumbPath = files[0];
							if (absThumbPath != null) {
								// Each path is stored only when downloadThumbnail produced it; the
								// full image is registered as the cached copy for the remote URL.
								feedsDB.updatedFeedThumbnailLocalPath(feedId, absThumbPath, remoteUrl);
							}
							final String absFullImgPath = files[1];
							if (absFullImgPath != null) {
								feedsDB.addCachedImage(remoteUrl, absFullImgPath);
							}
						} catch (Exception e) {
							Log.error(TAG, "Error download thumbnail", e);
						}
						
						if (canceled) {
							// stop without marking the refresh as successful
							exitStatus = STATUS_GENERIC_ERROR;
							return;
						}
					}
				} while(cursor.moveToNext());
			}
			// Reached after the whole cursor has been walked, including when the cursor is empty.
			exitStatus = STATUS_SUCCESS;

		} catch (Exception e) {
			exitStatus = STATUS_GENERIC_ERROR;
			Log.error(TAG, "Error downloading thumbnail", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
	}
	
	/**
	 * Replaces any existing file of that name in the app's private files directory with the UTF-8
	 * bytes of content; callers pass a bare file name.
	 */
	protected void writeFeedFile(String filename, String content) throws IOException  {
	    FileOutputStream os = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
	    os.write(content.getBytes("UTF-8"));
	    os.close();
	}
	
	/**
	 * Downloads a thumbnail from a url and saves it to the file system, together with the full image.
	 * On return outFiles[0] holds the absolute thumbnail path and outFiles[1] the absolute full image path, or null.
	 * @throws Exception 
	 */
	private void downloadThumbnail(HttpClient httpClient, Long feedId, String remoteUrl, String[] outFiles) throws Exception  {
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Downloading thumbnail at " + remoteUrl);
		}
		long current = System.currentTimeMillis();
		
		// Shared base name: the full image gets the prefix full_, and the scaled copy uses the
		// base name itself.
		final String fileName = ("feed_" + current + "_" + random.nextInt() + ".jpg");
		String thumbFileName = null;
		String fullFileName = null;
		FileOutputStream os = null;
		FileOutputStream resizedOs = null;
		
		URI uri = URI.create(remoteUrl);
		HttpGet httpget = new HttpGet(uri);

		try {
			HttpResponse response = httpClient.execute(httpget);
			StatusLine status = response.getStatusLine();
			
			// For a non-200 status both names stay null, so outFiles receives two nulls and the
			// caller stores nothing.
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				Log.debug(TAG, "Error downloading thumbnail " + status.getStatusCode());
			} else {
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				
				if (instream != null) {
					
					// first save the full image
					final String fFileName = "full_" + fileName;
									
					// The full image is streamed in 1 KB chunks until read returns -1.
					os = appContext.openFileOutput(fFileName, Context.MODE_WORLD_READABLE);
					
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					do {
						bytesRead = instream.read(buffer);
						
						if (bytesRead > 0) {
							os.write(buffer, 0, bytesRead);
						}
					} while(bytesRead != -1);
					
					os.close();
					// Set to null after closing, so the finally block does not close it again.
					os = null;
					fullFileName = fFileName;
					
					try {
						// The thumbnail defaults to the full image and stays that way if decoding
						// returns null or scaling throws.
						thumbFileName = fullFileName;

						final String absFullThumbPath = appContext.getFilesDir() + "/" + thumbFileName;

						final Bitmap bitmap = BitmapFactory.decodeFile(absFullThumbPath);
						
						if (bitmap != null) {
							final int origWidth = bitmap.getWidth();
							final int origHeight = bitmap.getHeight();
							float reqHeight = appContext.getResources().getDimensionPixelSize(R.dimen.feed_thumb_height);
							float reqWidth = appContext.getResources().getDimensionPixelSize(R.dimen.feed_thumb_width);
							// Takes the larger of the two ratios, so the scaled image covers both
							// required sizes, and caps it at 1 so images are never enlarged. With
							// a required size of 100×80 and an original of 400×200, the ratios are
							// 0.25 and 0.4; 0.4 gives 160×80, and the +1 below makes it 161×81.
							float ratio = reqWidth / origWidth;
							float ratio2 = reqHeight / origHeight;
							
							if (ratio2 > ratio) {
								ratio = ratio2;
							}
							
							if (ratio > 1) {
								ratio = 1;
							}
							
							final int newHeight = (int) (origHeight * ratio) + 1;
							final int newWidth = (int) (origWidth * ratio) + 1;
					
							resizedOs = appContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
							Bitmap newImage = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
							// Written as JPEG at quality 100 to the stream, which the finally
							// block closes.
							newImage.compress(Bitmap.CompressFormat.JPEG, 100, resizedOs);
							bitmap.recycle();
							newImage.recycle();
							
							thumbFileName = fileName;
						}
					} catch (Throwable t) {
						Log.error(TAG, "Cannot resize incoming image", t);
						thumbFileName = fullFileName;
					}
					
				}
			}
			
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch(IOException e) {
					// close quietly
				}
			}
			if (resizedOs != null) {
				try {
					resizedOs.close();
				} catch(IOException e) {
					// close quietly
				}
			}
		}
		
		// Both names are made absolute against the files directory for the caller.
		if (thumbFileName != null) {
			final String absThumbPath = appContext.getFilesDir() + "/" + thumbFileName;				
			outFiles[0] = absThumbPath;

		} else {
			outFiles[0] = null;
		}
		
		if (fullFileName != null) {
			final String absFullThumbPath = appContext.getFilesDir() + "/" + fullFileName;				
			outFiles[1] = absFullThumbPath;
		} else {
			outFiles[1] = null;
		}

	}
	
	/**
	 * Finds an app-specific category matching the first rss category.
	 */
	private String matchCategories(List<String> categories) {
		// Only the first category is consulted; an unrecognised category or an empty list yields
		// "OTHER".
		if (categories.size() > 0) {
			String category = categories.get(0);
			final CategoryInfo info = CategoryInfo.getCategoryInfo(category); 
			if (info != null) {
				return info.getAppCategory();
			}
		}
		return "OTHER";
	}

	/**
	 * Tries, in order: the first enclosure if its MIME type starts with "image", then the first
	 * media thumbnail, then the first media content whose title is non-null and differs from
	 * titleToIgnore. Returns null when none matches. Media contents are looked at only when there
	 * are no thumbnails.
	 */
	protected String getThumbUrl(RSSItem rssItem) {
		final List<RSSEnclosure> enclosures = rssItem.getEnclosures();
		String thumbUrl = null;
		
		if (enclosures != null && enclosures.size() > 0) {
			final RSSEnclosure firstEnclosure = enclosures.get(0);
			if (firstEnclosure.getMimeType() != null && firstEnclosure.getMimeType().startsWith("image")) {
				thumbUrl = firstEnclosure.getUrl();
			}
		}
		if (thumbUrl == null) {
			final List<MediaThumbnail> images = rssItem.getThumbnails();
			
			if (images != null && images.size() > 0) {
				final MediaThumbnail firstImage = images.get(0);
				thumbUrl = firstImage.getUrl().toString();
			} else {
				final List<MediaContent> mediaContents = rssItem.getMediaContents();
				// try to see if we have a media content with a title
				for (MediaContent mediaContent: mediaContents) {
					final String mediaTitle = mediaContent.getTitle();
					if (mediaTitle != null && !mediaTitle.equals(titleToIgnore)) {
						thumbUrl = mediaContent.getUrl().toString();
						break;
					}
				}
			}
		}
		return thumbUrl;
	}
	
	/**
	 * Collects media contents whose medium is "image" in any case and whose title is accepted. If
	 * any are found, thumbnails and enclosures are skipped; otherwise every thumbnail and every
	 * enclosure is added, each enclosure with its own MIME type.
	 */
	private List<MediaItem> getMedia(RSSItem rssItem) {
		final List<MediaItem> images = new ArrayList<MediaItem>();
		
		boolean skipThumbs = false;
		final List<MediaContent> mediaContents = rssItem.getMediaContents();
		for (MediaContent image : mediaContents) {
			final String mediaTitle = image.getTitle();
			if ("image".equalsIgnoreCase(image.getMedium()) && mediaTitle != null && !mediaTitle.equals(titleToIgnore)) {
				images.add(new MediaItem(image.getUrl().toString(), "image/*"));
				skipThumbs = true;
			}
		}
		if (!skipThumbs) {
			final List<MediaThumbnail> mediaThumbnails = rssItem.getThumbnails();
			for (MediaThumbnail mediaThumbnail : mediaThumbnails) {
				images.add(new MediaItem(mediaThumbnail.getUrl().toString(), "image/*"));
			}
			final List<RSSEnclosure> enclosures = rssItem.getEnclosures();
			for (RSSEnclosure enclosure : enclosures) {
				images.add(new MediaItem(enclosure.getUrl(), enclosure.getMimeType()));
			}
		}

		return images;
	}
}
