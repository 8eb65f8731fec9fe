/*
 * Builds the home screen from the folder list in DB, laid out as shelf rows of
 * Constants.ITEM_PER_ROW folders each. loadView is the one rebuild path: onCreate calls it,
 * onResume calls it when Constants.NEED_REFRESH_DASHBOARD is set, and the create-folder callback
 * and the edit toggle call it after they change state. Each rebuild throws away every row and
 * inflates new ones, so no row view keeps state from one rebuild to the next.
 */
package com.garsavo.tubebox.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.controls.QuickActionSettings;
import com.garsavo.tubebox.ui.controls.QuickActionVideo;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

/**
 * The launcher: the shelf of saved folders, Constants.ITEM_PER_ROW to a row, with the buttons to
 * create a folder, add videos, open the downloads and the settings, and edit the folders.
 */
public class DashboardActivity extends BaseActivity {
	// Folder items read this when they are built, so loadView rebuilds them when it changes.
	public boolean isEditMode = false;

	// Empty shelves shown below the folders, so the screen looks like a shelf.
	private static final int MIN_ROWS = 3;

	/**
	 * Holds only the shelf rows, which loadView clears and refills each time.
	 */
	private LinearLayout ll_content;
	private ImageView dashboard_bg;
	private TextView btn_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tb_dashboard);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		dashboard_bg = (ImageView) findViewById(R.id.dashboard_background);
		btn_edit = (TextView) findViewById(R.id.tb_btn_editfolder);

		findViewById(R.id.tb_btn_addplaylist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The playlist dialog in CREATE mode calls back on success, and the shelf is then
				// rebuilt so the new folder appears.
				Utils.showDialogForPlaylist(DashboardActivity.this, new APICallback() {
					@Override
					public void onSuccess() {
						loadView();
					}
				}, Utils.PLAYLIST_ACTION.CREATE, null);
			}
		});
		findViewById(R.id.tb_btn_addvideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new QuickActionVideo(DashboardActivity.this).show(v, -1, true);
			}
		});
		findViewById(R.id.tb_btn_downloads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DashboardActivity.this, DownloadActivity.class));
			}
		});
		findViewById(R.id.tb_btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new QuickActionSettings(DashboardActivity.this).show(v, true);
			}
		});
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditFolder();
			}
		});
		loadView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadView clears this flag, so a resume rebuilds the shelf only if the flag was set again
		// after the last rebuild.
		if (Constants.NEED_REFRESH_DASHBOARD)
			loadView();
	}

	// Switches edit mode on or off.
	public void onEditFolder() {
		isEditMode = !isEditMode;
		loadView();
	}

	public void loadView() {
		// The flag is cleared before the rebuild, so a later resume does not rebuild again unless
		// something sets it anew.
		Constants.NEED_REFRESH_DASHBOARD = false;
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		dashboard_bg.setImageResource(landscape ? R.drawable.dashboard_bg_landscape : R.drawable.dashboard_bg);
		btn_edit.setText(isEditMode ? R.string.done : R.string.edit);

		List<Folder> folders = DB.getInstance().getFolderList();
		int perRow = Constants.ITEM_PER_ROW;
		// Ceiling division gives the rows the folders need, with at least MIN_ROWS: 7 folders at 4
		// per row gives (7 + 3) / 4 = 2, raised to 3, and 13 folders gives 4.
		int rows = Math.max(MIN_ROWS, (folders.size() + perRow - 1) / perRow);
		ll_content.removeAllViews();
		for (int i = 0; i < rows; i++) {
			// The row is inflated with ll_content as parent for its layout params but is not
			// attached, because addView below attaches it after it is filled.
			View rowView = LayoutInflater.from(this).inflate(R.layout.shelf_folder_row, ll_content, false);
			ShelfFolderRow row = new ShelfFolderRow(this, rowView);
			// Only the first row shows the top shadow.
			row.setTopShadowVisibility(i == 0 ? View.VISIBLE : View.GONE);
			row.updateLayout();
			// Both bounds are clamped to the list size, so rows past the last folder get an empty
			// sublist: with 7 folders at 4 per row, row 2 takes subList(7, 7).
			row.addItems(folders.subList(Math.min(i * perRow, folders.size()), Math.min((i + 1) * perRow, folders.size())));
			ll_content.addView(rowView);
		}
	}
}
