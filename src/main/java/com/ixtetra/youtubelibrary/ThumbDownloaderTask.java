/*
 * Downloads one video's default thumbnail over HTTP into a given file on a background thread, then
 * reports to its listener on the UI thread. The success flag set by the worker decides which
 * callback runs: completion with the file path, or failure.
 */
package com.ixtetra.youtubelibrary;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtetra.utils.log.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ThumbDownloaderTask extends AsyncTask<Void, Void, Void>{
	
	private static final String TAG = "ThumbDownloaderTask";
	
	private Context appContext;
	private VideoSummary remoteVideo;
	private ThumbDownloaderTaskListener listener;
	private String filePath;
	
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background work ends.
	 */
	private boolean success;

	public ThumbDownloaderTask(Context appContext, VideoSummary video, String filePath){
		this.appContext = appContext;
		this.remoteVideo = video;
		this.filePath = filePath;
	}
	
	public void setListener(ThumbDownloaderTaskListener listener){
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try{
			success = false;
			
			// Download thumbnail
			download(remoteVideo, filePath);			
			
		}catch(Exception ex){
			Log.error(TAG, "Cannot download image " + params[0], ex);
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		// Without a listener the result is dropped.
		if(listener != null){
			if(success){
				listener.onDownloadCompleted(remoteVideo, filePath);
			}else{
				listener.onDownloadFailed(remoteVideo);
			}
		}
	}

	/**
	 * Sets success only after a 200 response whose body was copied to the file in full; returns
	 * the path, or null on an exception.
	 */
	private String download(VideoSummary video, String outputFilePath) throws Exception {
		String fileName = outputFilePath;
		
		int count;
		FileOutputStream fileStream = null;
		
		try {
			URI uri = URI.create(video.getDefaultThumbUrl());
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri); 

			HttpResponse response = httpClient.execute(httpget);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			
			if(statusCode == HttpStatus.SC_OK){
				
				HttpEntity entity = response.getEntity();
				InputStream fileInputStream = entity.getContent();
				
				if(fileInputStream != null){
					Log.debug(TAG, "Temporary file name " + fileName);
					fileStream = new FileOutputStream(fileName);
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					byte[] buf = new byte[1024];
	                do {
	                	count = fileInputStream.read(buf);
	                	if (count > 0) {
	                		fileStream.write(buf, 0, count);
	                	}
	                } while (count != -1);
	                
	                success = true;
	            }
			}else{
				Log.debug(TAG, "Error downloading thumbnail " + statusCode);
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception ex) {
			Log.error(TAG, "Cannot download image", ex);
			fileName = null;
		}finally{
			// Close errors are ignored so they cannot change the result.
			if(fileStream != null){
				try{
					fileStream.close();
				}catch(Exception ex){
				}
				fileStream = null;
			}
		}
		
		return fileName;
	}

}
