/*
 * Reads an article stream aloud through the platform text-to-speech engine. The constructor starts
 * the engine and onInit reports whether the default locale is usable. speak opens a UTF-8 reader
 * and speaks the first chunk, and each completion of the current utterance calls speakNextChunk
 * again. The stream, reader, html flag, stopped flag and utteranceId are the state that ties these
 * callbacks together. The listener gets onInitCompleted once and onSpeakCompleted when reading
 * ends or fails.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.ixtetra.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;

/**
 * Reads the stream in chunks of up to MAX_CHUNK_SIZE characters, an HTML tag cut by a chunk's end
 * read to its close, and speaks one chunk per utterance.
 * Each completed utterance triggers the next read until the stream ends or stop is called.
 */
public class ArticleSpeaker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    public interface ArticleSpeakerListener {
        void onInitCompleted(boolean engineAvailable);
        void onSpeakCompleted();
    }

	private TextToSpeech engine;
	private static final long MAX_CHUNK_SIZE = 4096;
	/**
	 * Reused for every chunk; its length caps each bulk read at MAX_CHUNK_SIZE characters.
	 */
	char[] content = new char[(int)MAX_CHUNK_SIZE];
	private ArticleSpeakerListener listener;
	private boolean engineAvailable;
	private InputStream is;
	/**
	 * Decodes is as UTF-8, keeping a character cut by one read for the next.
	 */
	private Reader reader;
	private boolean html;
	private boolean stopped;
	private boolean speaking;
	private static final String TAG = "ArticleSpeaker";
	/**
	 * Static, so every instance shares it. Only a completion carrying this id continues the chain,
	 * and null makes every completion be ignored.
	 */
	private static String utteranceId;
	public ArticleSpeaker(Context context, ArticleSpeakerListener listener) {
		this.listener = listener;
		engine = new TextToSpeech(context, this);
	}
	public boolean isSpeaking() {
		return speaking;
	}
	public boolean isAvailable() {
		return engineAvailable;
	}
	public void stop() {
		stopped = true;
		engine.stop();
		// Clearing the id makes onUtteranceCompleted ignore the completion of the interrupted
		// utterance, so no further chunk is read.
		utteranceId = null;
		speaking = false;
		// No chunk is read after a stop, so the stream is closed here.
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			Log.error(TAG, "Cannot close the article", e);
		}
	}
	/**
	 * Returns true when nothing was spoken, for example an empty stream; the stream is then
	 * already closed and onSpeakCompleted has already fired.
	 */
	public boolean speak(InputStream is, boolean html) throws IOException {
		this.is = is;
		this.reader = new InputStreamReader(is, "UTF-8");
		this.html = html;
		this.stopped = false;
		return speakNextChunk(is, html);
	}
	private boolean speakNextChunk(InputStream is, boolean html) throws IOException {
		// Starts as true so that if the read or the HTML cleanup throws, the finally block still
		// resets the state and notifies the listener.
		boolean done = true;
		try {
			// read returns -1 at the end of the stream, so the check below treats the end of the
			// stream and an empty read alike.
			long chunkSize = reader.read(content);
			if ((chunkSize > 0) && !stopped) {
				if (Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "More to speak, continue");
				StringBuilder chunk = new StringBuilder().append(content, 0, (int)chunkSize);
				int next;
				// For example, if a chunk ends in "text <a hr", the last '<' lies after the last
				// '>', so single characters are appended until a '>' arrives or the stream ends. A
				// chunk with no '<' gives -1 > -1, which is false.
				while (html && chunk.lastIndexOf("<") > chunk.lastIndexOf(">") && (next = reader.read()) != -1) {
					chunk.append((char) next);
				}
				String contentStr = chunk.toString();
				if (html) {
					// Cleaning and then taking the body text turns the markup into plain words, so
					// tags and attributes are not spoken.
					String output = Jsoup.clean(contentStr, Whitelist.basicWithImages());
					Document doc = Jsoup.parse(output);
					doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
					contentStr = doc.body().text();
				}
			
				done = false;
				
				HashMap<String, String> params = new HashMap<String, String>();
				utteranceId = "utteranceId-" + System.currentTimeMillis();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				speaking = true;
				// QUEUE_FLUSH drops anything still queued, so only the newest chunk plays.
				engine.speak(contentStr, TextToSpeech.QUEUE_FLUSH, params);
			} else {
				if (Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "Speaking is over");
				// Reached at the end of the stream or after stop, so the stream is closed once
				// reading ends.
				is.close();
				done = true;
			}
		} finally {
			if (done) {
				speaking = false;
				utteranceId = null;
				if (listener != null)
					listener.onSpeakCompleted();
			}
		}
		return done;
	}
	
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale currentLocale = Locale.getDefault();
			int langAvailable = engine.isLanguageAvailable(currentLocale);
			// Any of the three availability levels counts. Missing language data or an unsupported
			// language leaves the engine marked unavailable.
			if ((langAvailable == TextToSpeech.LANG_AVAILABLE) || (langAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE)
					|| (langAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)) {
				engineAvailable = true;
				if (Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "Setting utterance completed listener");
				// The completion listener is set only when the engine is usable, so the chunk
				// chain never advances otherwise.
				engine.setOnUtteranceCompletedListener(this);
			} else {
				engineAvailable = false;
			}
		} else {
			engineAvailable = false;
		}
		if (listener != null)
			listener.onInitCompleted(engineAvailable);
		Log.debug(TAG, "Text to speech availability " + engineAvailable);
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onUtteranceCompleted(String uttId) {
		if (Log.isLoggable(Log.DEBUG))
			Log.debug(TAG, "Utterance completed " + uttId + "," + utteranceId);
		// utteranceId may be null after stop or at the end; equals then returns false, and stale
		// callbacks are dropped.
		if (uttId.equals(utteranceId)) {
			try {
				if (Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "Still available " + is.available() + " stopped " + stopped);
				// The return value is not needed here, since the end of reading is reported
				// through the listener.
				speakNextChunk(is, html);
			} catch (IOException ioe) {
				Log.error(TAG, "Cannot speak", ioe);
			}
		}
		
	}
}
