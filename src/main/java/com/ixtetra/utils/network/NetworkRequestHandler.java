/*
 * Performs HTTP GET and POST requests and returns the response body as bytes, as a UTF-8 string,
 * or by streaming it into a caller's OutputStream. Each overload without an HttpClient builds a
 * new DefaultHttpClient and delegates to the overload that takes one, so no client is reused
 * between those calls. Every request path throws an IOException for any status other than 200 and
 * reads the body in 1024-byte blocks until the stream ends.
 */
package com.ixtetra.utils.network;

import com.ixtetra.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkRequestHandler {

	private static final String TAG = "NetworkRequestHandler";

	/**
	 * Each call creates its own client, so connections are not shared with other requests.
	 */
	public String performRequest(String url) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();

		return performRequest(httpClient, url);

	}

	public byte[] performRawRequest(String url) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();

		return performRawRequest(httpClient, url);

	}

	public String performRequest(HttpClient httpClient, String url)
			throws Exception {

		byte[] res = performRawRequest(httpClient, url);

		// The body is decoded as UTF-8 whatever charset the server declares.
		return new String(res, "UTF-8");
	}

	public byte[] performRawRequest(HttpClient httpClient, String url)
			throws Exception {

		// URI.create throws IllegalArgumentException for a malformed url before any request is
		// sent.
		URI uri = URI.create(url);

		HttpGet httpget = new HttpGet(uri);
		HttpResponse response = httpClient.execute(httpget);

		StatusLine status = response.getStatusLine();
		// Only 200 counts as success; for example, a 201 or 204 response still throws an
		// IOException carrying that code.
		if (status.getStatusCode() != HttpURLConnection.HTTP_OK) {
			Log.debug(TAG, "Error downloading thumbnail "
					+ status.getStatusCode());
			throw new IOException("Http error from server "
					+ status.getStatusCode());
		}

		HttpEntity entity = response.getEntity();
		InputStream responseStream = entity.getContent();

		byte[] block = new byte[1024];

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int read = 0;
		// read returns -1 at end of stream, which ends the loop; a count of 0 writes nothing and
		// reading continues.
		do {
			read = responseStream.read(block);
			if (read > 0) {
				os.write(block, 0, read);
			}
		} while (read != -1);

		// The whole response is held in memory before it is returned.
		return os.toByteArray();
	}

	public String performPostRequest(String url, InputStream bodyStream,
			long bodyLength) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();

		// This reuses the byte-array POST path and then decodes the result as UTF-8.
		byte[] b = performRawPostRequest(httpClient, url, bodyStream,
				bodyLength);
		return new String(b, "UTF-8");
	}

	public byte[] performRawPostRequest(String url, InputStream bodyStream,
			long bodyLength) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();

		return performRawPostRequest(httpClient, url, bodyStream, bodyLength);
	}

	public byte[] performRawPostRequest(HttpClient httpClient, String url,
			InputStream bodyStream, long bodyLength) throws Exception {

		// The response is collected into memory by the streaming overload and returned as one
		// array.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		performRawPostRequest(httpClient, url, bodyStream, bodyLength, os);

		return os.toByteArray();
	}

	/**
	 * Streams the response body into outStream without flushing or closing it; the caller keeps
	 * ownership of both outStream and bodyStream.
	 */
	public void performRawPostRequest(HttpClient httpClient, String url,
			InputStream bodyStream, long bodyLength, OutputStream outStream) throws Exception {

		URI uri = URI.create(url);

		// bodyLength is sent as the entity length, and in HttpClient a negative value marks the
		// length as unknown.
		HttpEntity bodyEntity = new InputStreamEntity(bodyStream, bodyLength);

		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(bodyEntity);

		HttpResponse response = httpClient.execute(httpPost);

		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpURLConnection.HTTP_OK) {
			Log.debug(TAG, "Error downloading thumbnail "
					+ status.getStatusCode());
			throw new IOException("Http error from server "
					+ status.getStatusCode());
		}

		HttpEntity entity = response.getEntity();
		InputStream responseStream = entity.getContent();

		byte[] block = new byte[1024];

		int read = 0;
		do {
			
			read = responseStream.read(block);
			
			if (read > 0) {
				
				outStream.write(block, 0, read);
			}
			
		} while (read != -1);

		
	}
}
