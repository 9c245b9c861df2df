/*
 * Creates and opens the gzhx.db SQLite database with a single PLAY_HISTORY table. Each row holds
 * the course, catalog and video ids and names, a thumbnail, the video and played lengths, and a
 * visit time. PlayHistoryManager builds its queries on TABLE_NAME. The constructor is
 * package-private.
 */
package com.aldevia.gaozhonghuaxue.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class PlayHistoryDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "gzhx.db";
    /**
     * SQLiteOpenHelper calls onCreate only for a new database file. An existing file with a lower
     * version is passed to onUpgrade instead.
     */
    private static final int DB_VERSION = 1;

    final String TABLE_NAME = "PLAY_HISTORY";

    PlayHistoryDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _ID is the only key. The three ids are stored as text, while the lengths and VISIT_TIME
        // are numeric; getPlayHistoryList sorts on VISIT_TIME.
        sqLiteDatabase.execSQL(String.format(Locale.getDefault(),
                "CREATE TABLE %s (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "COURSE_ID VARCHAR(128)," +
                        "COURSE_NAME VARCHAR(128)," +
                        "CATALOG_ID VARCHAR(128)," +
                        "CHAPTER_NAME VARCHAR(128)," +
                        "VIDEO_ID VARCHAR(128)," +
                        "VIDEO_NAME VARCHAR(128)," +
                        "THUMBNAIL VARCHAR(1024)," +
                        "VIDEO_LENGTH NUMERIC," +
                        "PLAY_LENGTH NUMERIC," +
                        "VISIT_TIME NUMERIC" +
                        ")", TABLE_NAME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
