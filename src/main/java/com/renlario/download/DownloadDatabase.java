/*
 * Stores one row per downloaded item in a single SQLite table, keyed by video id plus an integer
 * type, along with the file path, the title and the insert time. The table name, the column names
 * and every SQL fragment are read from string resources, so each statement is assembled by
 * concatenation at run time. One shared instance is built on the application context through
 * getInstance, and all queries go through that instance's readable or writable database.
 */
package com.renlario.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DownloadDatabase extends SQLiteOpenHelper {
    private Context context;
    /**
     * The constructor is private and only getInstance calls it, so instance is always the object
     * whose methods are running.
     */
    private static DownloadDatabase instance;

    public String databaseName;
    private String tableName;
    public String idColumn, pathColumn, videoIdColumn, titleColumn, dateColumn, typeColumn;

    /**
     * Passing the application context keeps the singleton from holding on to the first caller's
     * Activity or Service.
     */
    public static DownloadDatabase getInstance(Context context) {
        if (instance == null)
            instance = new DownloadDatabase(context.getApplicationContext());
        return instance;
    }

    private DownloadDatabase(Context context) {
        // The schema version is fixed at 1, so onUpgrade only runs once this number is raised.
        super(context, ResourceHelper.getString(context, R.string.database_string_name), null, 1);
        this.context = context;

        idColumn = ResourceHelper.getString(context, R.string.database_col_id);
        videoIdColumn = ResourceHelper.getString(context, R.string.database_col_vd);
        pathColumn = ResourceHelper.getString(context, R.string.database_col_path);
        titleColumn = ResourceHelper.getString(context, R.string.database_col_ttl);
        dateColumn = ResourceHelper.getString(context, R.string.database_col_dr);
        typeColumn = ResourceHelper.getString(context, R.string.database_col_ty);

        databaseName = ResourceHelper.getString(context, R.string.database_string_name);
        tableName = ResourceHelper.getString(context, R.string.database_tbl_dls);
    }

    public void onCreate(SQLiteDatabase db) {
        // Columns are declared in the order id, video id, title, path, date, type; their types and
        // constraints come from the resource fragments placed between the names.
        db.execSQL(ResourceHelper.getString(context, R.string.db_create_table) + tableName + ResourceHelper.getString(context, R.string.db_parantez_ac) + idColumn + ResourceHelper.getString(context, R.string.db_integer_primary_key_autoincrement) + videoIdColumn + ResourceHelper.getString(context, R.string.db_text_not_null) + titleColumn + ResourceHelper.getString(context, R.string.db_string_text_space) + ResourceHelper.getString(context, R.string.db_not_null_virgul) + pathColumn + ResourceHelper.getString(context, R.string.db_string_text_not_null) + dateColumn + ResourceHelper.getString(context, R.string.db_string_integer_not_null) + typeColumn + ResourceHelper.getString(context, R.string.db_string_intnotnll_kapa));
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and rebuilds it empty, so every recorded download is lost.
        db.execSQL(ResourceHelper.getString(context, R.string.db_drop_if_exists) + tableName);
        onCreate(db);
    }

    public long insertDownload(String videoId, String path, String title, int type) {
        ContentValues values = new ContentValues();
        values.put(videoIdColumn, videoId);
        values.put(pathColumn, path);
        values.put(titleColumn, title);
        values.put(typeColumn, type);
        // The date column receives the insert time in epoch milliseconds. The method returns the
        // new row id, or -1 if the insert failed.
        values.put(dateColumn, System.currentTimeMillis());
        return instance.getWritableDatabase().insert(tableName, null, values);
    }

    public boolean exists(String videoId, int type) {
        // The two selection arguments are bound in order, video id and then type, so the resource
        // fragments must supply exactly two placeholders in that order.
        Cursor cursor = instance.getReadableDatabase().rawQuery(
                ResourceHelper.getString(context, R.string.db_string_select_text) + idColumn + ResourceHelper.getString(context, R.string.db_string_001) + tableName + ResourceHelper.getString(context, R.string.db_string_002) + videoIdColumn + ResourceHelper.getString(this.context, R.string.db_String_002) + typeColumn + ResourceHelper.getString(this.context, R.string.db_string_003),
                new String[]{videoId, String.valueOf(type)});
        // Only whether any row matches is used, so duplicate rows still give true.
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public String findPath(String videoId, int type) {
        String path = null;

        Cursor cursor = instance.getReadableDatabase().query(DownloadDatabase.this.tableName,
                new String[]{pathColumn},
                videoIdColumn + ResourceHelper.getString(this.context, R.string.db_string_004) + typeColumn + ResourceHelper.getString(this.context, R.string.db_string_005),
                new String[]{videoId, String.valueOf(type)},
                null,
                null,
                null);
        try {
            if (cursor != null) {
                // When several rows match, each pass of the loop overwrites path, so the last row
                // returned wins; with no match, path stays null.
                if (cursor.moveToFirst())
                    do {
                        path = cursor.getString(0);
                    } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return path;
    }

    public ArrayList<LocalTrack> getTracks(int type) {
        ArrayList<LocalTrack> tracks = new ArrayList<LocalTrack>();

        // Rows are filtered by type only and ordered by the id column, with the direction taken
        // from a resource suffix. The indexes 0, 1 and 2 below follow the projection order: title,
        // path, video id.
        Cursor cursor = instance.getReadableDatabase().query(DownloadDatabase.this.tableName,
                new String[]{titleColumn, pathColumn, videoIdColumn},
                typeColumn + ResourceHelper.getString(this.context, R.string.db_string_005),
                new String[]{String.valueOf(type)},
                null,
                null,
                idColumn + ResourceHelper.getString(this.context, R.string.db_string_007));
        try {
            if (cursor != null) {
                if (cursor.moveToFirst())
                    do {
                        // A row that fails to become a LocalTrack is skipped, so the remaining
                        // rows still load.
                        try {
                            tracks.add(new LocalTrack(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return tracks;
    }

    public boolean deleteEntry(String videoId, int trackType) {
        try {
            // Returns true whenever delete does not throw, including when no row matched.
            instance.getWritableDatabase().delete(DownloadDatabase.this.tableName,
                    videoIdColumn + ResourceHelper.getString(this.context, R.string.db_string_004) + typeColumn + ResourceHelper.getString(this.context, R.string.db_string_005),
                    new String[]{videoId, String.valueOf(trackType)});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
