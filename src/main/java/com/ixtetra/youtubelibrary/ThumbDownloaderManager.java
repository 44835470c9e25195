/*
 * Queues thumbnail downloads for videos, runs them as ThumbDownloaderTasks and records finished
 * files in a FilesCache keyed by video id. Requests wait in a list, and each completion or failure
 * pulls more from its front while fewer than MAX_TASKS tasks are counted. Results go to the
 * attached VideosModel under this object's lock, while the queue and the running-task map each
 * have their own lock and are never held together.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;

import com.ixtetra.utils.FilesCache;
import com.ixtetra.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbDownloaderManager implements ThumbDownloaderTaskListener{
	
	private static final String TAG = "ThumbDownloaderManager";
	
	// Processes only up to MAX_TASKS at a time
	private static final int MAX_TASKS = 3;
	
	private Context appContext;
	private VideosModel model;
	/**
	 * Pending videos in arrival order; a video may stay here while its task runs and is removed by
	 * downloadNextOnComplete.
	 */
	private List<VideoSummary> requests = new ArrayList<VideoSummary>();
	/**
	 * Videos with a running task; either listener callback removes the key before the next
	 * download starts.
	 */
	private Map<VideoSummary, ThumbDownloaderTask> downloaderTasks = new HashMap<VideoSummary, ThumbDownloaderTask>();
	private File filesDir;
	private FilesCache filesCache;
	
	public ThumbDownloaderManager(Context context){
		appContext = context;
		filesDir = appContext.getCacheDir();
		
		filesCache = new FilesCache(appContext, filesDir.getAbsolutePath(), "you_tube_thumbs");
	}
	
	public void setModel(VideosModel model){ 
		synchronized(this){
			this.model = model;
		}
	}

	public void shutdown() {
		filesCache.shutdown();
		
		synchronized(this){
			model = null;
		}
	}

	public void download(VideoSummary video) throws IOException {
		
		if(video == null || video.getDefaultThumbUrl() == null){
			Log.error(TAG, "Cannot download video without url " + (video != null ? video.getId() : null));
			return;
		}
		
		// Add the request to the pending requests
		synchronized(requests){
			requests.add(video);
		}
		
		synchronized(downloaderTasks){
			// At the cap the video only waits in requests; e.g. with three tasks running, a fourth
			// starts when one of them reports back.
			if(downloaderTasks.size() < MAX_TASKS){
				
				File imageFile = File.createTempFile("img", ".jpg", filesDir);
				String outputFilePath = imageFile.getAbsolutePath();

				ThumbDownloaderTask task = new ThumbDownloaderTask(appContext, video, outputFilePath);
				task.setListener(this);
				downloaderTasks.put(video, task);
				task.execute(null, null, null);
			}
		}
	}

	public boolean isDownloadScheduled(VideoSummary video) {
		synchronized(downloaderTasks){
			if(downloaderTasks.containsKey(video)){
				return true;
			}
		}
		
		synchronized(requests){
			
			if(requests.contains(video)){
				return true;
			}
		}
		
		return false;
	}
	
	public String getThumbPath(VideoSummary video){
		return filesCache.getEntry(video.getId());
	}

	@Override
	public void onDownloadCompleted(VideoSummary video, String fileName) {
		synchronized(downloaderTasks){
			downloaderTasks.remove(video);
		}
		
		video.setThumbFilePath(fileName);

		if(Log.isLoggable(Log.DEBUG)){
			Log.debug(TAG, "Download complete for video " + video.getId() + "," + fileName);
		}
		
		// Record the file under the video id so getThumbPath finds it later.
		filesCache.addEntry(video.getId(), fileName);
		
		// With no model, as after shutdown, no thumbnail is delivered and the queue is not
		// advanced from here.
		synchronized(this){
			if(model != null){
				model.setVideoThumbnail(video, fileName);
				try {
					downloadNextOnComplete(video, true);
				} catch (IOException ioe) {
					Log.error(TAG, "Cannot download next item", ioe);
				}
			}
		}
	}

	@Override
	public void onDownloadFailed(VideoSummary video) {
		synchronized(downloaderTasks){
			downloaderTasks.remove(video);
		}

		synchronized(requests){
			// downloadNextOnComplete removes only one occurrence of the video, so this extra entry
			// can keep it queued.
			requests.add(video); // try again later
		}

		try {
			downloadNextOnComplete(video, false);
		} catch (IOException ioe) {
			Log.error(TAG, "Cannot download next item", ioe);
		}
	}
	
	private void downloadNextOnComplete(VideoSummary video, boolean success) throws IOException {
		VideoSummary next = null;
		int numDownloadsInProgress = 0; 
		// Repeats until the queue is empty or the counted running tasks reach MAX_TASKS; e.g. with
		// two running after a completion, one more starts and the loop ends at three.
		do{
			synchronized(requests){
				if(video != null){
					requests.remove(video); 
				}
				if(requests.size() > 0){
					next = requests.get(0);
					requests.remove(next);
				}else{
					next = null;
				}
			}

			synchronized(downloaderTasks){
				// A queued video whose task is already running is dropped from the queue, not
				// downloaded twice.
				if(next != null && !downloaderTasks.containsKey(next)){
					numDownloadsInProgress = downloaderTasks.size();
					File imageFile = File.createTempFile("img", ".jpg", appContext.getCacheDir());
					String outputFilePath = imageFile.getAbsolutePath();

					ThumbDownloaderTask task = new ThumbDownloaderTask(appContext, next, outputFilePath);
					task.setListener(this);
					downloaderTasks.put(next, task);
					task.execute(null, null, null);
					
					numDownloadsInProgress++;
				}
			}
		}while(next != null && numDownloadsInProgress < MAX_TASKS);
	}

}
