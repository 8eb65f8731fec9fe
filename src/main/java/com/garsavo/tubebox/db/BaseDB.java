/*
 * Keeps the app's SQLite database, named by DBNAME, which holds folders, items, links, downloads,
 * caches, likes, dislikes and subscriptions. createDB builds a DataStorageHelperX that wraps a
 * DataStorageHelper, and both helpers send table creation and upgrades to the same static onCreate
 * and onUpgrade. recover closes the current helper, deletes the database file and builds a new
 * helper, so the tables are made again the next time the helper creates the database.
 */
package com.garsavo.tubebox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDB {
	public static final String TAG = "DB";

    /**
     * Null until createDB runs; recover closes it and then replaces it.
     */
    protected DataStorageHelperX mStoreHelper;

	public void createDB(Context ctx) {
		mStoreHelper = new DataStorageHelperX(ctx);
	}

	/**
	 * The helper is closed before the file is deleted, so the file is not still held open by the
	 * old connection. If the delete fails, no new helper is built and false is returned.
	 */
	public boolean recover(Context ctx) {
		if (mStoreHelper != null) {
			mStoreHelper.close();
		}
		boolean success = removeDB(ctx);
		if (success) {
			createDB(ctx);
			success = mStoreHelper != null;
		}
		return success;
	}

    /**
     * File.delete returns false when the file does not exist, so recover also reports failure when
     * there is no database file yet.
     */
    private boolean removeDB(Context ctx) {
        return ctx.getDatabasePath(DBNAME).delete();
	}

	/**
	 * Passed to both helpers; onUpgrade has no statements, so raising this number leaves existing
	 * tables as they are.
	 */
	public static final int VERSION = 1;
	/**
	 * The helpers and removeDB all use this name, so recover deletes the same file the helpers
	 * open.
	 */
	public static final String DBNAME = "tube2.db";

	// //////// // var Folders // ////////
	private static final String CREATE_TBL_FOLDERS = "CREATE TABLE IF NOT EXISTS folders("
			+ "z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "z_title \t\t\tTEXT not null,"
			+ "z_secure \t\tINTEGER,"
			+ "z_passcode \t\tTEXT,"
			+ "z_page \t\t\tINTEGER,"
			+ "z_index \t\t\tINTEGER,"
			+ "z_color \t\t\tINTEGER,"
			+ "z_count \t\t\tINTEGER,"
			+ "z_type \t\t\tINTEGER,"
			+ "z_created_at \tTEXT,"
			+ "z_updated_at \tTEXT,"
			+ "z_playlist_id    TEXT"
			+ ");";

    // ////////// // var Items // ////////
    private static final String CREATE_TBL_ITEMS = "CREATE TABLE IF NOT EXISTS items("
            + "z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT,"
            + "z_video_id \t\tTEXT not null,"
            + "z_title \t\t\tTEXT,"
            + "z_duration \t\tINTEGER,"
            + "z_thumb_url \t\tTEXT,"
            + "z_item_url \t\tTEXT,"
            + "z_local_path \tTEXT,"
            + "z_folder \t\tINTEGER,"
            + "z_type \t\t\tINTEGER,"
            + "z_index \t\t\tINTEGER,"
            + "z_author \t\tINTEGER,"
            + "z_author_name \tTEXT,"
            + "z_created_at \tTEXT,"
            + "z_updated_at \tTEXT,"
            + "z_view           INTEGER,"
            + "z_likes          INTEGER,"
            + "z_dislikes       INTEGER,"
            + "z_size           INTEGER,"
            + "z_description    TEXT,"
            + "z_comment_count  INTEGER,"
            + "z_author_thumb   TEXT"
            + ");";

    // ////////// // var Links // ////////
	private static final String CREATE_TBL_LINKS = "CREATE TABLE IF NOT EXISTS item_links("
			+ "z_video_id \t\tTEXT PRIMARY KEY,"
			+ "z_video_link \tTEXT,"
			+ "z_type \t\t\tINTEGER,"
			+ "z_time \t\t\tINTEGER"
			+ ");";

	// ////////// // var Downloads // ////////
	private static final String CREATE_TBL_DOWNLOADS = "CREATE TABLE IF NOT EXISTS downloads("
			+ "z_id \t\t\tINTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "z_video_id \t\tTEXT not null,"
			+ "z_video_name \tTEXT,"
			+ "z_thumb_link \tTEXT,"
			+ "z_link \t\t\tTEXT,"
			+ "z_type \t\t\tINTEGER,"
			+ "z_status \t\tINTEGER,"
			+ "z_size \t\t\tINTEGER,"
			+ "z_offset \t\tINTEGER,"
			+ "z_path \t\t\tTEXT,"
			+ "z_created_at \tTEXT,"
			+ "z_finished_at \tTEXT"
			+ ");";

	// ////////// // var Caches // ////////
	private static final String CREATE_TBL_CACHES = "CREATE TABLE IF NOT EXISTS caches("
			+ "z_key     \t\tTEXT PRIMARY KEY,"
			+ "z_time \t\t\tINTEGER" + ");";

    // ////////// // var Likes // ////////
    private static final String CREATE_TBL_LIKES =
            "CREATE TABLE IF NOT EXISTS likes(" +
                    "z_id     \t\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                    "z_video_id \t\tTEXT not null," +
                    "z_flag \t\t\tINTEGER" +
                    ");";

    // ////////// // var dislikes // ////////// 
     private static final String CREATE_TBL_DISLIKES =
             "CREATE TABLE IF NOT EXISTS dislikes(" +
                     "z_id     \t\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                     "z_video_id \t\tTEXT not null," +
                     "z_flag \t\t\tINTEGER" +
                     ");";

	// ////////// // var subscriptions // ////////// 
	private static final String CREATE_TBL_SUBSCRIPTIONS = "CREATE TABLE IF NOT EXISTS subscriptions("
			+ "z_id \t\t\t\tINTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "z_subs_id \t\t\tTEXT not null,"
			+ "z_subs_user_id \t\tTEXT,"
			+ "z_subs_username \t\tTEXT,"
			+ "z_subs_displayname \tTEXT,"
			+ "z_link_thumb \t\tINTEGER,"
			+ "z_link_activity \t\tINTEGER,"
			+ "z_link_upload \t\tINTEGER,"
			+ "z_link_playlist \t\tINTEGER,"
			+ "z_link \t\t\t\tTEXT,"
			+ "z_subscriber_count \tTEXT," 
			+ "z_video_count \t\tTEXT," 
			+ "z_count \t\t\t\tTEXT,"
			+ "z_user_email \t\tTEXT" 
			+ ");";

	/**
	 * A plain SQLiteOpenHelper whose create and upgrade callbacks call the shared static schema
	 * methods in BaseDB.
	 */
	public static class DataStorageHelper extends SQLiteOpenHelper {

		DataStorageHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			BaseDB.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BaseDB.onUpgrade(db, oldVersion, newVersion);
		}

	}

    /**
     * Has two constructors, one wrapping a DataStorageHelper built from a Context and one taking a
     * database name with VERSION; its callbacks send work to the same schema methods.
     */
    public static class DataStorageHelperX extends SQLiteOpenHelperX {
        DataStorageHelperX(Context context) {
            super(new DataStorageHelper(context));
        }

        DataStorageHelperX(String databaseName) {
            super(databaseName, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BaseDB.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BaseDB.onUpgrade(db, oldVersion, newVersion);
        }
    }

	/**
	 * Each statement uses CREATE TABLE IF NOT EXISTS, so running this on a database that already
	 * has some of the tables creates only the missing ones and does not fail.
	 */
	private static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL_FOLDERS);
		db.execSQL(CREATE_TBL_ITEMS);
		db.execSQL(CREATE_TBL_LINKS);
		db.execSQL(CREATE_TBL_DOWNLOADS);
		db.execSQL(CREATE_TBL_CACHES);
		db.execSQL(CREATE_TBL_LIKES);
		db.execSQL(CREATE_TBL_DISLIKES);
		db.execSQL(CREATE_TBL_SUBSCRIPTIONS);
	}

	/**
	 * No migration steps run here, so any version change keeps the version 1 schema.
	 */
	private static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}
}
