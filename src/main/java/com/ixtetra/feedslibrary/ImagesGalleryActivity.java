/*
 * Shows the images attached to one feed item in a swipeable pager, one page per image, with share
 * and save actions in the action bar. onCreate reads the item id from the launching intent and
 * builds the image list from the database, falling back to the item's thumbnail. It hands that
 * list to GalleryAdapter, which creates an ImageFragment per position. Each fragment decodes a
 * local file directly or, for http paths, checks ImagesCache and otherwise downloads into the
 * cache directory on a background task, then enables or disables the activity's save item. The
 * shared images list and the pager's current index decide the share text, the file shared with two
 * chosen targets and the file copied into the public pictures folder.
 */
package com.ixtetra.feedslibrary;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtetra.utils.log.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.matabii.dev.scaleimageview.ScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImagesGalleryActivity extends SherlockFragmentActivity
{
	private static final String TAG = "ImagesGalleryActivity";
	/**
	 * Intent extra key under which the caller passes the feed item id as a long.
	 */
	public static final String ITEM_ID = "ItemId";
	
	private ViewPager mPager;
	private GalleryAdapter mAdapter;
	/**
	 * Created in onCreate before any menu exists and handed to the share provider in
	 * onCreateOptionsMenu; later page changes only rewrite its EXTRA_TEXT, so the provider keeps
	 * sharing the same object.
	 */
	private Intent sharingIntent;
	private MenuItem shareItem;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why enableImageMenu and disableImageMenu
	 * check it; fragments can call those before the menu is built.
	 */
	private MenuItem saveItem;
	/**
	 * Content url of the item, sent as the analytics event label in onStart.
	 */
	private String trackerUrl;
	private Long itemId;
	/**
	 * One entry per pager page, with list index equal to pager position; filled once in onCreate
	 * and shared by reference with the adapter.
	 */
	private List<ImageDescriptor> images;
	
	/**
	 * Pairs an image's remote url with its local file path; the local path can be null when the
	 * image is not cached, and the adapter then passes the remote url instead.
	 */
	private class ImageDescriptor
	{
		private String remotePath;
		private String localPath;
		
		public String getLocalPath() {
			return localPath;
		}
		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}
		public String getRemotePath() {
			return remotePath;
		}
		public void setRemotePath(String remotePath) {
			this.remotePath = remotePath;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        // Sets up our action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();
        // The launching intent must carry extras; a missing ITEM_ID key reads as 0.
        itemId = intent.getExtras().getLong(ITEM_ID);
        
        FeedsDB db = FeedsDB.getInstance(this);
        
        images = new ArrayList<ImageDescriptor>();
        
        List<String> list = db.getImages(itemId);
        // The item is used without a null check, so the id must name an item the database holds.
        FeedDescriptor itemDescr = db.getFeedById(itemId);
        trackerUrl = itemDescr.getContentUrl();
        String thumbLocalPath = itemDescr.getThumbnailLocalPath();
        
        // With no stored images the thumbnail becomes the only page, and only when it has a local
        // path; otherwise the list stays empty and the pager shows no pages.
        if (list == null || list.size() == 0)
        {
        	if (thumbLocalPath != null && thumbLocalPath.length() > 0)
            {
        		if (Log.isLoggable(Log.DEBUG))
        			Log.debug(TAG, "Adding thumb associated to list of media " + thumbLocalPath);
                
        		ImageDescriptor descr = new ImageDescriptor();
        		descr.setRemotePath(itemDescr.getThumbnailRemoteUrl());
        		descr.setLocalPath(thumbLocalPath);
        		images.add(descr);
            }
        }
        else
        {
	        for (int t=0; t < list.size(); t++)
	        {
	        	String url = list.get(t);
	        	// A url with no cached file yields a null path here, so its fragment will download
	        	// it.
	        	String path = db.getCachedImagePath(url);
	            
	        	if (Log.isLoggable(Log.DEBUG))
	        		Log.debug(TAG, "Adding image associated to list of media " + thumbLocalPath);
	            
		        ImageDescriptor descr = new ImageDescriptor();
		        descr.setRemotePath(url);
		        descr.setLocalPath(path);
		        images.add(descr);
	        }
        }
        // The type is set again in updateSharingIntent each time the text changes.
        sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        setContentView(R.layout.fragment_images_gallery);
        mPager = (ViewPager)findViewById(R.id.pager);
        mAdapter = new GalleryAdapter(getSupportFragmentManager(), images, mPager);
        mPager.setAdapter(mAdapter);
        
        mPager.setOnPageChangeListener(new OnPageChangeListener());
        
        // Called directly because selecting the first page on setup does not go through
        // onPageSelected; this sets the share text for position 0.
        updateSharingIntent();
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// An event is sent each time the activity becomes visible, with an empty label when the
		// item has no content url.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		if (easyTracker != null)
		{
			easyTracker.send(MapBuilder
			    .createEvent("ui_action",     // Event category
			                 "images_gallery",  // Event action
			                 trackerUrl != null ? trackerUrl : "",   // Event label
			                 null)            // Event value
			    .build()
			);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item reports the event as handled; save starts the background copy but
		// still returns false.
		boolean result = false;

		if (item.getItemId() == android.R.id.home)
		{
			finish();
			result = true;
		}
		else if (item.getItemId() == R.id.save)
		{
			saveImageInBackground();
		}
		
		return result;
	}
	
	/**
	 * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
	 * only when a position has no fragment yet.
	 */
	public static class GalleryAdapter extends FragmentPagerAdapter
	{
	    private List<ImagesGalleryActivity.ImageDescriptor> images;
	    /**
	     * Held only so getPageTitle can tell which page is current.
	     */
	    private ViewPager viewPager;
	    
	    public GalleryAdapter(FragmentManager fm, List<ImagesGalleryActivity.ImageDescriptor> images, ViewPager viewPager) {
	        super(fm);
	        this.images = images;
	        this.viewPager = viewPager;
	    }
	    
	    public int getCount() {
	        return images.size();
	    }
	    
	    public Fragment getItem(int position) {
	        Fragment fragment = null;
	        
	        if (position < images.size())
	        {
		        fragment = new ImageFragment();
		        Bundle args = new Bundle();
		        ImageDescriptor descr = images.get(position);
		        // A local path is preferred; the fragment later tells the two apart by an "http"
		        // prefix.
		        String imagePath = descr.getLocalPath() != null ? descr.getLocalPath() : descr.getRemotePath();
		        args.putString(ImageFragment.IMAGE_PATH, imagePath);
		        fragment.setArguments(args);
	        }
	        return fragment;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position)
	    {
	    	// With 5 images and index 1 current, position 1 is titled "2/5" while position 3 is
	    	// titled just "4".
	    	return position == viewPager.getCurrentItem() ? String.valueOf(position+1)+"/"+String.valueOf(images.size()) : String.valueOf(position+1);
	    }
	}
	
	/**
	 * Called by fragments once their image has been decoded into the view.
	 */
	public void enableImageMenu()
	{
		if (saveItem != null)
			saveItem.setEnabled(true);
	}
	
	public void disableImageMenu()
	{
		if (saveItem != null)
			saveItem.setEnabled(false);
	}
	
	/**
	 * Retained across configuration changes, so imagePath, including an http url already rewritten
	 * in onCreateView, survives with the instance.
	 */
	public static class ImageFragment extends Fragment
	{
		public static final String IMAGE_PATH = "ImagePath";
		private ScaleImageView imageView;
		String imagePath = null;
		ProgressBar progressBar;
		Button retryButton;
		
		public ImageFragment()
		{
			this.setRetainInstance(true);
		}
		
		/**
		 * Copies the path into a field as soon as arguments are set; onCreateView needs imagePath
		 * to be non-null.
		 */
		public void setArguments(Bundle args)
		{
			super.setArguments(args);
			if (args.containsKey(IMAGE_PATH))
			{
				imagePath = args.getString(IMAGE_PATH);
			}
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }
	    
	    /**
	     * Runs download off the UI thread; onPostExecute runs on the UI thread and hands the
	     * result to the enclosing fragment's downloadCompleted.
	     */
	    class ImageDownloaderTask extends AsyncTask<String, Integer, String>
	    {
	    	private String remoteImageUrl;
	    	/**
	    	 * Application context, used only to locate the cache directory for the temp file.
	    	 */
	    	private Context appContext;
	    	
	    	public ImageDownloaderTask(Context appContext) {
	    		this.appContext = appContext;
			}
	    	
			protected String doInBackground(String... urls)
			{
				String outputFilePath = null;
				try
				{
					// Remembered so onPostExecute can record the cache entry under the exact url
					// that was requested.
					remoteImageUrl = urls[0];
					outputFilePath = download(urls[0]);
				}
				catch (Exception e)
				{
					Log.error(TAG, "Cannot download image " + urls[0], e);
					
					// Do nothing otherwise
				}
			
				// Null tells downloadCompleted that the download failed.
				return outputFilePath;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				downloadCompleted(remoteImageUrl, result);
			}
			
			/**
			 * Writes a file only for an HTTP 200 response with a non-null content stream; any
			 * other status or any exception yields null. The file gets a unique temp name in the
			 * cache directory with an "img" prefix and a ".jpg" suffix whatever the actual image
			 * type.
			 */
			private String download(String remoteUrl) throws Exception
			{
				String outputFilePath = null;
				HttpClient httpClient = new DefaultHttpClient();
				URI uri = URI.create(remoteUrl);
				HttpGet httpget = new HttpGet(uri);
				FileOutputStream os = null;
				InputStream thumbStream;
				try
				{
					HttpResponse response = httpClient.execute(httpget);
					StatusLine line = response.getStatusLine();
					if (line.getStatusCode() == HttpStatus.SC_OK)
					{
						HttpEntity entity = response.getEntity();
						thumbStream = entity.getContent();
						if (thumbStream != null)
						{
							File outputFile = File.createTempFile("img", ".jpg", appContext.getCacheDir());
							outputFilePath = outputFile.getAbsolutePath();
							Log.debug(TAG, "Temporary file name " + outputFilePath);
							
							os = new FileOutputStream(outputFilePath);
							byte buf[] = new byte[1024];
							int nread;
							// Copies 1024-byte chunks until read returns -1; a read of zero bytes
							// writes nothing and the loop continues.
							do
							{
								nread = thumbStream.read(buf);
								if (nread > 0)
								{
									os.write(buf, 0, nread);
								}
							}
							while (nread != -1);
						}
					}
					else
					{
						Log.debug(TAG, "Error downloading thumbnail " + line.getStatusCode());
					}
				}
				catch (Exception e)
				{
					// A failure at any point, including midway through the copy, reports null so
					// the fragment shows its retry button.
					outputFilePath = null;
					Log.error(TAG, "Cannot download image", e);
				}
				finally
				{
					if (os != null)
						try { os.close(); } catch (Exception e2) {}
				}
				return outputFilePath;
			}
		}
	    
	    /**
	     * Runs on the UI thread after a download. On success it decodes the file into the view,
	     * stores the url-to-file mapping in ImagesCache for later fragments, sharing and saving,
	     * and enables save. A null path, or an exception while reading or decoding, shows the
	     * retry button instead.
	     */
	    protected void downloadCompleted(String remoteUrl, String filePath)
	    {
	    	progressBar.setVisibility(View.GONE);
	    	
	    	if (filePath != null)
	    	{
				try
				{
					FileInputStream fis = new FileInputStream(filePath);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					imageView.setImageBitmap(bitmap);
					fis.close();
					
					// getActivity is null when the fragment was detached while the download ran;
					// the cache entry is then skipped.
					if (getActivity() != null)
					{
						ImagesCache cache = ImagesCache.getInstance(getActivity().getApplicationContext());
						cache.addEntry(remoteUrl, filePath);
					}
					ImagesGalleryActivity imagesAct = (ImagesGalleryActivity)getActivity();
					if (imagesAct != null)
					{
						imagesAct.enableImageMenu();
					}
				}
				catch (Exception e)
				{
					retryButton.setVisibility(View.VISIBLE);
				}
	    	}
	    	else
	    	{
	    		retryButton.setVisibility(View.VISIBLE);
	    		ImagesGalleryActivity imagesAct = (ImagesGalleryActivity)getActivity();
	    		if (imagesAct != null)
	    		{
	    			imagesAct.disableImageMenu();
	    		}
	    	}
	    }
	    
	    @Override
	    public View onCreateView(
	            LayoutInflater inflater,
	            ViewGroup container,
	            Bundle savedInstanceState) {
	    	
	        // Three routes follow: an http path found in the cache, an http path that must be
	        // downloaded, and a local file path.
	        View view = inflater.inflate(R.layout.image_gallery, container, false);
	        imageView = (ScaleImageView) view.findViewById(R.id.image_gallery_view);
	        progressBar = (ProgressBar)view.findViewById(R.id.image_gallery_progress_view);
	        retryButton = (Button)view.findViewById(R.id.image_gallery_retry_button);
	        retryButton.setVisibility(View.GONE);
	        // Retrying downloads imagePath as it stands, which by then already carries any rewrite
	        // made below.
	        retryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View button)
				{
					retryButton.setVisibility(View.GONE);
	    			progressBar.setVisibility(View.VISIBLE);
					ImageDownloaderTask downloadTask = new ImageDownloaderTask(getActivity().getApplicationContext());
		    		downloadTask.execute(new String[] { imagePath });
				}
			});
	        
	        if (imagePath.toLowerCase().startsWith("http"))
	        {
	        	// Only a query of exactly w= plus digits at the very end matches:
	        	// ".../pic.jpg?w=300" becomes ".../pic.jpg?w=2048", while ".../pic.jpg?w=300&h=2"
	        	// is left alone. In the replacement the backslash yields a literal question mark.
	        	if (imagePath.matches(".*\\?w=[0-9]+$"))
	        	{
	        		imagePath = imagePath.replaceFirst("\\?w=[0-9]+$", "\\?w=2048");
	        	}
	        	progressBar.setVisibility(View.VISIBLE);
			
		    	ImagesCache cache = ImagesCache.getInstance(getActivity().getApplicationContext());
		    	// The lookup uses the rewritten url, and the download task receives the same
		    	// string, so the entry downloadCompleted stores is keyed the same way.
		    	String cachedImagePath = cache.getEntry(imagePath);
		    	if (cachedImagePath != null)
		    	{
		    		// A cache hit is decoded synchronously. If that fails, the retry button offers
		    		// a fresh download.
		    		Log.debug(TAG, "Found image in cache " + cachedImagePath);
		    		progressBar.setVisibility(View.GONE);
					try
					{
						FileInputStream fis = new FileInputStream(cachedImagePath);
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						imageView.setImageBitmap(bitmap);
						fis.close();
						ImagesGalleryActivity imagesAct = (ImagesGalleryActivity)getActivity();
						imagesAct.enableImageMenu();
					}
					catch (Exception e)
					{
						retryButton.setVisibility(View.VISIBLE);
					}
		    	}
		    	else
		    	{
		    		ImagesGalleryActivity imagesAct = (ImagesGalleryActivity)getActivity();
		    		// Save stays disabled until downloadCompleted reports a decoded image.
		    		imagesAct.disableImageMenu();
		    		ImageDownloaderTask downloadTask = new ImageDownloaderTask(getActivity().getApplicationContext());
		    		downloadTask.execute(new String[] { imagePath });
		    	}
	        }
	        else
	        {
	        	// A local file that cannot be opened or decoded leaves the page blank with no
	        	// retry button, as there is nothing to download.
	        	progressBar.setVisibility(View.GONE);
	        	try
				{
					FileInputStream fis = new FileInputStream(imagePath);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					imageView.setImageBitmap(bitmap);
					fis.close();
					ImagesGalleryActivity imagesAct = (ImagesGalleryActivity)getActivity();
					imagesAct.enableImageMenu();
				}
				catch (Exception e)
				{
					
				}
	        }
	        
	        return view;
	    }
	}
	
	/**
	 * Only page selection is acted on, to point the share text at the new page's remote url.
	 */
	private class OnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int position)
		{
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}
		
		@Override
		public void onPageSelected(int position)
		{
			ImagesGalleryActivity.this.updateSharingIntent();
		}
		
	}
	
	/**
	 * The copy runs on a new thread so file input and output stay off the UI thread. The toast is
	 * built beforehand and shown through runOnUiThread only when saveImage returns normally;
	 * failures are only logged.
	 */
	public void saveImageInBackground()
	{
		final Toast toast = Toast.makeText(ImagesGalleryActivity.this, getString(R.string.gallery_image_saved), Toast.LENGTH_SHORT);
		
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					saveImage();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							toast.show();
						}
					});
				}
				catch (Exception e)
				{
					Log.error(TAG, "Cannot save image", e);
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * Copies the current page's local file into a subfolder of the public Pictures directory named
	 * by the configured album, keeping the file name and overwriting any file already there, then
	 * asks the media scanner to index the copy. It does nothing when there is no local path, no
	 * album name or no file on disk.
	 */
	public void saveImage() throws IOException
	{
		int idx = mPager.getCurrentItem();
		
		ImageDescriptor descr = this.images.get(idx);
		// A page downloaded by its fragment has no local path in its descriptor, so
		// getImageLocalPath also consults ImagesCache.
		String localPath = getImageLocalPath(descr);
		if (localPath != null && localPath.length() != 0)
		{
			// Retrieve configuration
			//
			Configuration config = Configuration.getInstance(getApplicationContext());
			String destFolderName = config.getSavedPicturesAlbumName();
			
			if (destFolderName != null)
			{
				File destFolder = Environment.getExternalStoragePublicDirectory(
			            Environment.DIRECTORY_PICTURES + File.separatorChar + destFolderName);
				// The mkdirs result is not checked; if the folder cannot be created, opening the
				// output stream throws and the caller logs it.
				destFolder.mkdirs();
				
				File origFile = new File(localPath);
				if (origFile.exists())
				{
					File destFile = new File(destFolder, origFile.getName());
					FileOutputStream os = new FileOutputStream(destFile);
					FileInputStream is = new FileInputStream(origFile);
					byte buf[] = new byte[4096];
					int nread;
					do
					{
						nread = is.read(buf);
						// Copies in 4096-byte chunks until read returns -1.
						if (nread != -1)
							os.write(buf, 0, nread);
					}
					while (nread != -1);
					
					os.close();
					is.close();
					
				    MediaScannerConnection.scanFile(getApplicationContext(),
			                new String[] { destFile.getAbsolutePath() }, null,
			                new MediaScannerConnection.OnScanCompletedListener() {
			                    public void onScanCompleted(String path, Uri uri) {
			                        Log.debug("ExternalStorage", "Scanned " + path + ":");
			                        Log.debug("ExternalStorage", "-> uri=" + uri);
			                    }
			         });
				}
			}
		}
	}
	
	/**
	 * Returns the descriptor's own local path when it is non-empty, otherwise the ImagesCache
	 * entry for its remote url, which may be null.
	 */
	private String getImageLocalPath(ImageDescriptor descr)
	{
		String localPath = descr.getLocalPath();
		if (localPath == null || localPath.length() <= 0)
		{
        	ImagesCache cache = ImagesCache.getInstance(getApplicationContext());
        	localPath = cache.getEntry(descr.getRemotePath());
		}
		return localPath;
	}
	
	private void saveImageToMediaStore()
	{
		if (Log.isLoggable(Log.DEBUG))
			Log.debug(TAG, "Saving image to device");
		int idx = mPager.getCurrentItem();
		ImageDescriptor descr = this.images.get(idx);
		
		try
		{
			File origFile = new File(descr.getLocalPath());
			String imageId = MediaStore.Images.Media.insertImage(getContentResolver(), descr.getLocalPath(), origFile.getName(), "");
			if (Log.isLoggable(Log.DEBUG))
				Log.debug(TAG, "Inserted image into Media Store " + imageId);
			Uri imageUri = Uri.parse(imageId);
			long id = ContentUris.parseId(imageUri);
			
			if (Log.isLoggable(Log.DEBUG))
				Log.debug(TAG, "Inserted image has id " + id);
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			
			ContentResolver resolver = getContentResolver();
			StringBuilder builder = new StringBuilder();
			builder.append(MediaStore.Images.Media._ID)
				.append("=")
				.append(id);

			int num = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, builder.toString(), null);
			if (Log.isLoggable(Log.DEBUG))
				Log.debug(TAG, "Number of rows affected " + num);
			
			sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", imageUri));
		}
		catch (Exception e)
		{
			Log.error(TAG, "Cannot save image", e);
			
		}
		
	}
	
	/**
	 * Sets the share text to the current page's remote url; it runs once from onCreate and again
	 * on each page selection.
	 */
	private void updateSharingIntent()
	{
		int idx = mPager.getCurrentItem();
		// An item without images has no page, and the share text stays unset.
		if (idx >= this.images.size()) {
			return;
		}
		ImageDescriptor descr = this.images.get(idx);
		
		if (Log.isLoggable(Log.DEBUG))
			Log.debug(TAG, "Updating sharing intent to url " + descr.getRemotePath());
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, descr.getRemotePath());
	}
	
	/**
	 * Wires the share provider to sharingIntent, keeps a reference to the save item, and removes
	 * that item when the configuration disables saving pictures.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.photo_gallery_menu, menu);
        shareItem = menu.findItem(R.id.share);
        if (shareItem != null)
        {
	        ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
	        provider.setShareIntent(sharingIntent);
			
	        provider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener(){

				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
				{
					if (Log.isLoggable(Log.DEBUG))
						Log.debug(TAG, "Sharing to " + intent.getComponent().getPackageName());
					
					// Gmail and WhatsApp get the image file itself instead of its url
					if ("com.google.android.gm".equals(intent.getComponent().getPackageName()) || 
						 "com.whatsapp".equals(intent.getComponent().getPackageName()))
					{
						int currentItemIdx = mPager.getCurrentItem();
						ImageDescriptor descr = images.get(currentItemIdx);
						
						String localPath = getImageLocalPath(descr);
						if (Log.isLoggable(Log.DEBUG))
							Log.debug(TAG, "Image local path " + localPath);
						
						if (localPath != null && localPath.length() > 0)
						{
							File f = new File(localPath);
							if (Log.isLoggable(Log.DEBUG))
								Log.debug(TAG, "Image file exists " + f.exists());
							if (f.exists())
							{
								// The provider base uri is followed directly by the absolute file
								// path, for example the base followed by
								// "/data/.../cache/img123.jpg".
								String contentUri = GalleryImagesProvider.getContentUri(ImagesGalleryActivity.this) + f.getAbsolutePath();
								if (Log.isLoggable(Log.DEBUG))
									Log.debug(TAG, "Sharing content uri " + contentUri);
								
								Intent mailintent = new Intent(android.content.Intent.ACTION_SEND);
								mailintent.setAction(android.content.Intent.ACTION_SEND);
								mailintent.putExtra(Intent.EXTRA_TEXT, "");
								mailintent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));
								mailintent.setType("image/*");
								// Setting the component sends the intent straight to the chosen
								// app without showing a chooser.
								mailintent.setComponent(intent.getComponent());
								
								startActivity(mailintent);
								
								return true;
							}
						}

					}
					
					return false;
				}
	        
	        });
        }
        saveItem = menu.findItem(R.id.save);
        
        Configuration config = Configuration.getInstance(getApplicationContext());
        if (config.isEnableSavePictures() == false)
        {
        	menu.removeItem(saveItem.getItemId());
        }
        return super.onCreateOptionsMenu(menu);
	}
}
