/*
 * Stores the app's local data in SQLite: folders, the videos saved in them, download records,
 * cached per-video playback links and per-key timestamps. Every method opens a database through
 * the inherited mStoreHelper, runs one query or change and closes it again, so calls share no open
 * connection. Video counts and display indices are kept in the folders and items rows, and the add
 * and delete methods update them in step. Cover images named "<folder id>_cover.png" in the
 * thumbnail directory are copied from, or removed with, a folder's first video. Errors are mostly
 * printed and swallowed, so callers receive defaults such as 0, false, null or an empty list.
 */
package com.garsavo.tubebox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.dm.Download;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DB extends BaseDB
{
	/**
	 * The shared instance, created on the first getInstance call and reused afterwards.
	 */
	protected static DB sDB = null;
	
	public static DB getInstance() {
		if(sDB == null) {
			sDB = new DB();
		}
		return sDB;
	}
	
	/**
	 * Returns the stored z_time for key, or 0 when no row matches or the query throws, so callers
	 * can treat 0 as "never updated".
	 */
	public long getLastUpdated(String key) {
		long ts = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT z_time FROM caches WHERE z_key=?", new String[]{key});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ts = cursor.getLong(0);
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
 		return ts;
	}
	
	/**
	 * INSERT OR REPLACE replaces an existing row only when the new row conflicts with a unique
	 * constraint on the table; the time is stored exactly as passed, with no unit conversion.
	 */
	public void setLastUpdated(String key, long time) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO caches(z_key, z_time) VALUES(?, ?)");
			stmt.bindString(1, key);
			stmt.bindLong(2, time);
			stmt.execute();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached link for a video, or null when there is none, the lookup fails or the
	 * link is too old; z_time is stored in seconds by updateVideoLink.
	 */
	public String getVideoLink(String videoID) {
		String link;
		long last;
		link = null;
		last = 0;
		
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT z_video_link, z_time FROM item_links WHERE z_video_id=?", new String[]{videoID});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					link = cursor.getString(0);
					last = cursor.getLong(1);
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (link != null) {
			// check timestamp: a cached link is valid for one hour
			long now = new Date().getTime()/1000;
			// Example: stored at 1000 and checked at 4600 gives 3600, still valid; checked at 4601
			// gives 3601, so null is returned and the caller must fetch a fresh link.
			if (now - last > 3600) {
				link = null;
			}
		}
		return link;
	}
	
	/**
	 * Saves or refreshes the cached link and stamps it with the current time in seconds, which
	 * restarts the one-hour validity window checked in getVideoLink.
	 */
	public void updateVideoLink(String videoID, String link) {
		try {
			long now = new Date().getTime()/1000;
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO item_links(z_video_id, z_video_link, z_time)"
													+ " VALUES(?, ?, ?)");
			stmt.bindString(1, videoID);
			stmt.bindString(2, link);
			stmt.bindLong(3, now);
			stmt.execute();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeVideoLink(String videoID) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			db.delete("item_links", "z_video_id = ?", new String[]{String.valueOf(videoID)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Appends the folder after the existing ones: with 3 folders it gets index 3. The folder
	 * object is updated in place and its ID is returned; if an exception occurs before the insert,
	 * the returned ID is whatever the folder already held.
	 */
	public int addFolder(Folder folder) {
		try {
			int folderCount = getFolderList().size();
			folder.setIndex(folderCount);

			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("z_title", folder.getTitle());
			values.put("z_secure", folder.isSecure()?1:0);
			values.put("z_passcode", folder.getPasscode());
			values.put("z_index", folder.getIndex());
			values.put("z_count", folder.getCount());
			// Folder creation time is stored in milliseconds, unlike downloads, which store
			// seconds.
			values.put("z_created_at", folder.getCreatedAt().getTime());

			// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so that value
			// becomes the folder's ID in that case.
			int rid = (int)db.insert("folders", null, values);

			folder.setID(rid);
			db.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return folder.getID();
	}

	/**
	 * Rewrites every editable column of the folder row selected by its ID; z_created_at is left
	 * unchanged.
	 */
	public void updateFolder(Folder folder) {

		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_title", folder.getTitle());
			args.put("z_secure", folder.isSecure()?1:0);
			args.put("z_passcode", folder.getPasscode());
			args.put("z_index", folder.getIndex());
			args.put("z_count", folder.getCount());

			db.update("folders", args, "z_id=" + folder.getID(), null);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets z_count to the value given; callers compute it, so it is only as accurate as their own
	 * count.
	 */
	public void updateFolderCount(int folder_id, int new_count) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_count", new_count);

			db.update("folders", args, "z_id=" + folder_id, null);
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteFolderAndItems(int folder_id) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			// remove items first
			db.delete("items", "z_folder="+folder_id, null);
			db.delete("folders", "z_id="+folder_id, null);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no folder has this ID or the query fails; actionAddVideo depends on that
	 * null to abandon an add.
	 */
	public Folder getAFolderByFolderID(int folder_id) {
		Folder f = null;
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			Cursor mCursor = db.query("folders", new String[]{"z_id", "z_title", "z_secure", "z_passcode", "z_index", "z_count", "z_created_at"}
			                          , "z_id = " + folder_id, null, null, null, "z_index");
			int c = mCursor.getCount();
			if (c > 0) {
				mCursor.moveToPosition(0);
				f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2)!=0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				f.setCreatedAt(new Date(mCursor.getLong(6)));
			}
			mCursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Loads all folders sorted by z_index, then renumbers their indices 0..n-1 in memory only,
	 * closing gaps: stored indices 0, 2, 5 come back as 0, 1, 2. The database rows keep their old
	 * values until updateFolder writes them.
	 */
	public List<Folder> getFolderList() {
		List<Folder> list = new ArrayList<Folder>();
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			Cursor mCursor = db.query("folders", new String[]{"z_id", "z_title", "z_secure", "z_passcode", "z_index", "z_count", "z_created_at"}
					, null, null, null, null, "z_index");
			int c = mCursor.getCount();

			for(int i=0; i<c; i++) {
				mCursor.moveToPosition(i);
				Folder f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2)!=0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				f.setCreatedAt(new Date(mCursor.getLong(6)));

				list.add(f);
			}

			mCursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int c = list.size();
		for(int i=0; i<c; i++) {
			Folder f = list.get(i);
			f.setIndex(i);
		}
		return list;
	}

	/**
	 * Lists every folder except folder_id, sorted by z_index, keeping the stored indices without
	 * the renumbering done by getFolderList.
	 */
	public List<Folder> getListOtherFolder(int folder_id) {
		List<Folder> list_folder = new ArrayList<Folder>();

		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			// Passing null for the columns selects every column in table order, and the reads at
			// positions 0 to 6 assume those are z_id through z_created_at in the same order as the
			// explicit lists used elsewhere.
			Cursor mCursor = db.query(true, "folders", null, "z_id != " + folder_id, null, null, null, "z_index", null);

			for (int i = 0; i< mCursor.getCount(); i++)
			{
				mCursor.moveToPosition(i);
				Folder f = new Folder();
				f.setID(mCursor.getInt(0));
				f.setTitle(mCursor.getString(1));
				f.setSecure(mCursor.getInt(2)!=0);
				f.setPasscode(mCursor.getString(3));
				f.setIndex(mCursor.getInt(4));
				f.setCount(mCursor.getInt(5));
				f.setCreatedAt(new Date(mCursor.getLong(6)));

				list_folder.add(f);
			}

			mCursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list_folder;
	}

	/**
	 * Counts item rows with this video id across all folders; 0 means no folder still holds the
	 * video, which is the test deleteRealFileVideo uses before removing the file.
	 */
	public int checkVideoExist(String video_id) {
		int c = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			Cursor mCursor = db.query(true, "items", null, "z_video_id=?",
			                          new String[]{String.valueOf(video_id)}, null, null, null, null);
			c = mCursor.getCount();

			mCursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
	
	/**
	 * Returns one saved row for the video id, or null when none matches or the query fails. If the
	 * video is saved in several folders, one matching row is used; ordering by the column being
	 * matched does not decide which.
	 */
	public Video getAVideoById(String videoId) {
		Video video = null;
		
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			String[] columns = {"z_id", "z_video_id", "z_title", "z_duration", "z_thumb_url",
					"z_folder", "z_index", "z_type", "z_author", "z_author_name", "z_created_at",
					"z_view", "z_likes", "z_dislikes", "z_size", "z_description"
					, "z_comment_count", "z_author_thumb"};			

			Cursor mCursor = db.query("items", columns,
			                          "z_video_id=?",
			                          new String[]{String.valueOf(videoId)}, null, null, "z_video_id");

			int c = mCursor.getCount();

			if (c > 0) {
				mCursor.moveToPosition(0);
				video = new Video();

				video.setID(mCursor.getInt(0));
				video.setVideoID(mCursor.getString(1));
				video.setTitle(mCursor.getString(2));
				video.setDuration(mCursor.getInt(3));
				video.setThumbURL(mCursor.getString(4));
				video.setFolderID(mCursor.getInt(5));
				video.setIndex(mCursor.getInt(6));
				
				try {
					// A stored ordinal outside the enum throws ArrayIndexOutOfBoundsException,
					// which is caught here so the video falls back to YOUTUBE instead of the whole
					// lookup failing.
					video.setType(Constants.VIDEO_TYPE.values()[mCursor.getInt(7)]);
				} catch (Exception e) {
					video.setType(Constants.VIDEO_TYPE.YOUTUBE);
				}
				
				video.setAuthorID(mCursor.getString(8));
				video.setAuthorName(mCursor.getString(9));
				try {
					video.setCreatedAt(new Date(mCursor.getLong(10)));
				} catch (Exception e) {
				}
				
				video.setViewCount(mCursor.getInt(11));
				video.setLikeCount(mCursor.getInt(12));
				video.setDislikeCount(mCursor.getInt(13));
				video.setFileSize(mCursor.getLong(14));
				video.setDescription(mCursor.getString(15));
				video.setCommentCount(mCursor.getInt(16));
				video.setAuthorThumb(mCursor.getString(17));
			}	// end if c>0

			mCursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return video;
	}

	public List<Video> getVideoListByFolderID(int folder_id) {
		return getVideoListByFolderID(folder_id, Constants.ORDER_TYPE.NONE, null);
	}

	/**
	 * Loads a folder's videos in the requested order, optionally narrowed to titles containing
	 * keyword, renumbers their indices 0..n-1 in memory and refreshes the folder cover from the
	 * first result.
	 */
	public List<Video> getVideoListByFolderID(int folder_id, Constants.ORDER_TYPE order_type, String keyword) {
		List<Video> list = new ArrayList<Video>();
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			// default query
			String order_by = "z_index";
			// NONE and any other unmatched value keep the default z_index order.
			switch(order_type)
			{
			case ADDED_DATE:
				order_by = "z_created_at";
				break;
			case VIDEO_TITLE:
				order_by = "z_title";
				break;
			case DURATION:
				order_by = "z_duration";
				break;
			default:
				break;
			}

			String selection = "z_folder=" + folder_id;
			String[] selectionArgs = null;
			// An empty or null keyword adds no filter. Otherwise the keyword is bound as a
			// parameter wrapped in wildcards, so "cat" becomes "%cat%" and matches any title
			// containing it.
			if(keyword != null && keyword.length()>0) {
				selection += " AND z_title LIKE ?";
				selectionArgs = new String[]{"%" + keyword + "%"};
			}

			String[] columns = {"z_id", "z_video_id", "z_title", "z_duration", "z_thumb_url",
					"z_folder", "z_index", "z_type", "z_author", "z_author_name", "z_created_at",
					"z_view", "z_likes", "z_dislikes", "z_size", "z_description"
					, "z_comment_count", "z_author_thumb"};
			
			Cursor mCursor = db.query("items", columns,
			                          selection,
			                          selectionArgs, null, null, order_by);

			int c = mCursor.getCount();

			for(int i=0; i<c; i++) {
				mCursor.moveToPosition(i);
				Video v = new Video();
				
				v.setID(mCursor.getInt(0));
				v.setVideoID(mCursor.getString(1));
				v.setTitle(mCursor.getString(2));
				v.setDuration(mCursor.getInt(3));
				v.setThumbURL(mCursor.getString(4));
				v.setFolderID(mCursor.getInt(5));
				v.setIndex(mCursor.getInt(6));
				
				try {
					v.setType(Constants.VIDEO_TYPE.values()[mCursor.getInt(7)]);
				} catch (Exception e) {
					v.setType(Constants.VIDEO_TYPE.YOUTUBE);
				}
				
				v.setAuthorID(mCursor.getString(8));
				v.setAuthorName(mCursor.getString(9));
				
				try {
					v.setCreatedAt(new Date(mCursor.getLong(10)));
				} catch (Exception e) {
				}
				
				v.setViewCount(mCursor.getInt(11));
				v.setLikeCount(mCursor.getInt(12));
				v.setDislikeCount(mCursor.getInt(13));
				v.setFileSize(mCursor.getLong(14));
				v.setDescription(mCursor.getString(15));
				v.setCommentCount(mCursor.getInt(16));
				v.setAuthorThumb(mCursor.getString(17));

				list.add(v);
			}

			mCursor.close();
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		int c = list.size();
		for(int i=0; i<c; i++) {
			Video v = list.get(i);
			v.setIndex(i);
		}

		// set folder cover
		if(c>0) {
			try {
				File folder_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
				boolean is_exist = folder_cover.exists();
				if(is_exist || (is_exist == false && folder_cover.createNewFile())) {
					File first_video_thumb = new File(Utils.getThumbDir(), list.get(0).getVideoID() + ".png");
					if (first_video_thumb.exists() == true) {
						copyFile(first_video_thumb, folder_cover);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Updates z_size on every item row with this video id, in all folders that hold it.
	 */
	public void updateVideoSize(String video_id, long size) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_size", size);

			db.update("items", args, "z_video_id=?", new String[]{String.valueOf(video_id)});
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns all download records oldest first; z_created_at is stored in seconds, so it is
	 * multiplied by 1000 to build the Date.
	 */
	public List<Download> getDownloads() {
		List<Download> list = new ArrayList<Download>();
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			String[] columns = {"z_id", "z_video_id", "z_video_name", "z_thumb_link", "z_status", "z_offset"
					, "z_size", "z_created_at", "z_finished_at", "z_type"};

			Cursor mCursor = db.query("downloads", columns, null, null, null, null, "z_created_at");

			int c = mCursor.getCount();

			for(int i=0; i<c; i++) {
				mCursor.moveToPosition(i);

				Download dl = new Download();
				dl.setID(mCursor.getInt(0));
				dl.setVideoID(mCursor.getString(1));
				dl.setVideoTitle(mCursor.getString(2));
				dl.setVideoThumb(mCursor.getString(3));
				dl.setStatus(mCursor.getInt(4));
				dl.setOffset(mCursor.getInt(5));
				dl.setSize(mCursor.getInt(6));
				dl.setCreatedAt(new Date(mCursor.getLong(7)*1000));
				// Unlike the video readers, an out-of-range type ordinal is not caught here; the
				// exception leaves the loop and the outer catch returns only the downloads read
				// before that row.
				dl.setType(Constants.VIDEO_TYPE.values()[mCursor.getInt(9)]);

				list.add(dl);
			}
			mCursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Deletes every download whose status is STATUS_FINISHED and returns the number of rows
	 * removed, or 0 if the delete fails.
	 */
	public int deleteCompletedDownloads() {
		int row = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			row = db.delete("downloads", "z_status = " + Download.STATUS_FINISHED, null);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return row;
	}

	public void updateDownload(Download data) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_video_id", data.getVideoID());
			args.put("z_video_name", data.getVideoTitle());
			args.put("z_status", data.getStatus());
			args.put("z_type", data.getType().ordinal());

			// Size and offset are int, so values above 2,147,483,647 wrap.
			args.put("z_size", data.getSize());
			args.put("z_offset", data.getOffset());
			args.put("z_created_at", data.getCreatedAt().getTime()/1000);
			// z_finished_at is written only when set, so a null finish time leaves any stored
			// value untouched.
			if(data.getFinishedAt() != null) {
				args.put("z_finished_at", data.getFinishedAt().getTime()/1000);
			}
			db.update("downloads", args, "z_id=" + data.getID(), null);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only status, size and offset, so progress updates do not touch the title, type or
	 * timestamps.
	 */
	public void updateDownloadStatus(Download data) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues args = new ContentValues();
			args.put("z_status", data.getStatus());
			args.put("z_size", data.getSize());
			args.put("z_offset", data.getOffset());
			db.update("downloads", args, "z_id=" + data.getID(), null);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether any download row exists for this video id; errors give false.
	 */
	public Boolean isExistDownload(String videoID) {
		Boolean ret = false;
		try {
			SQLiteDatabase db = mStoreHelper.getReadableDatabase();

			Cursor mCursor = db.query("downloads", new String[]{"z_video_id"}, "z_video_id=?",
			                          new String[]{String.valueOf(videoID)}, null, null, null);
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					ret = true;
				} else {
					ret = false;
				}
				mCursor.close();
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Inserts a new download row and stores its row ID back into the download. z_offset is not
	 * written here, and the returned ID is 0 if an exception occurs before the insert and -1 if
	 * the insert itself fails.
	 */
	public synchronized int addDownload(Download download) {
		int rid = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("z_video_id", download.getVideoID());
			values.put("z_video_name", download.getVideoTitle());
			values.put("z_thumb_link", download.getVideoThumb());
			values.put("z_type", download.getType().ordinal());
			values.put("z_size", download.getSize());
			values.put("z_status", download.getStatus());

			values.put("z_created_at", download.getCreatedAt().getTime() / 1000);

			rid = (int)db.insert("downloads", null, values);

			download.setID(rid);

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rid;
	}

	/**
	 * Removes the download row by its row ID only; no file on disk is touched here.
	 */
	public synchronized void deleteDownload(Download dl) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			db.delete("downloads", "z_id = " + dl.getID(), null);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inserts one item row at the given display index and stores the new row ID in the video,
	 * returning it, or 0 when an exception occurs.
	 */
	private int addNewVideo(Video video, int index) {
		int rid = 0;
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("z_video_id", video.getVideoID());
			values.put("z_title", video.getTitle());
			values.put("z_duration", video.getDuration());
			values.put("z_thumb_url", video.getThumbURL());
			values.put("z_item_url", "");
			values.put("z_local_path", "");
			values.put("z_folder", video.getFolderID());
			values.put("z_type", video.getType().ordinal());
			values.put("z_index", index);
			
			values.put("z_author", video.getAuthorID());
			values.put("z_author_name", video.getAuthorName());
             
			// A null creation date throws here and is swallowed, so the row is still inserted
			// without z_created_at and z_updated_at.
			try {
				values.put("z_created_at", video.getCreatedAt().getTime());
				values.put("z_updated_at", 0);
			} catch (Exception e) {
			}

			values.put("z_view", video.getViewCount());
			values.put("z_likes", video.getLikeCount());
			values.put("z_dislikes", video.getDislikeCount());
			values.put("z_size", video.getFileSize());
			values.put("z_description", video.getDescription());

			values.put("z_comment_count", video.getCommentCount());
			values.put("z_view", video.getViewCount());
			values.put("z_author_thumb", video.getAuthorThumb());
						
			rid = (int)db.insert("items", null, values);
			video.setID(rid);
			db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rid;
	}
	
	/**
	 * Adds a video at the end of the folder: with a stored count of 4 it gets index 4 and the
	 * count becomes 5. If the folder is not found, f is null, nothing is inserted and
	 * NEED_REFRESH_DASHBOARD is set to false.
	 */
	public void actionAddVideo(Video video, int folder_id) {
		try {
			Folder f = getAFolderByFolderID(folder_id);
			addNewVideo(video, f.getCount());
			updateFolderCount(folder_id, f.getCount()+1);
			Constants.NEED_REFRESH_DASHBOARD = true;
		} catch (Exception e) {
			Constants.NEED_REFRESH_DASHBOARD = false;
		}
		
		// copy video thumb to folder cover if needed
		try {
			File img_cover = new File(Utils.getThumbDir(), folder_id + "_cover.png");
			File img_video_thumb = new File(Utils.getThumbDir(), video.getVideoID() + ".png");

			// Only a folder without a cover gets one here; an existing cover is left for
			// getVideoListByFolderID to refresh.
			if(img_cover.exists() == false && img_video_thumb.exists() == true) {
				boolean res = img_cover.createNewFile();
				if(res == true) {
					copyFile(img_video_thumb, img_cover);
				}
			}
		} catch (Exception e) {
			Log.i("CopyFile", e.getMessage());
		}
	}

	/**
	 * Deletes the video from one folder and sets the folder count to video_count - 1, so the
	 * caller must pass the current count: 5 becomes 4.
	 */
	public void deleteVideo(String video_id, int folder_id, int video_count, int index) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			db.delete("items", "z_video_id=? and z_folder="+folder_id, new String[]{String.valueOf(video_id)});
			db.close();
			updateFolderCount(folder_id, video_count - 1);
			// Removing the first video (index 0) or the last remaining one deletes the cover, so
			// the next folder load builds it from the new first video or leaves none.
			if (index == 0 || (video_count -1) == 0) {
				File folder_cover = new File(Utils.getThumbDir(), folder_id+"_cover.png");
				if(folder_cover.exists()) {
					folder_cover.delete();
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the downloaded file and its download record only when no folder still holds the
	 * video, so call it after the item rows have been removed.
	 */
	public void deleteRealFileVideo(String video_id) {
		try {
		    if(checkVideoExist(video_id) == 0){
		    	DownloadManager.getInstance().deleteDownloadForVideo(video_id);
		    	File f = new File(Utils.getVideoDir(),video_id+".mp4");
		         if(f.exists()){
		              f.delete();
		         }
		    }
		} catch (IOException ex) {
		    ex.printStackTrace();
		} 
	}

	/**
	 * Same effect as deleteVideo, but both ids are bound as parameters, and a failed delete is
	 * caught on its own so the count and cover are still updated.
	 */
	public void deleteVideoRecord(String video_id, int folder_id, int video_count, int index) {
		try {
			SQLiteDatabase db = mStoreHelper.getWritableDatabase();
			db.delete("items", "z_video_id=? and z_folder=?", new String[]{String.valueOf(video_id), String.valueOf(folder_id)});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			
			updateFolderCount(folder_id, video_count - 1);
			if (index == 0 || (video_count -1) == 0) {
				File folder_cover = new File(Utils.getThumbDir(), folder_id+"_cover.png");
				if(folder_cover.exists()) {
					folder_cover.delete();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the whole source file into dst by channel transfer from position 0; FileOutputStream
	 * truncates dst first, and both channels are closed even when the transfer throws.
	 */
	private void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}
