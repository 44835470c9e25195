/*
 * A read-only content provider that hands out image files kept in the app's cache or files
 * directory to other apps. The path of the content URI is used as the absolute file path. getType
 * maps a file extension to a MIME type, and openFile uses that mapping as one of its gates.
 * openFile also checks that the resolved path lies inside one of the two directories, then opens
 * the file read-only. query reports a display name and size for each URI, and insert, update and
 * delete always throw.
 */
package com.ixtetra.feedslibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.ixtetra.utils.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * 
 * This provider allows to send image files to other apps, e.g. as attachments.
 *
 */

public class GalleryImagesProvider extends ContentProvider {

	private static final String TAG = "GalleryImagesProvider";
	
    public static Uri getContentUri(Context appContext) {
    	// Paths appended to this base URI are treated by openFile and query as filesystem paths.
    	return Uri.parse("content://" + appContext.getPackageName() + ".galleryimages/");
	}

    @Override
    public boolean onCreate() {
        android.util.Log.d(TAG, "onCreate GalleryImagesProvider");
        return true;
    }

    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put(".jpg", "image/jpg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".gif", "image/gif");
    }
    
    @Override
    public String getType(Uri uri) {
        String path = uri.toString();
        // The suffix match is case-sensitive, so a path ending in ".JPG" gets null here and is
        // therefore refused by openFile.
        for (String extension: MIME_TYPES.keySet()) {
            if (path.endsWith(extension)) {
                return(MIME_TYPES.get(extension));
            }
        }
        return(null);
    }    
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Opening file from images provider " + uri);
        
        String fullPath = uri.getPath();
        if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "File full path " + fullPath);
        
        File f = new File(fullPath);
        // Only images in the app's cache and files folders, where the gallery keeps them, are
        // handed out.
        try {
            // Canonicalizing resolves ".." segments and symlinks so the prefix test sees the
            // file's real location, and the appended separator stops a sibling directory such as
            // "cache-other" from matching "cache".
            String canonicalPath = f.getCanonicalPath();
            if (getType(uri) == null || !(canonicalPath.startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)
                    || canonicalPath.startsWith(getContext().getFilesDir().getCanonicalPath() + File.separator))) {
                throw new FileNotFoundException(uri.getPath());
            }
        } catch (IOException e) {
            // An IOException while resolving paths is reported to the caller as a missing file.
            throw new FileNotFoundException(uri.getPath());
        }
        // Existence is checked only after the type and location checks pass.
        if (!f.exists()) {
        	Log.error(TAG, "File does not exist");
            throw new FileNotFoundException(uri.getPath());
        }

        if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "File to send is " + f.getAbsolutePath());
        // The file is always opened read-only, whatever mode the caller asked for.
        return(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
    }
    
    
    @Override
    public Cursor query(Uri url, String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sort) {
    	
        // The single row comes from the URI alone: the last path segment as the name and
        // File.length as the size, which is 0 for a missing file. Projection, selection and sort
        // are ignored.
        File f = new File(url.getPath());
        
        final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { url.getLastPathSegment(), Long.valueOf(f.length()) });
	
        return cursor;
    }


    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Writes of any kind are refused with a RuntimeException.
        throw new RuntimeException("Operation not supported");
    }
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        throw new RuntimeException("Operation not supported");    
    }
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        throw new RuntimeException("Operation not supported");    
    }
    
}
