package com.garsavo.tubebox.dm;

import android.os.Handler;
import android.os.Looper;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.net.VideoService;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * One download: resolves the video's link (the DB's link cache, else its site's findLink), fetches
 * it into the cache dir as <id>.mp4 from the saved offset on, and moves the file to the video dir
 * when it is complete. The transfer runs on its own thread; the DB, the row view and the manager
 * are updated on the main thread.
 */
public class VideoConnection {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final Download mData;
	private DownloadManager mManager;
	private BaseDownloadView mView;
	private volatile boolean mStopped = false;

	public VideoConnection(Download data) {
		mData = data;
		// A transfer that was running when the app stopped has no thread now: it queues again.
		if (data.getStatus() == Download.STATUS_PENDING || data.getStatus() == Download.STATUS_DOWNLOADING)
			data.setStatus(Download.STATUS_WAITING);
	}

	public Download getData() {
		return mData;
	}

	public void setDownloadManager(DownloadManager manager) {
		mManager = manager;
	}

	public BaseDownloadView getView() {
		return mView;
	}

	public void setView(BaseDownloadView view) {
		mView = view;
	}

	public boolean isPause() {
		return mData.isPaused();
	}

	public void start() {
		mStopped = false;
		setStatus(Download.STATUS_PENDING);
		String link = DB.getInstance().getVideoLink(mData.getVideoID());
		if (link != null && link.length() > 5) {
			transfer(link);
			return;
		}
		service().findLink(mData.getVideoID(), new LinkCallback() {
			@Override
			public void onSuccess(String link) {
				if (mStopped)
					return;
				DB.getInstance().updateVideoLink(mData.getVideoID(), link);
				transfer(link);
			}

			@Override
			public void onFailure(MBError error) {
				if (!mStopped)
					finish(Download.STATUS_ERROR);
			}
		});
	}

	// Stops the transfer; the bytes fetched so far stay for a later resume.
	public void pause() {
		mStopped = true;
		if (!mData.isFinished())
			setStatus(Download.STATUS_PAUSED);
	}

	private VideoService service() {
		if (mData.getType() == Constants.VIDEO_TYPE.VIMEO)
			return new VimeoService();
		if (mData.getType() == Constants.VIDEO_TYPE.DAILYMOTION)
			return new DailymotionService();
		return new YouTubeService();
	}

	private void setStatus(int status) {
		mData.setStatus(status);
		DB.getInstance().updateDownloadStatus(mData);
		if (mView != null)
			mView.updateView();
	}

	private void transfer(final String link) {
		mData.setDirectLink(link);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status;
				try {
					status = fetch(link) ? Download.STATUS_FINISHED : -1;
				} catch (IOException e) {
					status = mStopped ? -1 : Download.STATUS_ERROR;
				}
				final int end = status;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (end >= 0)
							finish(end);
						else if (mManager != null)
							mManager.downloadCanceled(VideoConnection.this);
					}
				});
			}
		}).start();
	}

	// Returns true when the whole file is in the video dir, false when paused on the way.
	private boolean fetch(String link) throws IOException {
		File part = new File(Utils.getCachedDir(), mData.getVideoID() + ".mp4");
		long offset = Math.min(mData.getOffset(), part.length());
		HttpURLConnection conn = (HttpURLConnection) new URL(RequestClient.route(link)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (offset > 0)
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		int code = conn.getResponseCode();
		if (code == 200)
			offset = 0;
		else if (code != 206)
			throw new IOException("HTTP " + code);
		long length = conn.getContentLength();
		mData.setOffset((int) offset);
		mData.setSize((int) (length >= 0 ? offset + length : 0));
		postStatus(Download.STATUS_DOWNLOADING);

		RandomAccessFile out = new RandomAccessFile(part, "rw");
		InputStream in = conn.getInputStream();
		try {
			out.setLength(offset);
			out.seek(offset);
			byte[] buf = new byte[16384];
			long mark = System.currentTimeMillis(), markOffset = offset;
			int n;
			while (!mStopped && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				offset += n;
				mData.setOffset((int) offset);
				long now = System.currentTimeMillis();
				if (now - mark >= 1000) {
					mData.setSpeed((int) ((offset - markOffset) * 1000 / (now - mark)));
					mark = now;
					markOffset = offset;
					postProgress();
				}
			}
		} finally {
			in.close();
			out.close();
			conn.disconnect();
		}
		if (mStopped)
			return false;
		if (mData.getSize() == 0)
			mData.setSize((int) offset);
		moveToVideoDir(part);
		return true;
	}

	private void moveToVideoDir(File part) throws IOException {
		File done = new File(Utils.getVideoDir(), mData.getVideoID() + ".mp4");
		if (part.renameTo(done))
			return;
		InputStream in = new FileInputStream(part);
		FileOutputStream out = new FileOutputStream(done);
		try {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
		part.delete();
	}

	private void postStatus(final int status) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStopped)
					setStatus(status);
			}
		});
	}

	private void postProgress() {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DB.getInstance().updateDownloadStatus(mData);
				if (mView != null)
					mView.updateView();
			}
		});
	}

	private void finish(int status) {
		if (status == Download.STATUS_FINISHED) {
			mData.setFinishedAt(new Date());
			mData.setStatus(status);
			DB.getInstance().updateDownload(mData);
			if (mView != null)
				mView.updateView();
			if (mManager != null)
				mManager.downloadCompleted(this);
		} else {
			setStatus(status);
			if (mManager != null)
				mManager.downloadFailed(this);
		}
	}
}
