/*
 * Wraps one shelf row view and fills it with folder tiles. addItems replaces the row's folders and
 * rebuilds the children, and updateView sizes the row for the device and orientation. Each folder
 * becomes a ShelfFolderItem tile, and blank views pad short rows. updateLayout and
 * setTopShadowVisibility only change the row's decorative images, so callers invoke them
 * separately from addItems.
 */
package com.garsavo.tubebox.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ShelfFolderRow {

	private DashboardActivity activity;
	private RelativeLayout rl_row;
	private ImageView top_shadow;
	private ImageView row_separator;
	private LinearLayout contentView;
	private List<Folder> items;

	public ShelfFolderRow(DashboardActivity activity, View view) {
		this.activity = activity;
		rl_row = (RelativeLayout) view.findViewById(R.id.rl_row);
		top_shadow = (ImageView) view.findViewById(R.id.row_top_shadow);
		row_separator = (ImageView) view.findViewById(R.id.row_separator);
		contentView = (LinearLayout) view.findViewById(R.id.mainView);
		items = new ArrayList<Folder>();
	}

	public void setTopShadowVisibility(int visibleStatus) {
		top_shadow.setVisibility(visibleStatus);
	}

	/**
	 * Switches the shadow and separator drawables to the landscape or portrait variants; it does
	 * not resize or rebuild the tiles.
	 */
	public void updateLayout() {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			top_shadow.setImageDrawable(activity.getResources().getDrawable(R.drawable.row_top_shadow_landscape));
			row_separator.setImageDrawable(activity.getResources().getDrawable(R.drawable.row_separator_landscape));
		} else {
			top_shadow.setImageDrawable(activity.getResources().getDrawable(R.drawable.row_top_shadow));
			row_separator.setImageDrawable(activity.getResources().getDrawable(R.drawable.row_separator));
		}
	}

	/**
	 * Clears the existing tiles and folder list before copying, so repeated calls replace the row
	 * instead of appending to it.
	 */
	public void addItems(List<Folder> list) {
		contentView.removeAllViews();
		items.clear();
		for (Folder folder : list) {
			items.add(folder);
		}
		updateView();
	}

	private void updateView() {
		int itemCount = items.size();
		// Default heights in dp for a tile and for the whole row. A Kindle9 gets 176 dp tiles in
		// 206 dp rows in landscape and 256 dp rows in portrait. Other smartphones get 140 dp tiles
		// in 150 dp rows.
		int heightItemRowDp = 150;
		int heightRowDp = 175;

		Configuration info = activity.getResources().getConfiguration();
		if (App.isKindle9()) {
			if (info.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				heightItemRowDp = 176;
				heightRowDp = 206;
			} else {
				heightItemRowDp = 176;
				heightRowDp = 256;
			}
		} else if (App.isSmartphone(activity)) {
			heightItemRowDp = 140;
			heightRowDp = 150;
		}

		rl_row.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(heightRowDp, activity)));
		// One LayoutParams object with weight 1.0 is shared by every cell, so tiles and blank
		// cells get equal shares of the row.
		LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(heightItemRowDp, activity), 1.0f);
		// An empty folder list adds no children, so the row stays blank at the computed height.
		if (itemCount > 0) {
			// Pad the row with empty views up to the minimum item count
			int count = Math.max(itemCount, Constants.ITEM_PER_ROW);
			for (int i = 0; i < count; i++) {
				if (i < itemCount) {
					ShelfFolderItem item = new ShelfFolderItem(activity);
					item.setFolder(items.get(i));
					View itemView = item.getView();
					itemView.setLayoutParams(item_params);
					contentView.addView(itemView);
				} else {
					View itemView = new View(activity);
					itemView.setLayoutParams(item_params);
					contentView.addView(itemView);
				}
			}
		}

	}

}
