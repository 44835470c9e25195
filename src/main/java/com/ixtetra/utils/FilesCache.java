/*
 * Tracks cached files in an SQLite table that maps a key to a path relative to a cache directory,
 * plus a last used time in milliseconds. addEntry records a file. getEntry looks a key up,
 * refreshes its time and drops rows whose file is gone. cleanup deletes the oldest files and rows
 * until at most maxNumFiles remain, and the constructor runs it once. Database access in these
 * methods is synchronized on the instance, and after shutdown closes the database every method
 * does nothing and getEntry returns null.
 */
package com.ixtetra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtetra.utils.log.Log;

import java.io.File;

public class FilesCache {

    private Context appContext;
    private SQLiteDatabase dbStore;

    private static final String TABLE_NAME = "files_cache";
    private static final String KEY_FIELD_NAME = "key";
    private static final String RELATIVE_PATH_FIELD_NAME = "relative_path";
    private static final String LAST_USED_FIELD_NAME = "last_used";
    private static final String ID_FIELD_NAME = "id";
    private static final int DB_VERSION = 1;

    private static final String TAG = "FilesCache";

    private class DatabaseHelper extends SQLiteOpenHelper {
        private String tableName;

        public DatabaseHelper(Context appContext, String cacheDbName, String tableName) {
            super(appContext, cacheDbName, null, DB_VERSION);
            this.tableName = tableName;
        }

        /**
         * Columns: an integer primary key id, key and relative path as text, and last used as an
         * integer time.
         */
        private String createCacheTableQuery() {
            StringBuffer createQuery = new StringBuffer();

            createQuery.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(");
            createQuery.append(ID_FIELD_NAME).append(" INTEGER PRIMARY KEY");
            createQuery.append(",").append(KEY_FIELD_NAME).append(" TEXT");
            createQuery.append(",").append(RELATIVE_PATH_FIELD_NAME).append(" TEXT");
            createQuery.append(",").append(LAST_USED_FIELD_NAME).append(" INT");
            createQuery.append(");");

            return createQuery.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            String query = createCacheTableQuery();
            _db.execSQL(query);
        }

        /**
         * The table is created with IF NOT EXISTS on every open as well as on create, so a
         * database file that lacks it gets it the next time it is opened.
         */
        @Override
        public void onOpen(SQLiteDatabase _db) {
            String query = createCacheTableQuery();
            _db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {

        }
    }

    private String dirPath;
    /**
     * Row limit used by cleanup; a change through setMaxNumFiles only takes effect on the next
     * cleanup call.
     */
    private int maxNumFiles = 100;

    public FilesCache(Context appContext, String cacheDir, String cacheDbName) {

        // Makes dirPath end with a separator so that dirPath plus a relative path forms a path;
        // for example, cache and a.png give cache/a.png.
        if (cacheDir.endsWith(File.separator)) {
            this.dirPath = cacheDir;
        } else {
            this.dirPath = cacheDir + File.separator;
        }
        this.appContext = appContext.getApplicationContext();

        DatabaseHelper databaseHelper = new DatabaseHelper(appContext.getApplicationContext(),
                cacheDbName, TABLE_NAME);
        // Opening the writable database runs the helper's onCreate or onOpen, so the table exists
        // before cleanup queries it.
        dbStore = databaseHelper.getWritableDatabase();

        // This first trim always uses the default limit of 100, since setMaxNumFiles can only be
        // called after construction.
        cleanup();
    }

    public void setMaxNumFiles(int maxNum) {
        maxNumFiles = maxNum;
    }

    public void shutdown() {
        synchronized (this) {
            if (dbStore != null) {
                dbStore.close();
                // Nulling the field turns every later cache call into a no-op.
                dbStore = null;
            }
        }
    }

    /**
     * Removes the least recently used entries (and their files) until at most
     * maxNumFiles entries remain.
     */
    public void cleanup() {
        synchronized (this) {
            if (dbStore != null) {
                Cursor res = null;
                try {
                    StringBuilder orderByBuilder = new StringBuilder();
                    orderByBuilder.append(LAST_USED_FIELD_NAME).append(" ASC");

                    // Fetches all rows with the oldest last used time first, so the walk below
                    // removes the least recently used entries.
                    res = dbStore.query(TABLE_NAME, null, null, null, null, null, orderByBuilder.toString());
                    int numFiles = res.getCount();
                    // Example: 103 rows with a limit of 100 delete the three oldest rows, and then
                    // the loop stops.
                    if (numFiles > maxNumFiles) {
                        if (res.moveToFirst()) {
                            dbStore.beginTransaction();
                            do {
                                String relPath = res.getString(res
                                        .getColumnIndexOrThrow(RELATIVE_PATH_FIELD_NAME));
                                try {
                                    // The result of the file delete is not checked; the row is
                                    // removed even when the file was already missing.
                                    File f = new File(dirPath + relPath);
                                    f.delete();
                                    long id = res.getLong(res.getColumnIndexOrThrow(ID_FIELD_NAME));
                                    StringBuilder whereClauseBuilder = new StringBuilder();
                                    whereClauseBuilder.append(ID_FIELD_NAME).append("=").append(id);
                                    dbStore.delete(TABLE_NAME, whereClauseBuilder.toString(), null);
                                } catch (Exception e) {
                                    Log.error(TAG, "Cannot remove file " + relPath);
                                }
                                --numFiles;
                                res.moveToNext();
                            } while (numFiles > maxNumFiles);
                            dbStore.setTransactionSuccessful();
                            dbStore.endTransaction();
                        }
                    }
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
        }
    }

    public void addEntry(String key, String filePath) {
        synchronized (this) {
            if (dbStore != null) {
                String relativePath;
                // A path inside the cache directory is stored relative to it; any other path is
                // stored as given, and getEntry still prepends dirPath to it.
                if (filePath.startsWith(dirPath)) {
                    relativePath = filePath.substring(dirPath.length());
                } else {
                    relativePath = filePath;
                }

                ContentValues cv = new ContentValues();
                cv.put(KEY_FIELD_NAME, key);
                cv.put(RELATIVE_PATH_FIELD_NAME, relativePath);
                // Each call inserts a new row, even for a key already present; getEntry uses only
                // the first row its query returns.
                cv.put(LAST_USED_FIELD_NAME, System.currentTimeMillis());

                synchronized (dbStore) {
                    dbStore.insert(TABLE_NAME, null, cv);
                }
            }
        }
    }

    /**
     * Returns the full path of the cached file for the given key, or null. A
     * hit refreshes the last used time; an entry whose file is gone is removed.
     */
    public String getEntry(String key) {

        // The key is bound as a parameter, so quotes or other characters in it are matched
        // literally.
        StringBuilder whereClauseBuilder = new StringBuilder();
        whereClauseBuilder.append(KEY_FIELD_NAME).append("=?");

        Cursor res = null;
        String relPath = null;
        synchronized (this) {
            if (dbStore != null) {
                try {
                    res = dbStore.query(TABLE_NAME, null, whereClauseBuilder.toString(), new String[] { key },
                            null, null, null);
                    if (res.moveToFirst()) {
                        relPath = res.getString(res.getColumnIndexOrThrow(RELATIVE_PATH_FIELD_NAME));
                        long id = res.getLong(res.getColumnIndexOrThrow(ID_FIELD_NAME));
                        StringBuilder idClause = new StringBuilder();
                        idClause.append(ID_FIELD_NAME).append("=").append(id);
                        File f = new File(dirPath + relPath);
                        // A hit stamps the row with the current time, which moves it to the end of
                        // cleanup's removal order.
                        if (f.exists()) {
                            ContentValues cv = new ContentValues();
                            cv.put(LAST_USED_FIELD_NAME, System.currentTimeMillis());
                            dbStore.update(TABLE_NAME, cv, idClause.toString(), null);
                        } else {
                            dbStore.delete(TABLE_NAME, idClause.toString(), null);
                            relPath = null;
                        }
                    }
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
        }

        // Prepends the directory to turn the stored relative path back into a full path.
        return relPath != null ? dirPath + relPath : null;
    }

}
