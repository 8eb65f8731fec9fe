package com.garsavo.tubebox.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsavo.tubebox.App;

/**
 * Wraps an SQLiteOpenHelper, or opens a database by name and version in the app's context, whose
 * creation and upgrades then go to this class's onCreate and onUpgrade.
 */
public class SQLiteOpenHelperX {
	private SQLiteOpenHelper mHelper;

	public SQLiteOpenHelperX(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	public SQLiteOpenHelperX(String databaseName, int version) {
		mHelper = new SQLiteOpenHelper(App.getInstance(), databaseName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				SQLiteOpenHelperX.this.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelperX.this.onUpgrade(db, oldVersion, newVersion);
			}
		};
	}

	// Each caller gets its own reference to the shared database, so a caller closing it when done
	// does not close it under another thread still using it.
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	public void close() {
		mHelper.close();
	}

	public void onCreate(SQLiteDatabase db) {
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
