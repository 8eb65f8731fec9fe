/*
 * Queues and controls video downloads through one shared instance that keeps one VideoConnection
 * per Download. Statuses go WAITING, then started by processQueue, then PENDING or DOWNLOADING,
 * then FINISHED, PAUSED or ERROR. processQueue starts waiting connections in list order until the
 * count of active ones reaches the configured maximum. Each action that can free or add a slot
 * (add, resume, pause, load and the VideoConnection completion callbacks) calls processQueue
 * again.
 */
package com.garsavo.tubebox.dm;

import android.app.Activity;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	
	/**
	 * The list order sets which waiting download starts first; views get the same live list from
	 * getConnectionList.
	 */
	private List<VideoConnection> mConnectionList = new ArrayList<VideoConnection>();

	private static DownloadManager sInst = null;

	/**
	 * PENDING and DOWNLOADING both count as taking a connection slot.
	 */
	private int countDownloading() {
		int c = 0;
		for (int i = 0, s = mConnectionList.size(); i < s; i++) {
			VideoConnection conn = mConnectionList.get(i);
			int status = conn.getData().getStatus();
			if ((status == Download.STATUS_PENDING) 
					|| (status == Download.STATUS_DOWNLOADING)) {
				c++;
			}
		}
		return c;
	}

	// Start new connection
	private void processQueue() {
		// A max of 0 means no limit. For example, with max 2, one connection downloading and three
		// waiting, only the first waiting connection is started.
		int max = App.getInstance().getConfig().getMaxConnections();
		int downloading = countDownloading();

		for (int i = 0, s = mConnectionList.size(); i < s; i++) {
			VideoConnection conn = mConnectionList.get(i);
			if (conn.getData().getStatus() == Download.STATUS_WAITING) {
				if (max == 0) {
					conn.start();
				} 
				else {
					if (downloading < max) {
						conn.start();
						downloading++;
					}
				}
			}
		}
	}

	/**
	 * Detaches every row view so the connections stop updating views that are no longer shown.
	 */
	public void resetAllViewDelegate() {
		for (VideoConnection connection : mConnectionList) {
			connection.setView(null);
		}		
	}
	
	public void resetViewDelegateForVideo(String videoId) {
		VideoConnection conn = getConnectionForVideo(videoId);
		if (conn != null) {
			conn.setView(null);
		}
	}
	
	public VideoConnection getConnectionForVideo(String videoId) {
		if (videoId != null) {
			for (VideoConnection conn : mConnectionList) {
				if (videoId.equals(conn.getData().getVideoID())) {
					return conn;
				}
			}
		}

		return null;
	}

	public void load() {
		// The first load builds connections from the stored downloads; later calls keep the list
		// and only re-queue failed ones.
		if (mConnectionList == null || mConnectionList.size() <= 0) {
			mConnectionList = new ArrayList<VideoConnection>();
			List<Download> list = DB.getInstance().getDownloads();
			
			for (Download d : list) {
				VideoConnection con = new VideoConnection(d);
				con.setDownloadManager(this);
				mConnectionList.add(con);
				
				// Errored downloads become WAITING, so the processQueue call below retries them.
				if (d.isError()) {
					d.setStatus(Download.STATUS_WAITING);
				}
			}
		}
		else {
			for (int i = 0; i < mConnectionList.size(); i++) {
				VideoConnection conn = mConnectionList.get(i);
				if (conn.getData().isError()) {
					conn.getData().setStatus(Download.STATUS_WAITING);
				}
			}
		}

		processQueue();
	}

	public void addConnection(Activity a, Video video) {
		DB db = DB.getInstance();
		
		// Only allow to download if it not exists and not youtube video
		if (!db.isExistDownload(video.getVideoID())
				&& video.getType() != Constants.VIDEO_TYPE.YOUTUBE) {
			Config config = App.getInstance().getConfig();
			int countDownload = config.getDownloadCount();
			// Users who are not pro and already have 5 or more downloads get the purchase flow
			// instead of a new download.
			if (!App.isPro() && countDownload >= 5) {
				Utils.doGooglePurchase(a);
			} 
			else {
				config.increaseDownloadCount();
				Download data = new Download(video);
				data.setStatus(Download.STATUS_WAITING);
				// The record is stored before its connection joins the queue.
				db.addDownload(data);
	
				VideoConnection connection = new VideoConnection(data);
				connection.setDownloadManager(this);
				
				mConnectionList.add(connection);
				processQueue();
			}
		}
	}

	/**
	 * WAITING connections are paused as well, so no later processQueue starts them; this method
	 * does not call processQueue itself.
	 */
	public void pauseAll() {
		for (VideoConnection con : mConnectionList) {
			if (con.getData().getStatus() == Download.STATUS_DOWNLOADING 
					|| con.getData().getStatus() == Download.STATUS_PENDING
					|| con.getData().getStatus() == Download.STATUS_WAITING) {

				con.pause();
			}
		}
	}

	public void resumeAll() {
		for (VideoConnection con : mConnectionList) {
			// Both paused and failed downloads go back to WAITING, then processQueue starts as
			// many as the limit allows.
			if (con.getData().isPaused() 
					|| con.getData().isError()) {
				
				con.getData().setStatus(Download.STATUS_WAITING);
			}
		}

		processQueue();
	}

	public void clearCompleted() {
		try {
			// Copies the list and then refills the original with the unfinished connections, so
			// the list object held by callers stays the same.
			List<VideoConnection> list = new ArrayList<VideoConnection>();
			list.addAll(mConnectionList);
			mConnectionList.clear();

			for (VideoConnection con : list) {
				if (con.getData().isFinished()) {
					// Finished connections are detached from their views before they are dropped.
					con.setView(null);
				} 
				else {
					mConnectionList.add(con);
				}
			}
			
			DB.getInstance().deleteCompletedDownloads();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void resumeDownload(VideoConnection connection) {
		if (connection != null) {
			if (connection.getData().isPaused() 
					|| connection.getData().isError()) {
				
				connection.getData().setStatus(Download.STATUS_WAITING);
			}
			// The queue runs even if the status did not change, which also starts any other
			// WAITING download.
			processQueue();
		}
	}

	public void pauseDownload(VideoConnection connection) {
		if (connection != null) {
			if (!connection.getData().isFinished()) {
				connection.pause();
			}
			// Pausing frees a slot, so the queue is run again to start the next waiting download.
			processQueue();
		}
	}

	public void removeDownload(VideoConnection connection) {
		try {
			// The connection is paused first, then its stored record, video link, list entry and
			// cached videoID.mp4 file are removed.
			connection.pause();
			String videoID = connection.getData().getVideoID();

			DB.getInstance().deleteDownload(connection.getData());
			DB.getInstance().removeVideoLink(videoID);
			mConnectionList.remove(connection);

			File f = new File(Utils.getCachedDir(), videoID + ".mp4");
			if (f.exists())
				f.delete();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only delete if exist
	 */
	public void deleteDownloadForVideo(String videoID) {
		// Nothing happens unless the database has a download for this id; the queue runs again
		// afterwards even if no connection in the list matched.
		if (videoID != null) {
			DB db = DB.getInstance();
			if (db.isExistDownload(videoID)) {
				try {
					VideoConnection connection = null;
					for (VideoConnection con : mConnectionList) {
						if (videoID.equals(con.getData().getVideoID())) {
							connection = con;
							break;
						}
					}
	
					if (connection != null) {
						connection.pause();
						db.deleteDownload(connection.getData());
						db.removeVideoLink(videoID);
						mConnectionList.remove(connection);
	
						File f = new File(Utils.getCachedDir(), videoID + ".mp4");
						if (f.exists())
							f.delete();
					}
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
				processQueue();	
			}
		}
	}

	/**
	 * Returns the live list, so changes made by callers affect the queue.
	 */
	public List<VideoConnection> getConnectionList() {
		return mConnectionList;
	}

	/**
	 * Created lazily on first use, and every caller shares the same instance.
	 */
	public static DownloadManager getInstance() {
		if (sInst == null) {
			sInst = new DownloadManager();
		}

		return sInst;
	}
	
	/**
	 * Each completion, failure or cancel frees a slot, so the next waiting download is started.
	 */
	public void downloadCompleted(VideoConnection con) {
		processQueue();
	}
	
	public void downloadFailed(VideoConnection con) {
		processQueue();
	}
	
	public void downloadCanceled(VideoConnection con) {
		processQueue();
	}
}
