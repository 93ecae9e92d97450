/*
 * Opens the SQLite database "zb" at schema version 1 and creates its single guide table the first
 * time the database is opened. Later opens reuse the existing file.
 */
package com.alnora.training.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GuideDbHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "zb";

	public static final String TABLE_NAME = "zb_guide";

	public static final String CREATE_TABLE_SQL = "create table "
			+ TABLE_NAME
			+ " (_id integer primary key autoincrement,  code varchar(10), "
			+ "title varchar(10), image varchar(200), total integer, "
			+ "createdTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), "
			+ "noshow bit,model varchar(10))";

	public GuideDbHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * This method is empty, so raising the version passed to the constructor changes no tables and
	 * the schema stays as first created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
