/*
 * Stores download records, cache records and search history in one SQLite database, reached
 * through a singleton that builds a private SQLiteOpenHelper subclass on the first getInstance
 * call. Callers add rows with the insert methods, change single columns by uid with the set and
 * update methods, and read rows back as DownloadItem or SearchHistoryItem objects. Downloads and
 * cache rows share most column names but live in separate tables, and the cache table has no type,
 * audio stream or merged flag. Every list query sorts newest first by its timestamp column, which
 * the insert methods fill with System.currentTimeMillis().
 */
package com.valnerix.youtube.project.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.model.SearchHistoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SQLite {

    /**
     * Stays null until the first getInstance call; after that every caller shares this object and
     * the database helper it holds.
     */
    public static SQLite instance;
    private static final String TAG = "SQLite";
    /**
     * Every method asks this helper for a database handle on each call instead of keeping one in a
     * field, so the helper is the only place the connection is held.
     */
    private SQLiteHelper sqLiteHelper;
    private Context context;

    /**
     * Private so that instances come only from getInstance, which keeps a single helper for the
     * same database file.
     */
    private SQLite(Context context) {
        this.context = context;
        sqLiteHelper = new SQLiteHelper(context);
    }

    /**
     * Lazily creates the shared instance. Only the Context passed on the first call is kept; later
     * arguments are ignored, so the first caller decides which Context backs the helper.
     */
    public static SQLite getInstance(Context context) {
        if (instance == null) {
            instance = new SQLite(context);
        }
        return instance;
    }

    /**
     * Adds one row to the downloads table and returns whether SQLite accepted it. The title is
     * rewritten before storage, so a read-back title can differ from the one passed in. The title
     * must be non-null, because replaceAll is called on it directly and a null title throws
     * NullPointerException before anything is written.
     */
    public boolean insertDownloadItem(String audioStreamUrl, String url, String mime,
                                      int type, String sourceUrl, String title,
                                      long duration, String thumbnail, String location,
                                      String status) {

        // Slashes become commas and dots become spaces. For example, "AC/DC live.mp4" is stored as
        // "AC,DC live mp4". The dot is escaped because replaceAll takes a regular expression, and
        // an unescaped dot would match every character.
        title = title.replaceAll("/", ",");
        title = title.replaceAll("\\.", " ");
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_AUDIO_STREAM, audioStreamUrl);
        contentValues.put(SQLiteHelper.COLUMN_URL, url);
        contentValues.put(SQLiteHelper.COLUMN_MIME, mime);
        contentValues.put(SQLiteHelper.COLUMN_TYPE, type);
        contentValues.put(SQLiteHelper.COLUMN_SOURCE_URL, sourceUrl);
        contentValues.put(SQLiteHelper.COLUMN_TITLE, title);
        contentValues.put(SQLiteHelper.COLUMN_DURATION, duration);
        contentValues.put(SQLiteHelper.COLUMN_THUMBNAIL, thumbnail);
        contentValues.put(SQLiteHelper.COLUMN_LOCATION, location);
        contentValues.put(SQLiteHelper.COLUMN_STATUS, status);
        // a video without a separate audio stream counts as already merged
        contentValues.put(SQLiteHelper.COLUMN_IS_MERGED, (type == Constant.type_video && audioStreamUrl == null) ? 1 : 0);
        // The time of insertion, in milliseconds, is the key that getDownloadItemList sorts on to
        // put the newest download first.
        contentValues.put(SQLiteHelper.COLUMN_DOWNLOAD_DATE, System.currentTimeMillis());

        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be written,
        // so any non-negative id means success.
        return sqLiteDatabase.insert(SQLiteHelper.TABLE_DOWNLOADS, null, contentValues) != -1L;
    }

    /**
     * Works like insertDownloadItem but writes to the cache table. There is no audio stream, type
     * or merged flag here because the cache table lacks those columns. The download id is not set,
     * so it stays NULL until something updates it. The title gets the same slash and dot rewrite,
     * and the same non-null precondition applies.
     */
    public boolean insertCacheItem(String url, String mime,
                                   String sourceUrl, String title,
                                   long duration, String thumbnail, String location,
                                   String status) {

        title = title.replaceAll("/", ",");
        title = title.replaceAll("\\.", " ");
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_URL, url);
        contentValues.put(SQLiteHelper.COLUMN_MIME, mime);
        contentValues.put(SQLiteHelper.COLUMN_SOURCE_URL, sourceUrl);
        contentValues.put(SQLiteHelper.COLUMN_TITLE, title);
        contentValues.put(SQLiteHelper.COLUMN_DURATION, duration);
        contentValues.put(SQLiteHelper.COLUMN_THUMBNAIL, thumbnail);
        contentValues.put(SQLiteHelper.COLUMN_LOCATION, location);
        contentValues.put(SQLiteHelper.COLUMN_STATUS, status);
        contentValues.put(SQLiteHelper.COLUMN_DOWNLOAD_DATE, System.currentTimeMillis());

        return sqLiteDatabase.insert(SQLiteHelper.TABLE_CACHE, null, contentValues) != -1L;
    }

    /**
     * Records a search term, or refreshes the timestamp of a term already stored so that it moves
     * to the top of the date-ordered history lists. Returns true when a row was inserted or
     * refreshed.
     */
    public boolean insertSearchHistoryItem(String text) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_SEARCH_TEXT, text);
        contentValues.put(SQLiteHelper.COLUMN_SEARCH_DATE, System.currentTimeMillis());

        // Starts as true for the plain insert path. It is reset to false only when the insert is
        // ignored, and set back to true only if a matching row is found and updated.
        boolean sw = true;
        // The search text column is declared unique, so CONFLICT_IGNORE makes a repeated term come
        // back as -1 instead of throwing. For example, a first "cats" inserts a row, and a second
        // "cats" takes the update branch below.
        if (sqLiteDatabase.insertWithOnConflict(SQLiteHelper.TABLE_SEARCH_HISTORY, null,
                contentValues, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            sw = false;
            String[] columns = new String[]{SQLiteHelper.COLUMN_SEARCH_DATE};
            String whereClause = SQLiteHelper.COLUMN_SEARCH_TEXT + "=?";
            String[] args = new String[]{text};
            // Takes a fresh timestamp for the update, because the conflicting insert never used
            // the first one. The text value stays in contentValues and is rewritten with the same
            // value.
            contentValues.put(SQLiteHelper.COLUMN_SEARCH_DATE, System.currentTimeMillis());
            @SuppressLint("Recycle")
            Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_SEARCH_HISTORY, columns, whereClause, args, null, null, null);

            // Because of the unique constraint at most one row can match, so the update runs at
            // most once. If no row matches, sw stays false.
            while (cursor.moveToNext()) {
                sqLiteDatabase.update(SQLiteHelper.TABLE_SEARCH_HISTORY, contentValues, whereClause, args);
                sw = true;
            }
            cursor.close();
        }

        return sw;
    }

    /**
     * Returns true when any cache row has this source URL, whatever its status. This is unlike
     * getCachedItemBySourceUrl, which also requires the status "cached". Only the source URL
     * column is fetched, since the loop only checks whether a row exists.
     */
    public boolean checkCacheItemExists(String sourcheUrl) {
        Log.e(TAG, "checkCacheItemExists sourche Url: "+ sourcheUrl);
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_SOURCE_URL};
        String whereClause = SQLiteHelper.COLUMN_SOURCE_URL + "=?";
        String[] args = new String[]{sourcheUrl};
        @SuppressLint("Recycle")
        Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_CACHE, columns, whereClause, args, null, null, null);
        boolean sw = false;

        // The loop only detects that at least one row exists. Logging here runs once per matching
        // row.
        while (cursor.moveToNext()) {
            Log.e(TAG, "checkCacheItemExists: ---------->>>>>>>>>>>>>");
            sw = true;
        }
        cursor.close();

        return sw;
    }

    /**
     * Stores a download id on the downloads row with this uid. All the set methods share this
     * pattern: query the row by uid, run the update once per row found, and report whether the row
     * existed. The count returned by update is not used, so the result means the row was found,
     * not that a value changed.
     */
    public boolean setDownloadId(int uid, int downloadId) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_DOWNLOAD_ID};
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(uid)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_DOWNLOAD_ID, downloadId);
        @SuppressLint("Recycle")
        Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_DOWNLOADS, columns, whereClause, args, null, null, null);
        boolean sw = false;
        // uid is the primary key, so this body runs at most once and a missing uid leaves sw
        // false.
        while (cursor.moveToNext()) {
            sqLiteDatabase.update(SQLiteHelper.TABLE_DOWNLOADS, contentValues, whereClause, args);
            sw = true;
        }
        cursor.close();
        Log.e(TAG, "setStatusDownloadItem: " + sw);
        return sw;
    }

    /**
     * Overwrites only the status text of one downloads row, following the same query-then-update
     * pattern and result as setDownloadId.
     */
    public boolean setStatusDownloadItem(int uid, String status) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_STATUS};
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(uid)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_STATUS, status);
        @SuppressLint("Recycle")
        Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_DOWNLOADS, columns, whereClause, args, null, null, null);
        boolean sw = false;
        while (cursor.moveToNext()) {
            sqLiteDatabase.update(SQLiteHelper.TABLE_DOWNLOADS, contentValues, whereClause, args);
            sw = true;
        }
        cursor.close();
        Log.e(TAG, "setStatusDownloadItem: " + status + "result: " + sw);
        return sw;
    }

    /**
     * Replaces only the MIME type of one downloads row, with the same existence-based result as
     * setDownloadId.
     */
    public boolean setMimeTypeDownloadItem(int uid, String mime) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME};
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(uid)};
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_MIME, mime);

        @SuppressLint("Recycle") Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_DOWNLOADS, columns, whereClause, args, null, null, null);
        boolean sw = false;
        while (cursor.moveToNext()) {
            sqLiteDatabase.update(SQLiteHelper.TABLE_DOWNLOADS, contentValues, whereClause, args);
            sw = true;
        }
        cursor.close();
        Log.e(TAG, "setMimeTypeDownloadItem: " + sw);
        return sw;
    }

    /**
     * Sets the merged flag of one downloads row, with the same existence-based result as
     * setDownloadId.
     */
    public boolean setIsMergedDownloadItem(int uid, boolean isMerged) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_IS_MERGED};
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(uid)};
        ContentValues contentValues = new ContentValues();
        // ContentValues binds a Boolean as the integer 1 or 0, which matches the == 1 check used
        // when rows are read back.
        contentValues.put(SQLiteHelper.COLUMN_IS_MERGED, isMerged);
        @SuppressLint("Recycle")
        Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_DOWNLOADS, columns, whereClause, args, null, null, null);
        boolean sw = false;
        while (cursor.moveToNext()) {
            sqLiteDatabase.update(SQLiteHelper.TABLE_DOWNLOADS, contentValues, whereClause, args);
            sw = true;
        }
        cursor.close();
        Log.e(TAG, "setIsMergedDownloadItem: " + sw);
        return sw;
    }

    /**
     * Deletes by uid and returns true only if a row was removed. The uid is an int, so
     * concatenating it into the clause can only produce digits and a possible minus sign.
     */
    public boolean deleteDownloadItem(int uid) {
        return sqLiteHelper.getWritableDatabase().delete(SQLiteHelper.TABLE_DOWNLOADS,
                SQLiteHelper.COLUMN_UID + "=" + uid, null) > 0;
    }

    /**
     * Same as deleteDownloadItem, but removes from the cache table by its own uid sequence.
     */
    public boolean deleteCacheItem(int uid) {
        return sqLiteHelper.getWritableDatabase().delete(SQLiteHelper.TABLE_CACHE,
                SQLiteHelper.COLUMN_UID + "=" + uid, null) > 0;
    }

    /**
     * Removes one search history row by uid. Re-inserting the same text later creates a new row
     * with a new uid.
     */
    public boolean deleteSearchHistoryItem(int uid) {
        return sqLiteHelper.getWritableDatabase().delete(SQLiteHelper.TABLE_SEARCH_HISTORY,
                SQLiteHelper.COLUMN_UID + "=" + uid, null) > 0;
    }

    /**
     * Copies only the status, audio stream and URL from the item into the downloads row with the
     * item's uid. Other fields on the item, such as mime or the merged flag, are not written. A
     * null audio stream on the item stores NULL.
     */
    public boolean updateDownloadItem(DownloadItem downloadItem) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String[] columns = new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_AUDIO_STREAM, SQLiteHelper.COLUMN_URL};
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(downloadItem.getUid())};
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_STATUS, downloadItem.getStatus());
        contentValues.put(SQLiteHelper.COLUMN_AUDIO_STREAM, downloadItem.getAudioStream());
        contentValues.put(SQLiteHelper.COLUMN_URL, downloadItem.getUrl());

        @SuppressLint("Recycle") Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_DOWNLOADS, columns, whereClause, args, null, null, null);
        boolean sw = false;
        while (cursor.moveToNext()) {
            sqLiteDatabase.update(SQLiteHelper.TABLE_DOWNLOADS, contentValues, whereClause, args);
            sw = true;
        }
        cursor.close();
        Log.e(TAG, "updateDownloadItem: " + sw);

        return sw;
    }

    /**
     * Writes the item's status and title into the cache row with the item's uid. Unlike the
     * download setters, it runs the update directly and reports success from the affected-row
     * count. The title here is stored as given, without the slash and dot rewrite the insert
     * methods apply.
     */
    public boolean updateCacheItem(DownloadItem downloadItem) {
        Log.e(TAG, "updateCacheItem uuid: "+ downloadItem.getUid());
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        String whereClause = SQLiteHelper.COLUMN_UID + "=?";
        String[] args = new String[]{String.valueOf(downloadItem.getUid())};
        ContentValues contentValues = new ContentValues();
        contentValues.put(SQLiteHelper.COLUMN_STATUS, downloadItem.getStatus());
        contentValues.put(SQLiteHelper.COLUMN_TITLE, downloadItem.getTitle());

        // update returns the number of rows changed, so 0 (no such uid) gives false.
        boolean sw = sqLiteDatabase.update(SQLiteHelper.TABLE_CACHE, contentValues, whereClause, args) > 0;
        Log.e(TAG, "updateCacheItem: " + sw);
        return sw;
    }

    /**
     * Loads every stored column of one download into a new DownloadItem, or returns null when no
     * row has this uid.
     */
    public DownloadItem getDownloadItemByUid(int uid) {
        DownloadItem res = null;
        Cursor cursor = sqLiteHelper.getWritableDatabase().query(SQLiteHelper.TABLE_DOWNLOADS,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME, SQLiteHelper.COLUMN_AUDIO_STREAM, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_DURATION, SQLiteHelper.COLUMN_TYPE, SQLiteHelper.COLUMN_DOWNLOAD_ID, SQLiteHelper.COLUMN_DOWNLOAD_DATE, SQLiteHelper.COLUMN_IS_MERGED, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_SOURCE_URL, SQLiteHelper.COLUMN_THUMBNAIL, SQLiteHelper.COLUMN_LOCATION, SQLiteHelper.COLUMN_TITLE},
                SQLiteHelper.COLUMN_UID + "=?", new String[]{String.valueOf(uid)}, null, null, null);

        // uid is the primary key, so at most one row is mapped. The merged flag becomes true only
        // for a stored value of exactly 1.
        while (cursor.moveToNext()) {
            res = new DownloadItem();
            res.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            res.setMime(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_MIME)));
            res.setAudioStream(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_AUDIO_STREAM)));
            res.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            res.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            res.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_DATE)));
            res.setDownloadId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_ID)));
            res.setMerged(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_IS_MERGED)) == 1);
            res.setSourceUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SOURCE_URL)));
            res.setDuration(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            res.setType(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_TYPE)));
            res.setThumbnail(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_THUMBNAIL)));
            res.setStatus(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_STATUS)));
            res.setLocation(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LOCATION)));
        }
        cursor.close();

        return res;
    }

    /**
     * Finds the newest cache row for a source URL whose status is exactly "cached", or returns
     * null. A cache row with any other status is skipped even though checkCacheItemExists would
     * count it.
     */
    public DownloadItem getCachedItemBySourceUrl(String sourceUrl) {
        DownloadItem res = null;
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        // String.valueOf turns a null sourceUrl into the text "null", so a null argument searches
        // for that literal string instead of matching NULL. Ordering by date descending lets the
        // single moveToNext below pick the most recent entry when several match.
        @SuppressLint("Recycle") Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_CACHE,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_SOURCE_URL, SQLiteHelper.COLUMN_DOWNLOAD_ID, SQLiteHelper.COLUMN_DOWNLOAD_DATE, SQLiteHelper.COLUMN_DURATION, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_THUMBNAIL, SQLiteHelper.COLUMN_LOCATION, SQLiteHelper.COLUMN_TITLE},
                SQLiteHelper.COLUMN_SOURCE_URL + "=? AND " + SQLiteHelper.COLUMN_STATUS + "=?",
                new String[]{String.valueOf(sourceUrl), "cached"},
                null, null, SQLiteHelper.COLUMN_DOWNLOAD_DATE + " DESC");

        // Only the first row is read. Type, audio stream and the merged flag are not set, because
        // the cache table has none of these columns.
        if (cursor.moveToNext()) {
            res = new DownloadItem();
            res.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            res.setMime(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_MIME)));
            res.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            res.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            res.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_DATE)));
            res.setDownloadId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_ID)));
            res.setSourceUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SOURCE_URL)));
            res.setDuration(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            res.setThumbnail(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_THUMBNAIL)));
            res.setStatus(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_STATUS)));
            res.setLocation(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LOCATION)));
        }
        cursor.close();

        return res;
    }

    /**
     * Returns up to five stored search terms that contain the given text, most recent first, for
     * suggestions. The text is wrapped in percent signs for a substring LIKE match, so "cat" also
     * matches "concatenate". Any percent or underscore typed by the user acts as a wildcard.
     * SQLite's LIKE ignores case for ASCII letters.
     */
    public List<SearchHistoryItem> getSearchHistoryItemListByText(String text) {
        List<SearchHistoryItem> list = new ArrayList<>();
        // The limit is appended to the order-by string, which works because the query builder
        // places it at the end of the SQL after ORDER BY.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(SQLiteHelper.TABLE_SEARCH_HISTORY,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_SEARCH_TEXT, SQLiteHelper.COLUMN_SEARCH_DATE},
                SQLiteHelper.COLUMN_SEARCH_TEXT + " LIKE?", new String[]{"%" + text + "%"}, null, null, SQLiteHelper.COLUMN_SEARCH_DATE + " DESC limit 5");

        while (cursor.moveToNext()) {
            SearchHistoryItem item = new SearchHistoryItem();
            item.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            item.setText(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SEARCH_TEXT)));
            item.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_SEARCH_DATE)));
            list.add(item);
        }
        cursor.close();

        return list;
    }

    /**
     * Returns every downloads row as a DownloadItem, newest insertion first, with the same column
     * mapping as getDownloadItemByUid. An empty table gives an empty list, never null.
     */
    public List<DownloadItem> getDownloadItemList() {
        List<DownloadItem> list = new ArrayList<>();

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(SQLiteHelper.TABLE_DOWNLOADS,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME, SQLiteHelper.COLUMN_AUDIO_STREAM, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_SOURCE_URL, SQLiteHelper.COLUMN_DOWNLOAD_ID, SQLiteHelper.COLUMN_DOWNLOAD_DATE, SQLiteHelper.COLUMN_DURATION, SQLiteHelper.COLUMN_TYPE, SQLiteHelper.COLUMN_IS_MERGED, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_THUMBNAIL, SQLiteHelper.COLUMN_LOCATION, SQLiteHelper.COLUMN_TITLE},
                null, null, null, null, SQLiteHelper.COLUMN_DOWNLOAD_DATE + " DESC");

        while (cursor.moveToNext()) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            downloadItem.setMime(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_MIME)));
            downloadItem.setAudioStream(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_AUDIO_STREAM)));
            downloadItem.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            downloadItem.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            downloadItem.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_DATE)));
            downloadItem.setDownloadId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_ID)));
            downloadItem.setMerged(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_IS_MERGED)) == 1);
            downloadItem.setSourceUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SOURCE_URL)));
            downloadItem.setDuration(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            downloadItem.setType(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_TYPE)));
            downloadItem.setThumbnail(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_THUMBNAIL)));
            downloadItem.setStatus(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_STATUS)));
            downloadItem.setLocation(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LOCATION)));
            list.add(downloadItem);
        }
        cursor.close();

        return list;
    }

    /**
     * Returns every cache row, whatever its status, newest first. The cache-only mapping leaves
     * type, audio stream and the merged flag unset.
     */
    public List<DownloadItem> getCachedItemList() {
        List<DownloadItem> list = new ArrayList<>();
        @SuppressLint("Recycle") Cursor cursor = sqLiteHelper.getReadableDatabase().query(SQLiteHelper.TABLE_CACHE,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_SOURCE_URL, SQLiteHelper.COLUMN_DOWNLOAD_ID, SQLiteHelper.COLUMN_DOWNLOAD_DATE, SQLiteHelper.COLUMN_DURATION, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_THUMBNAIL, SQLiteHelper.COLUMN_LOCATION, SQLiteHelper.COLUMN_TITLE},
                null, null, null, null, SQLiteHelper.COLUMN_DOWNLOAD_DATE + " DESC");

        while (cursor.moveToNext()) {
            DownloadItem cacheItem = new DownloadItem();
            cacheItem.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            cacheItem.setMime(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_MIME)));
            cacheItem.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            cacheItem.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            cacheItem.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_DATE)));
            cacheItem.setDownloadId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_ID)));
            cacheItem.setSourceUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SOURCE_URL)));
            cacheItem.setDuration(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            cacheItem.setThumbnail(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_THUMBNAIL)));
            cacheItem.setStatus(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_STATUS)));
            cacheItem.setLocation(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LOCATION)));
            list.add(cacheItem);
        }
        cursor.close();

        return list;
    }

    /**
     * Like getCachedItemList, but keeps only cache rows whose status is exactly
     * "downloading_audio", newest first.
     */
    public List<DownloadItem> getCacheItemList() {
        List<DownloadItem> list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        String whereClause = SQLiteHelper.COLUMN_STATUS + " =?";
        String[] args = new String[]{"downloading_audio"};
        String orderBy = SQLiteHelper.COLUMN_DOWNLOAD_DATE + " DESC";
        @SuppressLint("Recycle") Cursor cursor = sqLiteDatabase.query(SQLiteHelper.TABLE_CACHE,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_MIME, SQLiteHelper.COLUMN_URL, SQLiteHelper.COLUMN_SOURCE_URL, SQLiteHelper.COLUMN_DOWNLOAD_ID, SQLiteHelper.COLUMN_DOWNLOAD_DATE, SQLiteHelper.COLUMN_DURATION, SQLiteHelper.COLUMN_STATUS, SQLiteHelper.COLUMN_THUMBNAIL, SQLiteHelper.COLUMN_LOCATION, SQLiteHelper.COLUMN_TITLE},
                whereClause, args, null, null, orderBy);

        while (cursor.moveToNext()) {
            DownloadItem cacheItem = new DownloadItem();
            cacheItem.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            cacheItem.setMime(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_MIME)));
            cacheItem.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            cacheItem.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            cacheItem.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_DATE)));
            cacheItem.setDownloadId(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_DOWNLOAD_ID)));
            cacheItem.setSourceUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SOURCE_URL)));
            cacheItem.setDuration(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            cacheItem.setThumbnail(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_THUMBNAIL)));
            cacheItem.setStatus(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_STATUS)));
            cacheItem.setLocation(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_LOCATION)));
            list.add(cacheItem);
        }
        cursor.close();

        return list;
    }

    /**
     * Returns the 30 most recently used search terms. Older rows stay in the table but are not
     * returned.
     */
    public List<SearchHistoryItem> getSearchHistoryItemList() {
        List<SearchHistoryItem> list = new ArrayList<>();

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(SQLiteHelper.TABLE_SEARCH_HISTORY,
                new String[]{SQLiteHelper.COLUMN_UID, SQLiteHelper.COLUMN_SEARCH_TEXT, SQLiteHelper.COLUMN_SEARCH_DATE},
                null, null, null, null, SQLiteHelper.COLUMN_SEARCH_DATE + " DESC limit 30");

        while (cursor.moveToNext()) {
            SearchHistoryItem item = new SearchHistoryItem();
            item.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            item.setText(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SEARCH_TEXT)));
            item.setDate(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.COLUMN_SEARCH_DATE)));
            list.add(item);
        }
        cursor.close();

        return list;
    }

    /**
     * Owns the schema: three tables built in onCreate and rebuilt from nothing in onUpgrade. Its
     * static column names are the only source of column names the outer class uses in SQL.
     */
    private static class SQLiteHelper extends SQLiteOpenHelper {

        /**
         * Last part of the database file path assembled in the constructor, not the name of a
         * table.
         */
        private static final String SQLITE_DB_NAME = "downloads";
        /**
         * Raising this number makes the framework call onUpgrade, which deletes all stored
         * downloads, cache entries and history.
         */
        private static final int DATABASE_VERSION = 1;

        private static final String TABLE_DOWNLOADS = "downloads_list";
        private static final String COLUMN_UID = "uid";
        private static final String COLUMN_AUDIO_STREAM = "audio_stream";
        /**
         * The download URL is stored in a column named "video_stream". Changing this string
         * changes the schema, so existing databases would need the version bump and data loss
         * described above.
         */
        private static final String COLUMN_URL = "video_stream";
        private static final String COLUMN_MIME = "mime";
        private static final String COLUMN_TYPE = "type";
        private static final String COLUMN_SOURCE_URL = "source_url";
        private static final String COLUMN_TITLE = "title";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_THUMBNAIL = "thumbnail";
        private static final String COLUMN_LOCATION = "location";
        private static final String COLUMN_STATUS = "status";
        private static final String COLUMN_DOWNLOAD_ID = "download_id";
        private static final String COLUMN_IS_MERGED = "is_merged";
        private static final String COLUMN_DOWNLOAD_DATE = "download_date";

        /**
         * uid autoincrement keeps ids from being reused after deletes. SQLite does not enforce
         * varchar lengths, so values longer than 255 characters are still stored. The declared
         * type "long" gets numeric affinity, and millisecond timestamps are kept as integers.
         */
        private static final String CREATE_TABLE_DOWNLOADS = "create table " + TABLE_DOWNLOADS +
                "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_DURATION + " long, " + COLUMN_TYPE +
                " integer, " + COLUMN_DOWNLOAD_DATE + " long, " + COLUMN_DOWNLOAD_ID + " integer, " + COLUMN_SOURCE_URL + " varchar(255), " + COLUMN_MIME + " varchar(255), " +
                COLUMN_AUDIO_STREAM + " varchar(255), " + COLUMN_IS_MERGED + " integer default 0, " +
                COLUMN_URL + " varchar(255), " + COLUMN_STATUS + " varchar(255), " + COLUMN_LOCATION +
                " varchar(255), " + COLUMN_THUMBNAIL + " varchar(255), " + COLUMN_TITLE + " varchar(255)" + ")";

        private final Context context;

        public SQLiteHelper(Context context) {
            // The database file name is built from Constant.def_location_download,
            // Constant.path_db and SQLITE_DB_NAME joined with the platform separator, so its
            // location depends on those constants and not only on the helper's own values.
            super(context, Constant.def_location_download + File.separator + Constant.path_db + File.separator + SQLITE_DB_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        private static final String TABLE_CACHE = "cache_list";

        /**
         * Mirrors the downloads table without type, audio stream and merged columns. Queries
         * against the cache table must never request those names, or SQLite rejects the query.
         */
        private static final String CREATE_TABLE_CACHE = "create table " + TABLE_CACHE +
                "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_DURATION + " long, " +
                COLUMN_DOWNLOAD_DATE + " long, " + COLUMN_DOWNLOAD_ID + " integer, " + COLUMN_SOURCE_URL + " varchar(255), " + COLUMN_MIME + " varchar(255), " +
                COLUMN_URL + " varchar(255), " + COLUMN_STATUS + " varchar(255), " + COLUMN_LOCATION +
                " varchar(255), " + COLUMN_THUMBNAIL + " varchar(255), " + COLUMN_TITLE + " varchar(255)" + ")";

        private static final String DROP_TABLE_DOWNLOADS = "drop table if exists " + TABLE_DOWNLOADS;
        private static final String DROP_TABLE_CACHE = "drop table if exists " + TABLE_CACHE;

        private static final String TABLE_SEARCH_HISTORY = "search_history_list";
        private static final String COLUMN_SEARCH_TEXT = "text";
        private static final String COLUMN_SEARCH_DATE = "search_date";

        /**
         * The not null unique constraint on the text is what lets insertSearchHistoryItem detect a
         * repeated term through CONFLICT_IGNORE.
         */
        private static final String CREATE_TABLE_SEARCH_HISTORY = "create table " + TABLE_SEARCH_HISTORY +
                "(" + COLUMN_UID + " integer primary key autoincrement, " + COLUMN_SEARCH_TEXT + " varchar(255) not null unique, " +
                COLUMN_SEARCH_DATE+ " long" + ")";

        private static final String DROP_TABLE_SEARCH_HISTORY = "drop table if exists " + TABLE_SEARCH_HISTORY;

        /**
         * Runs once, when the database file has no schema yet, and creates all three tables.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(CREATE_TABLE_DOWNLOADS);
            sqLiteDatabase.execSQL(CREATE_TABLE_CACHE);
            sqLiteDatabase.execSQL(CREATE_TABLE_SEARCH_HISTORY);
        }

        /**
         * Ignores both version numbers and drops and recreates all three tables, so any version
         * change wipes all stored data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            sqLiteDatabase.execSQL(DROP_TABLE_DOWNLOADS);
            sqLiteDatabase.execSQL(DROP_TABLE_CACHE);
            sqLiteDatabase.execSQL(DROP_TABLE_SEARCH_HISTORY);
            onCreate(sqLiteDatabase);
        }
    }

}
