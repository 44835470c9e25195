package com.ixtetra.utils.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class is responsible for exposing app logs to the outside world.
 * This is done via a ContentProvider (the android way to expose resources to other apps).
 * 
 * The provider has to be declared in the android manifest with the authority
 * "&lt;application package&gt;.log" (see getContentUri).
 */
public class LogProvider extends ContentProvider {
	
	
	private static final String TAG = "LogProvider";
	private static final HashMap<String, String> MIME_TYPES;
	
	private static LogProvider instance = null;
	
	static {
		MIME_TYPES = new HashMap<String, String>();
		MIME_TYPES.put(".txt", "application/*");		// matched for any application

	}
	
	/**
	 * The authority is the package name plus ".log" and has to match the provider declared in the
	 * manifest.
	 */
	public static Uri getContentUri (Context appContext) {
		return Uri.parse ("content://"+appContext.getPackageName()+".log/");
	}
	
	
	@Override
	public boolean onCreate() {
		android.util.Log.d(TAG, "onCreate LogProvider");
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		String path = uri.toString();
		// Only paths ending in ".txt" get a type; anything else returns null.
		for(String extension: MIME_TYPES.keySet()) {
			if (path.endsWith(extension)) {
				return MIME_TYPES.get(extension);
			}
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException {
		// uri will be the last log or backup-log (see name of log file in Log class)
		android.util.Log.d(TAG, "opening file from log provider");
		// The URI path is resolved relative to the log directory, e.g. "/backup-x.txt" names the
		// backup file inside it.
		final File file = new File(Log.getLogDir(), uri.getPath());
		if (!file.exists()) {
			throw new FileNotFoundException(uri.getPath());
		}
		
		// only files inside the log directory may be opened, and none before it is set
		if (Log.getLogDir() != null) {
			try {
				// Canonical paths resolve ".." and links before comparing. The trailing separator
				// keeps a sibling such as "logs2" from passing a prefix check against "logs".
				String dirPath = new File(Log.getLogDir()).getCanonicalPath() + File.separator;
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new FileNotFoundException(uri.getPath());
				}
			} catch (IOException e) {
				throw new FileNotFoundException(uri.getPath());
			}
		} else {
			throw new FileNotFoundException(uri.getPath());
		}
		
		android.util.Log.d(TAG, "opening file from log provider "+file.getAbsolutePath());

		// Descriptors are always opened read-only, so other apps can read the logs but not change
		// them.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
		final File file = new File(Log.getLogDir(), url.getPath());
		
		// Create a cursor with the display name and size columns
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} );
		// Add a row with the required columns
		cursor.addRow(new Object[] { url.getLastPathSegment(), file.length()} );
		// Return the cursor
		return cursor;
	}

	@Override
	public Uri insert (Uri uri, ContentValues initialValues) {
		// The provider only serves reads; every mutating operation throws.
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new RuntimeException("Operation not supported");
	}

}
