/*
 * Opens the SQLite file that records which offers were read, creating its one table from
 * Sql_Entries. All callers share one static connection through getDatabase, which reopens it when
 * it is missing or closed.
 */
package com.galmebex.offer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 優惠已讀狀態的資料庫 (offer.db)，表格定義在 Sql_Entries
 */
public class OfferDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "offer.db";
	public static final int VERSION = 1;

	private static SQLiteDatabase database;

	public OfferDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	/**
	 * 共用同一個連線；被 Sql_Entries.close() 關閉後重新開啟
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (database == null || !database.isOpen()) {
			// The application context keeps the static connection from holding on to an Activity.
			database = new OfferDBHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Sql_Entries.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising VERSION drops the table, so every stored read state is lost.
		db.execSQL("DROP TABLE IF EXISTS " + Sql_Entries.TABLE_NAME);
		onCreate(db);
	}
}
