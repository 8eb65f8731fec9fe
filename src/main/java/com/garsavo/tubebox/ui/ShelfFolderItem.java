/*
 * Builds one folder tile for the dashboard shelf and handles taps on it. The constructor inflates
 * a separate layout whose root, returned by getView, is what callers add to the screen; the
 * ShelfFolderItem instance itself is only a holder for it. setFolder binds a Folder and draws its
 * title, count, cover image and lock state. Opening, editing and deleting each pass through a
 * passcode check first: a folder with a non-empty passcode goes to an authenticate dialog, and the
 * chosen ACTION runs on success. Deleting removes the folder from the DB, reloads the dashboard
 * and deletes the video files on a background task.
 */
package com.garsavo.tubebox.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ShelfFolderItem extends View {

	private Folder folder;
	/**
	 * The owning dashboard; its isEditMode flag is read both at construction and on each tap.
	 */
	private DashboardActivity mActivity;
	private View view;
	private RelativeLayout rl_folder_item;
	private ImageView btn_delete;
	private TextView tv_folder_title;
	private TextView tv_folder_count;
	private ImageView imv_folder_frame;
	private ImageView imv_folder_thumb;
	private ImageView imv_folder_lock;

	/**
	 * Tells the passcode callback which step to continue with after a successful check.
	 */
	private enum ACTION {
		ACTION_DETAILS, ACTION_EDIT, ACTION_DELETE
	}

	public ShelfFolderItem(DashboardActivity activity) {
		super(activity);
		mActivity = activity;
		view = LayoutInflater.from(activity).inflate(R.layout.shelf_folder_item, null);
		rl_folder_item = (RelativeLayout) view.findViewById(R.id.folder_item);
		btn_delete = (ImageView) view.findViewById(R.id.btn_delete);
		tv_folder_title = (TextView) view.findViewById(R.id.tv_folder_title);
		tv_folder_count = (TextView) view.findViewById(R.id.tv_folder_count);
		imv_folder_frame = (ImageView) view.findViewById(R.id.folder_frame);
		imv_folder_thumb = (ImageView) view.findViewById(R.id.folder_thumb);
		imv_folder_lock = (ImageView) view.findViewById(R.id.folder_lock);
		Animation shakeAnim = AnimationUtils.loadAnimation(mActivity, R.anim.shake);
		// Edit mode is sampled once here, so a tile built before the mode changes keeps its shake
		// animation and delete-button visibility until it is rebuilt.
		if (mActivity.isEditMode) {
			shakeAnim.reset();
			shakeAnim.setFillAfter(true);
			rl_folder_item.startAnimation(shakeAnim);
		} else {
			rl_folder_item.clearAnimation();
		}

		btn_delete.setVisibility(mActivity.isEditMode ? View.VISIBLE : View.GONE);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete();
			}
		});

		imv_folder_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.isEditMode) {
					goFolderEdit();
				} else {
					onGoFolder();
				}
			}
		});

		// Outside edit mode, a long press vibrates for 100 ms, asks the dashboard to enter edit
		// mode and returns false, reporting the press as not consumed; in edit mode it returns
		// true.
		imv_folder_frame.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean isConsume = true;
				if (!mActivity.isEditMode) {
					((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
					mActivity.onEditFolder();
					isConsume = false;
				}
				return isConsume;
			}
		});
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
		updateView();
	}

	public View getView() {
		return view;
	}

	/**
	 * setFolder must run before this method, because every line here reads folder.
	 */
	private void updateView() {
		tv_folder_title.setText(folder.getTitle());
		tv_folder_count.setText(folder.getCount() + "");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			// The cover is looked up as "<folder ID>_cover.png" in the thumbnail directory. If it
			// is missing, or the lookup throws IOException, the image is cleared with resource 0
			// instead of keeping a previous bitmap.
			File image_cover = new File(Utils.getThumbDir(), folder.getID() + "_cover.png");
			if (image_cover.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(image_cover.getAbsolutePath(), options);
				imv_folder_thumb.setImageBitmap(bitmap);
			} else {
				imv_folder_thumb.setImageResource(0);
			}
		} catch (IOException e) {
			imv_folder_thumb.setImageResource(0);
		}

		// A non-empty passcode shows the lock icon and hides the thumbnail; a null or empty one
		// does the reverse.
		String passcode = folder.getPasscode();
		imv_folder_lock.setVisibility(passcode != null && passcode.length() > 0 ? View.VISIBLE : View.GONE);
		imv_folder_thumb.setVisibility(passcode != null && passcode.length() > 0 ? View.GONE : View.VISIBLE);
	}

	private void goFolderEdit() {
		// Verify password to edit folder
		String pass = folder.getPasscode();
		if (pass != null && pass.length() > 0) {
			showDialogEnterPasscode(ACTION.ACTION_EDIT);
		} else {
			showDialogEditPlaylist();
		}
	}

	private void onGoFolder() {
		// Verify password to open folder
		String pass = folder.getPasscode();
		if (pass != null && pass.length() > 0) {
			showDialogEnterPasscode(ACTION.ACTION_DETAILS);
		} else {
			goFolderDetails();
		}
	}

	private void goFolderDetails() {
		Intent intentFolderDetail = new Intent(getContext(), FolderDetailWoodActivity.class);
		intentFolderDetail.putExtra("Folder_ID", folder.getID());
		intentFolderDetail.putExtra("Folder_Name", folder.getTitle());
		mActivity.startActivity(intentFolderDetail);
	}

	private void onDelete() {
		// Verify password to delete folder
		String pass = folder.getPasscode();
		if (pass != null && pass.length() > 0) {
			showDialogEnterPasscode(ACTION.ACTION_DELETE);
		} else {
			showDialogConfirmRemove();
		}
	}

	/**
	 * Opens the shared playlist dialog in UPDATE mode; on success it flags the dashboard for
	 * refresh and reloads it.
	 */
	private void showDialogEditPlaylist() {
		Utils.showDialogForPlaylist(mActivity, new APICallback() {
			@Override
			public void onSuccess() {
				Constants.NEED_REFRESH_DASHBOARD = true;
				mActivity.loadView();
			}
		}, Utils.PLAYLIST_ACTION.UPDATE, folder);
	}

	/**
	 * Reuses the playlist dialog in AUTHENTICATE mode. Its onSuccess is where each guarded action
	 * resumes, so a failed or cancelled check runs nothing.
	 */
	private void showDialogEnterPasscode(final ACTION action) {
		Utils.showDialogForPlaylist(mActivity, new APICallback() {
			@Override
			public void onSuccess() {
				switch (action) {
				case ACTION_DETAILS:
					goFolderDetails();
					break;
				case ACTION_EDIT:
					showDialogEditPlaylist();
					break;
				case ACTION_DELETE:
					showDialogConfirmRemove();
					break;
				default:
					break;
				}
			}
		}, Utils.PLAYLIST_ACTION.AUTHENTICATE, folder);
	}

	private void showDialogConfirmRemove() {
		String title = mActivity.getString(R.string.remove_playlist);
		String content = mActivity.getString(R.string.remove_playlist_confirm);
		Utils.showDialogConfirm(mActivity, title, content, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The folder's videos are copied into a new list before deleteFolderAndItems runs,
				// so the background task still holds their IDs afterwards.
				List<Video> list_video_delete = new ArrayList<Video>();
				DB db = DB.getInstance();
				list_video_delete.addAll(db.getVideoListByFolderID(folder.getID()));
				db.deleteFolderAndItems(folder.getID());
				if (list_video_delete != null && list_video_delete.size() > 0) {
					DeleteVideoTask deleteVideoTask = new DeleteVideoTask(list_video_delete);
					// When App.isNewAPI() holds, the task goes to the thread-pool executor;
					// otherwise plain execute() is used.
					if (App.isNewAPI()) {
						deleteVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
					} else {
						deleteVideoTask.execute(new String[] {});
					}
				}
				// The dashboard is reloaded at once, without waiting for the background file
				// deletion to finish.
				Constants.NEED_REFRESH_DASHBOARD = true;
				mActivity.loadView();
			}
		});
	}

	/**
	 * For each removed video ID, this task cancels its download entry and deletes its file off the
	 * UI thread. Its String result is unused beyond the empty value returned.
	 */
	private class DeleteVideoTask extends AsyncTask<String, Integer, String> {

		private List<Video> list_video_delete;

		public DeleteVideoTask(List<Video> list) {
			list_video_delete = list;
		}

		@Override
		protected String doInBackground(String... params) {
			DownloadManager downloadManager = DownloadManager.getInstance();
			DB db = DB.getInstance();
			for (int i = 0; i < list_video_delete.size(); i++) {
				String video_id = list_video_delete.get(i).getVideoID();
				downloadManager.deleteDownloadForVideo(video_id);
				db.deleteRealFileVideo(video_id);
			}
			return "";
		}
	}

}
