/*
 * Stores and reads video play history in the PLAY_HISTORY table through one PlayHistoryDbHelper.
 * The first getInstance call creates a shared instance. Each method opens the database, does one
 * job, and closes it when its try block ends. A row is identified by the course, catalog and video
 * id together. addHistory updates the matching row or inserts a new one, deleteHistory removes the
 * rows for one id set, and getPlayHistoryList returns all rows newest first. Database errors are
 * logged and swallowed, so callers see an empty or partial list, or no change, rather than an
 * exception.
 */
package com.aldevia.gaozhonghuaxue.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.aldevia.gaozhonghuaxue.model.PlayHistoryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayHistoryManager {
    private static PlayHistoryManager _pInstance = null;
    private PlayHistoryDbHelper mDbHelper;

    /**
     * The context from the first call is the one the helper keeps; contexts passed on later calls
     * are ignored.
     */
    public static PlayHistoryManager getInstance(Context context) {
        if (_pInstance == null) {
            _pInstance = new PlayHistoryManager(context);
        }
        return _pInstance;
    }

    private PlayHistoryManager(Context context) {
        mDbHelper = new PlayHistoryDbHelper(context);
    }

    public List<PlayHistoryInfo> getPlayHistoryList() {
        final List<PlayHistoryInfo> playHistoryInfoList = new ArrayList<>();
        // try-with-resources closes the database, and the inner one closes the cursor, even when
        // reading throws.
        try (SQLiteDatabase db = mDbHelper.getReadableDatabase()) {
            // Columns are read by position below, so the order in this array must match indexes 0
            // to 9.
            try (final Cursor cursor = db.query(mDbHelper.TABLE_NAME,
                    new String[] {
                            "COURSE_ID", "COURSE_NAME",
                            "CATALOG_ID", "CHAPTER_NAME",
                            "VIDEO_ID", "VIDEO_NAME",
                            "THUMBNAIL", "VIDEO_LENGTH",
                            "PLAY_LENGTH", "VISIT_TIME" },
                    null, null, null, null, "VISIT_TIME DESC")) {
                while (cursor.moveToNext()) {
                    final PlayHistoryInfo playHistoryInfo = new PlayHistoryInfo();

                    playHistoryInfo.mCourseId = cursor.getString(0);
                    playHistoryInfo.mCourseName = cursor.getString(1);
                    playHistoryInfo.mCatalogId = cursor.getString(2);
                    playHistoryInfo.mChapterName = cursor.getString(3);
                    playHistoryInfo.mVideoId = cursor.getString(4);
                    playHistoryInfo.mVideoName = cursor.getString(5);
                    playHistoryInfo.mThumbnailUrl = cursor.getString(6);
                    // The three numeric columns are read with getInt, so stored values must fit in
                    // an int to come back unchanged.
                    playHistoryInfo.mVideoLenInSec = cursor.getInt(7);
                    playHistoryInfo.mPlayLenInSec = cursor.getInt(8);
                    playHistoryInfo.mVisitTime = cursor.getInt(9);
                    // Each entry starts unselected whatever was chosen before, since selection is
                    // not stored.
                    playHistoryInfo.mIsSelected = false;

                    playHistoryInfoList.add(playHistoryInfo);
                }
            }
        } catch (Exception ex) {
            // Rows read before the failure stay in the returned list.
            Log.d("xiao", "Query play history db failed:" + ex.getMessage());
        }

        return playHistoryInfoList;
    }

    public void addHistory(PlayHistoryInfo playHistory) {
        // The same values serve both the update and the insert below.
        final ContentValues contentValues = new ContentValues();
        contentValues.put("COURSE_ID", playHistory.mCourseId);
        contentValues.put("COURSE_NAME", playHistory.mCourseName);
        contentValues.put("CATALOG_ID", playHistory.mCatalogId);
        contentValues.put("CHAPTER_NAME", playHistory.mChapterName);
        contentValues.put("VIDEO_ID", playHistory.mVideoId);
        contentValues.put("VIDEO_NAME", playHistory.mVideoName);
        contentValues.put("THUMBNAIL", playHistory.mThumbnailUrl);
        contentValues.put("VIDEO_LENGTH", playHistory.mVideoLenInSec);
        contentValues.put("PLAY_LENGTH", playHistory.mPlayLenInSec);
        contentValues.put("VISIT_TIME", playHistory.mVisitTime);

        // Values are quoted and escaped so they cannot alter the statement
        final String queryStr = String.format(Locale.getDefault(),
                "SELECT * FROM %s " +
                        "WHERE COURSE_ID=%s AND CATALOG_ID=%s AND VIDEO_ID=%s",
                mDbHelper.TABLE_NAME,
                DatabaseUtils.sqlEscapeString(String.valueOf(playHistory.mCourseId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(playHistory.mCatalogId)),
                DatabaseUtils.sqlEscapeString(String.valueOf(playHistory.mVideoId)));
        // The table has no unique constraint on the id set, so this check is what keeps one row
        // per video.
        boolean recordExisted = false;
        try (SQLiteDatabase db = mDbHelper.getReadableDatabase()) {
            try (final Cursor cursor = db.rawQuery(queryStr, null)) {
                // Only whether a match exists matters, not how many rows match.
                recordExisted = cursor.getCount() > 0;
            }
        } catch (Exception ex) {
            Log.e("xiao", "Query play history db failed:" + ex.getMessage());
            // Returns without writing, because an insert made without knowing whether a row exists
            // could create a duplicate.
            return;
        }

        // Opened separately after the read connection has closed; the update or insert happens in
        // this block.
        try (SQLiteDatabase db = mDbHelper.getWritableDatabase()) {
            if (recordExisted) {
                // Here the ids are bound as ? arguments in the same order as the placeholders,
                // rather than escaped into the SQL text.
                final String[] whereArgs = new String[] {
                        playHistory.mCourseId, playHistory.mCatalogId, playHistory.mVideoId };
                // Rewrites every column, including the unchanged ids, so the lengths and visit
                // time take the new values.
                db.update(mDbHelper.TABLE_NAME, contentValues,
                        " COURSE_ID = ? and CATALOG_ID = ? and VIDEO_ID = ?", whereArgs);
                Log.d("xiao", "Update play history success");
            } else {
                db.insert(mDbHelper.TABLE_NAME, null, contentValues);
                Log.d("xiao", "Insert play history success");
            }
        } catch (Exception ex) {
            Log.e("xiao", "Update or insert play history db failed:" + ex.getMessage());
        }
    }

    /**
     * Removes the rows whose three ids all match; if none match, nothing changes.
     */
    public void deleteHistory(String courseId, String catalogId, String videoId) {
        try (SQLiteDatabase db = mDbHelper.getWritableDatabase()) {
            String[] whereArgs = new String[] { courseId, catalogId, videoId };
            db.delete(mDbHelper.TABLE_NAME, " COURSE_ID = ? and CATALOG_ID = ? and VIDEO_ID = ?", whereArgs);
        } catch (Exception ex) {
            Log.e("xiao", "Delete play history db failed:" + ex.getMessage());
        }
    }

    public void deleteAllHistory() {
        try (SQLiteDatabase db = mDbHelper.getWritableDatabase()) {
            // A null where clause deletes every row but keeps the table.
            db.delete(mDbHelper.TABLE_NAME, null, null);
        } catch (Exception ex) {
            Log.e("xiao", "Delete all play history db failed:" + ex.getMessage());
        }
    }
}
