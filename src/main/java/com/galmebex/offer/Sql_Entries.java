/*
 * Keeps a per-jobId read flag in the SQLite table offer_data, whose handle the constructor gets
 * from OfferDBHelper.getDatabase. Each method runs one insert, update, delete, query or count on
 * that table, and rows become ReadCheck objects through getRecord. The table has no key or
 * uniqueness rule, so callers wanting one row per jobId must check search before insert; close
 * must come last, since every method uses the same handle.
 */
package com.galmebex.offer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmebex.offer.data_model.ReadCheck;

import java.util.ArrayList;

public class Sql_Entries {

    public final static String TABLE_NAME = "offer_data";
    public final static String JOBID_COLUMN = "jobid";
    public final static String READCHECK_COLUMN = "readcheck";

    /**
     * Column order matters: getRecord reads jobid at index 0 and readcheck at index 1 from queries
     * selecting all columns.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    JOBID_COLUMN + " TEXT NOT NULL, " +
                    READCHECK_COLUMN + " INTEGER NOT NULL)";

    private SQLiteDatabase db;

    public Sql_Entries(Context context) {
        db = OfferDBHelper.getDatabase(context);
    }


    public void close() {
        db.close();
    }

    public ReadCheck insert(ReadCheck readCheck) {
        ContentValues cv = new ContentValues();
        cv.put(JOBID_COLUMN, readCheck.getJobId());
        cv.put(READCHECK_COLUMN, readCheck.getReadCheck());

        db.insert(TABLE_NAME, null, cv);
        return readCheck;
    }

    /**
     * Rewrites both columns, so a row can move to a new jobid; the match uses the old jobid
     * argument, changes every duplicate, and returns true if at least one row changed.
     */
    public boolean update(ReadCheck readCheck, String jobid) {
        ContentValues cv = new ContentValues();
        cv.put(JOBID_COLUMN, readCheck.getJobId());
        cv.put(READCHECK_COLUMN, readCheck.getReadCheck());

        String where = JOBID_COLUMN + "=?";
        // String.valueOf turns a null jobid into the text "null", which matches only rows holding
        // that literal string.
        return db.update(TABLE_NAME, cv, where, new String[]{String.valueOf(jobid)}) > 0;
    }

    /**
     * Deletes every row with this jobid, duplicates included; false when none existed.
     */
    public boolean delete(String jobid) {
        String where = JOBID_COLUMN + "=?";
        return db.delete(TABLE_NAME, where, new String[]{String.valueOf(jobid)}) > 0;
    }

    public ArrayList<ReadCheck> getAll() {
        ArrayList<ReadCheck> result = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null,
                null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }


    /**
     * With duplicates, returns whichever matching row the query yields first; null when none
     * match.
     */
    public ReadCheck get(String jobid) {
        ReadCheck readCheck = null;
        String where = JOBID_COLUMN + "=?";

        Cursor result = db.query(
                TABLE_NAME, null, where, new String[]{String.valueOf(jobid)}, null, null, null, null);

        if (result.moveToFirst()) {
            readCheck = getRecord(result);
        }
        result.close();
        return readCheck;
    }


    public boolean search(String jobid) {
        String where = JOBID_COLUMN + "=?";

        Cursor result = db.query(
                TABLE_NAME, null, where, new String[]{String.valueOf(jobid)}, null, null, null, null);

        boolean idCheck;
        if (result.moveToFirst()) {
            idCheck = true;
        } else {
            idCheck = false;
        }

        result.close();
        return idCheck;
    }

    /**
     * jobid is TEXT, so the descending sort compares characters, not numbers: of "9" and "10" it
     * returns "9". Returns null on an empty table.
     */
    public String getFirstJobId() {
        Cursor cursor = db.query(TABLE_NAME, null,
                null, null, null,
                null, JOBID_COLUMN + " DESC", "1");
        String jobId = null;
        if (cursor.moveToPosition(0)) {
            jobId = cursor.getString(cursor.getColumnIndex(JOBID_COLUMN));
        }
        cursor.close();
        return jobId;
    }

    /**
     * Reads by position, not by name, so it works only on cursors whose columns are jobid then
     * readcheck.
     */
    public ReadCheck getRecord(Cursor cursor) {
        ReadCheck result = new ReadCheck();
        result.setJobId(cursor.getString(0));
        result.setReadCheck(cursor.getInt(1));
        return result;
    }

    public int getCount() {
        int result = 0;
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
        // COUNT(*) yields one row even for an empty table, giving 0.
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result;
    }


}
