/*
 * Shows the videos of one folder as a list and lets the user search, sort, play, download, move,
 * copy, clear the cache of and remove them. The folder id and name come from the launching intent,
 * initView builds the widgets and listeners once, and displayView re-queries the database and
 * refreshes the adapter after every change: resume, each search keystroke, a sort, an edit-mode
 * toggle and each bulk action. The adapter tracks checked rows by position, and onTaskAction or
 * onRemoveConfirm copies them into list_video_select. The later steps (the playlist dialog,
 * onDownloadClick, onClearCacheClick and both background tasks) all read that shared list, so it
 * must be captured first. Because displayView clears the adapter's selection, rows chosen before
 * any refresh are lost.
 */
package com.garsavo.tubebox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.ui.controls.QuickActionSort;
import com.garsavo.tubebox.ui.controls.QuickActionTask;
import com.garsavo.tubebox.ui.controls.QuickActionVideo;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.ui.videodetails.VideoDetailActivity;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * HideSoftKeyboard, displayVideo and FormatDateTime are called below without being declared in
 * this class, so they are inherited from BaseActivity.
 */
public class FolderDetailWoodActivity extends BaseActivity {

	// VAR
	private int folder_id;
	/**
	 * Used only as the header title; folder_id, not this name, keys every database call.
	 */
	private String folder_name;
	private ImageView dashboard_bg;
	private TextView tv_title;
	private ImageView btn_back;
	private ImageView btn_edit;
	private LinearLayout ll_normal_mode;
	private LinearLayout ll_edit_mode;
	/**
	 * Toggled by onEdit, set false by the back button and by displayView whenever the folder has
	 * no videos, and read by the adapter to choose each row's edit or normal layout.
	 */
	private boolean isEditMode = false;
	private ImageView imv_add;
	private ImageView imv_play;
	private ImageView imv_download;
	private ImageView imv_sort;
	private ImageView imv_task;
	private ImageView imv_remove_confirm;
	private ImageView imv_footer;
	private TextView footer_video_count;

	// DATA
	private List<Video> list_video;
	/**
	 * Snapshot of the checked rows taken by onTaskAction or onRemoveConfirm; the move/copy dialog,
	 * onDownloadClick and both background tasks read it later, after the adapter's own selection
	 * may already have been cleared.
	 */
	private List<Video> list_video_select;
	/**
	 * Loaded once, on the first task quick action, and then reused for the life of the activity,
	 * so folders created meanwhile do not appear in the playlist dialog.
	 */
	private List<Folder> list_other_folder;
	/**
	 * Filled by onDownload or onDownloadClick with the videos whose .mp4 is not in the video
	 * directory; the confirm dialog's callback iterates it later.
	 */
	private List<Video> list_video_not_cached;

	// ADAPTER
	private ListViewAdapterVideo adapter;

	// UI
	private ListView lv_video;
	private AlertDialog dialogTask;
	private LinearLayout ll_ad_view;

	// VAR
	private Constants.ORDER_TYPE order_type;

	// QUICK ACTION
	private QuickActionVideo video_quick_action;
	private QuickActionSort sort_quick_action;
	private QuickActionTask task_quick_action;

	// SEARCHING
	private EditText et_search;
	private ImageView imv_clear;
	/**
	 * Search filter passed to the database query; it starts as an empty string and afterwards
	 * always holds the search box's full text.
	 */
	private String keyword;
	/**
	 * Set true by every text change and false when the keyboard's Done key or the clear icon is
	 * used; displayView keeps the search box enabled on an empty result only while this is true.
	 */
	private boolean isSearching;

	// DB
	private DB db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup closes the screen instead of leaving it half built.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tb_folder_detail_wood);

			// init Data
			folder_id = getIntent().getIntExtra("Folder_ID", -1);
			folder_name = getIntent().getStringExtra("Folder_Name");
			// A missing Folder_ID extra reads as -1, so any negative id shows a toast and closes
			// the screen without building the views.
			if (folder_id < 0) {
				Toast.makeText(this, "Folder is not exist!", Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				db = DB.getInstance();
				// The sort order must be loaded before initView and the first displayView in
				// onResume, since every query uses it.
				order_type = App.getInstance().getConfig().getVideoOrderType();
				keyword = "";
				isSearching = false;
				initView();
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdMob.startAdmob();
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Reloading on each resume means videos added, removed or downloaded on other screens
			// show up on return; an exception here also closes the screen.
			displayView();
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The three popups are closed here so none stays on screen while the activity is in the
		// background.
		super.onPause();

		// dimiss quickaction
		if (video_quick_action != null) {
			video_quick_action.dismiss();
		}
		if (sort_quick_action != null) {
			sort_quick_action.dismiss();
		}
		if (task_quick_action != null) {
			task_quick_action.dismiss();
		}
	}

	private void initView() {
		Configuration info = getResources().getConfiguration();
		// Chooses the larger sizes used below: a 153 dp instead of 130 dp footer and 14 sp footer
		// text.
		boolean isLarge = App.isKindle9();

		// init resource
		dashboard_bg = (ImageView) findViewById(R.id.dashboard_background);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_edit = (ImageView) findViewById(R.id.btn_done);
		lv_video = (ListView) findViewById(R.id.lv_content);
		ll_normal_mode = (LinearLayout) findViewById(R.id.ll_normal_mode);
		ll_edit_mode = (LinearLayout) findViewById(R.id.ll_edit_mode);
		imv_add = (ImageView) findViewById(R.id.imv_add);
		imv_play = (ImageView) findViewById(R.id.imv_play);
		imv_download = (ImageView) findViewById(R.id.imv_downloads);
		imv_sort = (ImageView) findViewById(R.id.imv_sort);
		imv_task = (ImageView) findViewById(R.id.imv_task);
		imv_remove_confirm = (ImageView) findViewById(R.id.imv_remove_confirm);

		// init search box
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent and added as a list header, so the search box scrolls away
		// with the rows rather than staying fixed.
		View header = inflater.inflate(R.layout.search_field, null);
		et_search = (EditText) header.findViewById(R.id.tv_search);
		et_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Done only hides the keyboard and cursor; the typed text stays in place
						// and keeps filtering the list.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							et_search.setCursorVisible(false);
							HideSoftKeyboard();
							isSearching = false;
							handled = true;
						}
						return handled;
					}
				});
		et_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search.setCursorVisible(true);
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke runs a fresh database query through displayView, which also drops
				// any checked rows.
				keyword = s.toString();
				imv_clear.setVisibility(keyword.length() > 0 ? View.VISIBLE
						: View.GONE);
				isSearching = true;
				displayView();
			}
		});
		// The text watcher above uses imv_clear, which is assigned here; this works because text
		// only changes after initView returns.
		imv_clear = (ImageView) header.findViewById(R.id.imv_clear);
		imv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which reloads with an empty keyword
				// and sets isSearching to true, so the flag is reset to false after it.
				et_search.setText("");
				imv_clear.setVisibility(View.GONE);
				et_search.setCursorVisible(false);
				HideSoftKeyboard();
				isSearching = false;
			}
		});
		lv_video.addHeaderView(header);

		// ListFooter
		LinearLayout list_footer = new LinearLayout(this);
		list_footer.setOrientation(LinearLayout.VERTICAL);
		// The footer row holds a shadow image and the video count, with a fixed height of 153 dp
		// on large devices and 130 dp otherwise.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(
						isLarge ? 153 : 130, this));
		list_footer.setLayoutParams(lp);
		imv_footer = new ImageView(this);
		imv_footer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		imv_footer.setImageDrawable(getResources().getDrawable(
				R.drawable.row_top_shadow));
		imv_footer.setScaleType(ImageView.ScaleType.FIT_XY);
		list_footer.addView(imv_footer);
		// The count line is 16 dp high on phones and 24 dp elsewhere; on phones a -15 dp top
		// margin pulls the text up over the shadow image.
		int countHeightDp = App.isSmartphone(this) ? 16 : 24;
		LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				Utils.dp2px(countHeightDp, this));
		if (App.isSmartphone(this)) {
			lpParams.setMargins(0, -Utils.dp2px(15.0f, this), 0, 0);
		}
		footer_video_count = new TextView(this);
		footer_video_count.setLayoutParams(lpParams);
		footer_video_count.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		footer_video_count.setTextAppearance(this,
				R.style.Video_Item_Wood_Normal_Text);
		footer_video_count.setShadowLayer(0.5f, 0, 0.5f,
				getResources().getColor(R.color.shadow_color));
		if (isLarge) {
			footer_video_count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		}
		list_footer.addView(footer_video_count);
		lv_video.addFooterView(list_footer);

		// Portrait images come from the layout and the footer setup above, so only landscape needs
		// a swap at start; onConfigurationChanged handles later rotations.
		if (info.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dashboard_bg.setImageDrawable(getResources().getDrawable(
					R.drawable.dashboard_bg_landscape));
			imv_footer.setImageDrawable(getResources().getDrawable(
					R.drawable.row_top_shadow_landscape));
		}

		// set default value
		tv_title.setText(folder_name);
		ll_normal_mode.setVisibility(View.VISIBLE);
		ll_edit_mode.setVisibility(View.GONE);

		// set button event
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back in the header first leaves edit mode and only finishes the screen on a
				// second press, the same rule onKeyDown applies to the hardware key.
				if (ll_edit_mode.getVisibility() == View.VISIBLE) {
					isEditMode = false;
					displayView();
				} else {
					finish();
				}
			}
		});
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onEdit();
			}
		});
		imv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAddVideo();
			}
		});
		// After any layout pass, such as a rotation, an open add-video popup is dismissed and
		// shown again so it stays anchored to the moved button; the sort and task popups below
		// follow the same pattern.
		ViewTreeObserver vto_imv_add_videos = imv_add.getViewTreeObserver();
		vto_imv_add_videos
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (video_quick_action != null) {
							if (video_quick_action.isShown) {
								video_quick_action.dismiss();
								video_quick_action.show(imv_add, folder_id,
										true);
							}
						}
					}
				});
		imv_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onPlayVideo();
			}
		});
		imv_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onDownload();
			}
		});
		imv_sort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSortAction();
			}
		});
		ViewTreeObserver vto_sort = imv_sort.getViewTreeObserver();
		vto_sort.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (sort_quick_action != null) {
					if (sort_quick_action.isShown) {
						sort_quick_action.dismiss();
						sort_quick_action.show(imv_sort, order_type);
					}
				}
			}
		});
		imv_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onTaskAction();
			}
		});
		ViewTreeObserver vto_task = imv_task.getViewTreeObserver();
		vto_task.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (task_quick_action != null) {
					if (task_quick_action.isShown) {
						task_quick_action.dismiss();
						task_quick_action.show(imv_task);
					}
				}
			}
		});
		imv_remove_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onRemoveConfirm();
			}
		});

		// AdMob
		ll_ad_view = (LinearLayout) findViewById(R.id.ll_ad_mob);
		ll_ad_view.setVisibility(View.GONE);
		// The ad container stays hidden for pro users and only gets an ad view otherwise.
		if (!App.isPro()) {
			AdMob.initAdView(this);
			ll_ad_view.setVisibility(View.VISIBLE);
			ll_ad_view.addView(AdMob.getAdView());
		}
	}

	private void displayView() {
		// get data
		list_video = db.getVideoListByFolderID(folder_id, order_type, keyword);
		// The query combines folder, sort order and keyword; an empty or null result forces normal
		// mode and disables edit, play, download and sort.
		if (list_video == null || list_video.size() == 0) {
			isEditMode = false;
			footer_video_count.setText(getString(R.string.no_item));
			btn_edit.setEnabled(false);
			imv_play.setEnabled(false);
			imv_download.setEnabled(false);
			imv_sort.setEnabled(false);
			// With no results the search box stays usable only while a search is in progress, so a
			// keyword that matches nothing can still be edited.
			et_search.setEnabled(isSearching);
		} else {
			// The footer shows the row count followed by the items string, e.g. five videos give
			// "5 " plus that string.
			footer_video_count.setText(list_video.size() + " "
					+ getString(R.string.items));
			btn_edit.setEnabled(true);
			imv_play.setEnabled(true);
			imv_download.setEnabled(true);
			imv_sort.setEnabled(true);
			et_search.setEnabled(true);
		}

		// set adapter
		if (adapter == null) {
			// The adapter is created once and attached 100 ms later on the list's message queue;
			// later calls only refresh the existing adapter.
			adapter = new ListViewAdapterVideo(this);
			lv_video.postDelayed(new Runnable() {
				@Override
				public void run() {
					lv_video.setAdapter(adapter);
				}
			}, 100);
		} else {
			// refreshView clears the checked rows, so every reload, including one after a move or
			// copy, starts with nothing selected.
			adapter.refreshView();
		}

		// display
		if (isEditMode) {
			ll_normal_mode.setVisibility(View.GONE);
			ll_edit_mode.setVisibility(View.VISIBLE);
			btn_edit.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_done_wood_new));
			// Entering edit mode disables the task and remove buttons until a row is checked;
			// controlCheck turns them back on.
			enableToolbarButtonInEditMode(false);
		} else {
			ll_normal_mode.setVisibility(View.VISIBLE);
			ll_edit_mode.setVisibility(View.GONE);
			btn_edit.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_edit_wood_new));
			imv_download.setVisibility(View.VISIBLE);
		}

	}

	// ================================================================================
	// Capture Back button
	// ================================================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key received while this window has focus leaves edit mode; otherwise, and
		// when not in edit mode, the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && hasWindowFocus()) {
			if (ll_edit_mode.getVisibility() == View.VISIBLE) {
				isEditMode = false;
				displayView();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// ================================================================================
	// Operating with Videos
	// ================================================================================
	private void showDialogConfirmDownloadCaches() {
		String title = getString(R.string.download_caches_title);
		String content = getString(R.string.download_caches_content);
		// The [APP_NAME] placeholder in the dialog text is replaced with the app's name.
		content = content.replace("[APP_NAME]",
				getString(R.string.app_name));

		Utils.showDialogConfirm(this, title, content, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Config config = App.getInstance().getConfig();
				DownloadManager dm = DownloadManager.getInstance();
				// YouTube videos are skipped and the others are queued one by one with the
				// download manager.
				for (int index = 0; index < list_video_not_cached.size(); index++) {
					Video vid = list_video_not_cached.get(index);
					if (vid.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
						continue;
					} else {
						int countDownload = config.getDownloadCount();
						// The download count is re-read for every video; once a non-pro user's
						// count reaches 5 the purchase flow opens and the loop stops, leaving
						// videos queued so far in place and skipping the reload.
						if (!App.isPro() && countDownload >= 5) {
							Utils.doGooglePurchase(FolderDetailWoodActivity.this);
							return;
						} else {
							dm.addConnection(FolderDetailWoodActivity.this, vid);
						}
					}
				}

				// Reloading after queuing refreshes each row's cache status.
				displayView();
			}
		});
	}

	private void onEdit() {
		// Edit mode can only be switched when the folder has videos.
		if (list_video != null && list_video.size() > 0) {
			isEditMode = !isEditMode;
			displayView();
		}
	}

	private void onAddVideo() {
		if (video_quick_action == null) {
			video_quick_action = new QuickActionVideo(this);
			video_quick_action
					.setOnDismissListener(new QuickActionVideo.OnDismissListener() {
						@Override
						public void onDismiss() {
							video_quick_action.isShown = false;
						}
					});
		}
		video_quick_action.show(imv_add, folder_id, true);
	}

	private void onPlayVideo() {
		// check playlist
		if (list_video == null || list_video.size() == 0) {
			Toast.makeText(this, getString(R.string.no_item), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Playback starts at the first video of the current order and search filter, with the
			// folder id passed along.
			displayVideo(list_video.get(0).getVideoID(), folder_id);
		}
	}

	private void onDownload() {
		try {
			if (list_video == null || list_video.size() == 0) {
				Toast.makeText(this, getString(R.string.no_item),
						Toast.LENGTH_SHORT).show();
			} else {
				// A video counts as downloaded when <videoDir>/<videoId>.mp4 exists; every other
				// video in the folder goes into the not-cached list.
				list_video_not_cached = new ArrayList<Video>();
				for (int i = 0; i < list_video.size(); i++) {
					Video video = list_video.get(i);
					String video_id = video.getVideoID();
					File video_file = new File(Utils.getVideoDir(), video_id
							+ ".mp4");
					if (!video_file.exists()) {
						list_video_not_cached.add(video);
					}
				}
				// If nothing is missing a message says so; otherwise the confirm dialog queues the
				// missing ones.
				if (list_video_not_cached.size() == 0) {
					Utils.showDialogMessage(FolderDetailWoodActivity.this,
							null, getString(R.string.all_cach_download), null);
				} else {
					showDialogConfirmDownloadCaches();
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_dot), Toast.LENGTH_SHORT).show();
		}
	}

	private void onSortAction() {
		if (sort_quick_action == null) {
			sort_quick_action = new QuickActionSort(this);
			sort_quick_action
					.setOnDismissListener(new QuickActionSort.OnDismissListener() {
						@Override
						public void onDismiss() {
							sort_quick_action.isShown = false;
						}
					});
		}
		sort_quick_action.show(imv_sort, order_type);
	}

	private void onTaskAction() {
		list_video_select = new ArrayList<Video>();
		// The empty list created above is replaced right away by the adapter's selection, which is
		// in list order.
		list_video_select = adapter.getSelectPlaylist();
		if (list_video_select == null || list_video_select.size() == 0) {
			Toast.makeText(this, getString(R.string.select_one_video),
					Toast.LENGTH_SHORT).show();
		} else {
			showQuickAction();
		}
	}

	private void onRemoveConfirm() {
		list_video_select = new ArrayList<Video>();
		list_video_select = adapter.getSelectPlaylist();
		if (list_video_select == null || list_video_select.size() == 0) {
			Toast.makeText(this, getString(R.string.select_one_video),
					Toast.LENGTH_SHORT).show();
		} else {
			String title = getString(R.string.remove_video);
			String content = getString(R.string.remove_video_confirm);
			Utils.showDialogConfirm(this, title, content, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Database rows are deleted here on the main thread; the third argument starts
					// at the list size and drops by one per video, e.g. 10 then 9 for two
					// selections in a ten-video folder.
					for (int i = 0; i < list_video_select.size(); i++) {
						String vid = list_video_select.get(i).getVideoID();
						db.deleteVideo(vid, folder_id, list_video.size() - i,
								list_video_select.get(i).getIndex());
					}

					// File and download cleanup runs on a background task that reads
					// list_video_select, while the reload below runs at once against the already
					// updated database.
					deleteVideoTask = new DeleteVideoTask();
					// When App.isNewAPI() is true the task goes to the thread pool executor;
					// otherwise it uses plain execute.
					if (App.isNewAPI()) {
						deleteVideoTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
					} else {
						deleteVideoTask.execute(new Boolean[0]);
					}

					// update refresh dashboard flag
					Constants.NEED_REFRESH_DASHBOARD = true;

					// clear select video
					displayView();
				}
			});
		}
	}

	private void showQuickAction() {
		// Other folders are read once and cached; see the field comment.
		if (list_other_folder == null) {
			list_other_folder = db.getListOtherFolder(folder_id);
		}

		if (task_quick_action == null) {
			task_quick_action = new QuickActionTask(this);
			task_quick_action
					.setOnDismissListener(new QuickActionTask.OnDismissListener() {
						@Override
						public void onDismiss() {
							task_quick_action.isShown = false;
						}
					});
		}
		task_quick_action.show(imv_task);
	}

	public void showDialogChoosePlaylist(final int action) {
		// With no other folder there is no target, so the user is asked to create one and nothing
		// changes.
		if (list_other_folder == null || list_other_folder.size() == 0) {
			Toast.makeText(this, getString(R.string.create_more_playlist),
					Toast.LENGTH_LONG).show();
			return;
		}
		String arr_folder_name[] = new String[list_other_folder.size()];
		for (int i = 0; i < list_other_folder.size(); i++) {
			Folder fo = list_other_folder.get(i);
			arr_folder_name[i] = fo.getTitle().trim();
		}
		String title = getString(R.string.select_playlist);
		Utils.showDialogListView(this, title, arr_folder_name, -1,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The clicked item's tag holds its position in list_other_folder; a
							// tag that is not a number is ignored through the catch below.
							int pos_select = Integer.parseInt(v.getTag()
									.toString());
							int folder_id_select = list_other_folder.get(
									pos_select).getID();
							// Action 0 moves and action 1 copies the selected videos; any other
							// value does nothing.
							switch (action) {
							case 0:
								// move
								for (int i = 0; i < list_video_select.size(); i++) {
									// A move deletes the record from this folder and then adds the
									// same Video object, with its folder id changed, to the target
									// folder.
									Video video = list_video_select.get(i);
									// delete video in current folder
									db.deleteVideoRecord(video.getVideoID(),
											folder_id, list_video.size() - i,
											video.getIndex());

									// add to folder_id_select
									video.setFolderID(folder_id_select);
									db.actionAddVideo(video, folder_id_select);

								}
								displayView();
								break;

							case 1:
								// copy
								for (int i = 0; i < list_video_select.size(); i++) {
									// A copy only adds records to the target folder, so the videos
									// also stay in this one.
									Video video = list_video_select.get(i);
									video.setFolderID(folder_id_select);
									db.actionAddVideo(video, folder_id_select);
								}
								displayView();
								break;
							}
						} catch (NumberFormatException ex) {
						}
					}
				}, true, true, null);
	}

	public void onDownloadClick() {
		try {
			// Works like onDownload but only on the selected videos and with no confirm dialog;
			// list_video_select must already be set, and any exception is swallowed silently.
			list_video_not_cached = new ArrayList<Video>();
			for (int i = 0; i < list_video_select.size(); i++) {
				Video video = list_video_select.get(i);
				String video_id = video.getVideoID();
				File video_file = new File(Utils.getVideoDir(), video_id
						+ ".mp4");
				if (!video_file.exists()) {
					list_video_not_cached.add(video);
				}
			}
			if (list_video_not_cached.size() == 0) {
				Utils.showDialogMessage(FolderDetailWoodActivity.this, null,
						getString(R.string.all_cach_download), null);
			} else {
				// Same rule as the confirm dialog: YouTube videos are skipped and a non-pro user
				// reaching 5 downloads is sent to purchase, which ends the loop.
				Config config = App.getInstance().getConfig();
				DownloadManager dm = DownloadManager.getInstance();
				for (int index = 0; index < list_video_not_cached.size(); index++) {
					Video vid = list_video_not_cached.get(index);
					if (vid.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
						continue;
					} else {
						int countDownload = config.getDownloadCount();
						if (!App.isPro() && countDownload >= 5) {
							Utils.doGooglePurchase(this);
							return;
						} else {
							dm.addConnection(this, vid);
						}
					}
				}
				displayView();
			}
		} catch (Exception e) {
		}
	}

	public void onClearCacheClick() {
		String title = getString(R.string.clear_caches);
		String content = getString(R.string.clear_caches_content);
		// After confirmation ClearCachesTask deletes the selected videos' files in the background
		// and reloads the list when it finishes.
		Utils.showDialogConfirm(this, title, content, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCachesTask = new ClearCachesTask();
				if (App.isNewAPI()) {
					clearCachesTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
				} else {
					clearCachesTask.execute(new Boolean[0]);
				}

				if (dialogTask != null) {
					dialogTask.dismiss();
				}
			}
		});
	}

	public void enableToolbarButtonInEditMode(boolean isEnabled) {
		// Both edit-mode actions depend on having at least one checked row, so they are enabled
		// together.
		imv_task.setEnabled(isEnabled);
		imv_remove_confirm.setEnabled(isEnabled);
	}

	public void doSort(Constants.ORDER_TYPE order) {
		// The list is reloaded with the new order first, then the order is saved to the config and
		// the dashboard is flagged for refresh.
		order_type = order;
		displayView();
		App.getInstance().getConfig().setVideoOrderType(order_type);
		Constants.NEED_REFRESH_DASHBOARD = true;
	}

	// =====================================================================
	// Orientation changed
	// =====================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The background and footer shadow are swapped to match the new orientation.
		super.onConfigurationChanged(newConfig);

		// change background
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dashboard_bg.setImageDrawable(getResources().getDrawable(
					R.drawable.dashboard_bg_landscape));
			imv_footer.setImageDrawable(getResources().getDrawable(
					R.drawable.row_top_shadow_landscape));
		} else {
			dashboard_bg.setImageDrawable(getResources().getDrawable(
					R.drawable.dashboard_bg));
			imv_footer.setImageDrawable(getResources().getDrawable(
					R.drawable.row_top_shadow));
		}

		// invalidateViews makes each visible row run getView again, so row shadows and separators
		// pick up the new orientation.
		lv_video.invalidateViews();
	}

	// =====================================================================
	// ListViewAdapterVideo
	// =====================================================================
	private class ListViewAdapterVideo extends BaseAdapter {
		private Context mContext;
		/**
		 * Checked rows keyed by list position, with the position also stored as the value;
		 * refreshView clears it, so a key never outlives the list it was taken from.
		 */
		private Hashtable<Integer, Integer> select_list;
		static final String VIDEO_CREATE_DATE_FORMAT = "MMM dd, yyyy";

		public ListViewAdapterVideo(Activity context) {
			mContext = context;
			select_list = new Hashtable<Integer, Integer>();
		}

		@Override
		public int getCount() {
			// At least three rows are always reported, e.g. one video gives rows 0 to 2, where
			// rows 1 and 2 are filler rows with their item block hidden; five videos give five
			// rows.
			return list_video != null ? Math.max(3, list_video.size()) : 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows never act as list items; all clicks go to the listeners set on the row's child
			// views.
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListContent content = null;
			// Rows are recycled through a ListContent holder stored in the view's tag, so every
			// field set below must be reset for each position.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater
						.inflate(R.layout.item_video_wood, null);
				content = new ListContent();
				content.rl_block_item = (RelativeLayout) convertView
						.findViewById(R.id.rl_block_item);
				content.top_shadow = (ImageView) convertView
						.findViewById(R.id.top_shadow);
				content.row_separator = (ImageView) convertView
						.findViewById(R.id.row_separator);
				content.imv_remove = (ImageView) convertView
						.findViewById(R.id.imv_remove);
				content.space = convertView.findViewById(R.id.space);
				content.video_frame = (ImageView) convertView
						.findViewById(R.id.imv_video_frame);
				content.imv_image = (VideoThumbView) convertView
						.findViewById(R.id.imv_image);
				content.imv_indicator = (ImageView) convertView
						.findViewById(R.id.imv_indicator);
				content.rl_item_video = (RelativeLayout) convertView
						.findViewById(R.id.rl_item_video);
				content.tv_video_name = (TextView) convertView
						.findViewById(R.id.tv_video_name);
				content.tv_cach_status = (TextView) convertView
						.findViewById(R.id.tv_cach_status);
				content.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				content.tv_duration = (TextView) convertView
						.findViewById(R.id.tv_duration);
				content.tv_file_size = (TextView) convertView
						.findViewById(R.id.tv_file_size);
				content.imv_godetails = (ImageView) convertView
						.findViewById(R.id.imv_details);
				content.imv_drag = (ImageView) convertView
						.findViewById(R.id.imv_drag);
				convertView.setTag(content);
			} else {
				content = (ListContent) convertView.getTag();
			}

			// shadow line
			content.top_shadow.setVisibility(position == 0 ? View.INVISIBLE
					: View.VISIBLE);
			// The first row has no top shadow, and each row's shadow and separator images follow
			// the current orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				content.top_shadow.setImageDrawable(getResources().getDrawable(
						R.drawable.row_top_shadow_landscape));
				content.row_separator.setImageDrawable(getResources()
						.getDrawable(R.drawable.row_separator_landscape));
			} else {
				content.top_shadow.setImageDrawable(getResources().getDrawable(
						R.drawable.row_top_shadow));
				content.row_separator.setImageDrawable(getResources()
						.getDrawable(R.drawable.row_separator));
			}

			// hide current layout
			if (position < list_video.size()) {
				// Filler positions past the last video keep only their shadow and separator and
				// return early.
				content.rl_block_item.setVisibility(View.VISIBLE);
			} else {
				content.rl_block_item.setVisibility(View.GONE);
				return convertView;
			}

			// get Data
			final Video video = list_video.get(position);
			final String video_id = video.getVideoID();

			// set image
			content.imv_image.load(video.getThumbURL(), video.getVideoID()
					.trim());
			switch (video.getType()) {
			case YOUTUBE:
				content.imv_indicator.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.indicator_tube));
				break;
			case VIMEO:
				content.imv_indicator.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.indicator_vimeo));
				break;
			case DAILYMOTION:
				content.imv_indicator.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.indicator_dailymotion));
				break;
			default:
				break;
			}

			// set name
			content.tv_video_name.setText(video.getTitle().trim());

			// set cache status
			try {
				File video_file = new File(Utils.getVideoDir(), video_id
						+ ".mp4");
				// A file in the video directory means the video is fully cached.
				if (video_file.exists()) {
					content.tv_cach_status.setText(getString(R.string.cached));

					// store the real file size when the saved one is missing
					if (video.getFileSize() < 1024) {
						// A stored size below 1024 bytes is replaced by the file's real length and
						// written back, e.g. a stored 0 for a 5 MB file becomes 5 MB in the
						// record.
						video.setFileSize(video_file.length());
						DB.getInstance().updateVideoSize(video.getVideoID(),
								video.getFileSize());
					}

					// The size text is shown only for sizes over 100 bytes, which after the update
					// above covers any cached file of that length.
					if (video.getFileSize() > 100) {
						content.tv_file_size.setText(Utils.getSizeString(video
								.getFileSize()));
					}
				} else {
					File cachedFile = new File(Utils.getCachedDir(), video_id
							+ ".mp4");
					// A file in the cached directory, rather than the video directory, shows the
					// caching status; otherwise the row shows not cached with no size.
					content.tv_cach_status
							.setText(cachedFile.exists() ? getString(R.string.caching)
									: getString(R.string.not_cached));
					content.tv_file_size.setText("");
				}
			} catch (Exception e) {
				content.tv_cach_status.setText("");
				content.tv_file_size.setText("");
			}

			// YouTube rows always show dashes for status and size, overriding whatever was set
			// above.
			if (video.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
				content.tv_cach_status.setText("---");
				content.tv_file_size.setText("---");

			}

			// set date
			content.tv_date.setText(FormatDateTime(VIDEO_CREATE_DATE_FORMAT,
					video.getCreatedAt()));

			// set duration
			int video_duration = video.getDuration();
			// Duration seconds become mm:ss, e.g. 125 gives 02:05; minutes are not capped, so 6000
			// gives 100:00.
			int minutes = video_duration / 60;
			int seconds = video_duration % 60;
			content.tv_duration.setText(String.format("%02d", minutes) + ":"
					+ String.format("%02d", seconds));

			if (isEditMode) {
				content.imv_remove.setVisibility(View.VISIBLE);
				content.space.setVisibility(View.GONE);
				content.imv_drag.setVisibility(View.INVISIBLE);
				content.imv_remove
						.setImageResource(R.drawable.ic_remove_unchecked);
				content.imv_remove.setTag("false");
				// Since views are recycled, the check icon and its "true"/"false" tag are set from
				// select_list on every bind; controlCheck reads that tag to decide which way to
				// toggle.
				if (select_list.containsKey(position)) {
					content.imv_remove
							.setImageResource(R.drawable.ic_remove_checked);
					content.imv_remove.setTag("true");
				}
				// The remove icon, the frame and the row body all toggle the same checkbox for
				// this position.
				final ListContent finalContent = content;
				content.imv_remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controlCheck(finalContent.imv_remove, position);
					}
				});
				content.video_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controlCheck(finalContent.imv_remove, position);
					}
				});
				content.rl_item_video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controlCheck(finalContent.imv_remove, position);
					}
				});

				content.imv_godetails.setEnabled(false);
			} else {
				content.imv_remove.setVisibility(View.GONE);
				content.space.setVisibility(View.VISIBLE);
				content.imv_drag.setVisibility(View.INVISIBLE);
				// In normal mode, tapping the row or frame plays this video within the folder and
				// the details button opens its detail screen.
				content.rl_item_video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayVideo(video_id, folder_id);
					}
				});
				content.video_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayVideo(video_id, folder_id);
					}
				});

				content.imv_godetails.setEnabled(true);
				content.imv_godetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goVideoDetails(video);
					}
				});
			}
			return convertView;
		}

		private void controlCheck(ImageView imv, int position) {
			// The tag is the source of truth for the current state; toggling flips the icon, the
			// tag and the select_list entry together.
			boolean isRemoveBefore = Boolean.parseBoolean(imv.getTag()
					.toString());
			if (isRemoveBefore) {
				imv.setImageResource(R.drawable.ic_remove_unchecked);
				imv.setTag("false");
				select_list.remove(Integer.valueOf(position));
			} else {
				imv.setImageResource(R.drawable.ic_remove_checked);
				imv.setTag("true");
				select_list.put(position, position);
			}
			// The task and remove buttons are enabled only while at least one row is checked.
			enableToolbarButtonInEditMode(select_list.size() > 0);
		}

		private void goVideoDetails(Video selected) {
			// The video's fields travel as intent extras: the type as its enum ordinal and the
			// creation date as epoch milliseconds.
			Intent intent = new Intent(FolderDetailWoodActivity.this,
					VideoDetailActivity.class);
			intent.putExtra("Video_ID", selected.getVideoID());
			intent.putExtra("Video_Title", selected.getTitle());
			intent.putExtra("Video_Duration", selected.getDuration());
			intent.putExtra("Video_ThumbUrl", selected.getThumbURL());
			intent.putExtra("Folder_ID", folder_id);
			intent.putExtra("Video_Type", selected.getType().ordinal());
			intent.putExtra("Video_AuthorId", selected.getAuthorID());
			intent.putExtra("Video_AuthorName", selected.getAuthorName());
			intent.putExtra("Video_CreatedAt", selected.getCreatedAt().getTime());
			intent.putExtra("Video_ViewCount", selected.getViewCount());
			intent.putExtra("Video_Like", selected.getLikeCount());
			intent.putExtra("Video_DisLike", selected.getDislikeCount());
			intent.putExtra("Video_FileSize", selected.getFileSize());
			intent.putExtra("Video_Description", selected.getDescription());
			intent.putExtra("Video_CommentCount", selected.getCommentCount());
			intent.putExtra("Video_AuthorThumb", selected.getAuthorThumb());

			startActivity(intent);
		}

		public void refreshView() {
			// Clearing before notifyDataSetChanged ensures rebound rows are drawn unchecked.
			select_list.clear();
			notifyDataSetChanged();
		}

		public List<Video> getSelectPlaylist() {
			// Walking list_video in order returns the selection in display order, not in the order
			// rows were tapped.
			List<Video> list = new ArrayList<Video>();
			for (int i = 0; i < list_video.size(); i++) {
				if (select_list.containsKey(i)) {
					list.add(list_video.get(i));
				}
			}
			return list;
		}

		// ===================================================================
		// ListContent
		// ===================================================================
		private class ListContent {
			/**
			 * View holder for one row, filled once when the row view is inflated and reused with
			 * it.
			 */
			RelativeLayout rl_block_item;
			ImageView top_shadow;
			ImageView row_separator;
			ImageView imv_remove;
			View space;
			ImageView video_frame;
			VideoThumbView imv_image;
			ImageView imv_indicator;
			RelativeLayout rl_item_video;
			TextView tv_video_name;
			TextView tv_cach_status;
			TextView tv_date;
			TextView tv_duration;
			TextView tv_file_size;
			ImageView imv_godetails;
			ImageView imv_drag;
		}
	}

	// =====================================================================
	// INNER TASK
	// =====================================================================
	private ClearCachesTask clearCachesTask;

	/**
	 * Removes the downloaded file and the download entry for each selected video in the
	 * background; an IOException ends the loop early with no message.
	 */
	private class ClearCachesTask extends AsyncTask<Boolean, Integer, String> {

		@Override
		protected String doInBackground(Boolean... params) {
			try {
				DownloadManager downloadManager = DownloadManager.getInstance();
				for (int i = 0; i < list_video_select.size(); i++) {
					Video video = list_video_select.get(i);
					String video_id = video.getVideoID();

					// delete file
					File f = new File(Utils.getVideoDir(), video_id
							+ ".mp4");
					// Only the finished file in the video directory is deleted here; the database
					// record stays, so the video remains in the folder as not cached.
					if (f.exists()) {
						f.delete();
					}

					// remove from download manager
					downloadManager.deleteDownloadForVideo(video_id);
				}
			} catch (IOException io) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the background work, so the rows' cache status reflects
			// the deleted files.
			displayView();
		}
	}

	// DELETE VIDEO TASK
	private DeleteVideoTask deleteVideoTask;

	/**
	 * Runs after the database rows are already deleted and only cleans up downloads and files, so
	 * it does not reload the list when it finishes.
	 */
	private class DeleteVideoTask extends AsyncTask<Boolean, Integer, String> {
		@Override
		protected String doInBackground(Boolean... params) {
			// For each selected video the download entry is dropped before the database deletes
			// the file.
			DownloadManager downloadManager = DownloadManager.getInstance();
			for (int i = 0; i < list_video_select.size(); i++) {
				Video video = list_video_select.get(i);
				String video_id = video.getVideoID();

				// remove from download manager
				downloadManager.deleteDownloadForVideo(video_id);

				// delete file
				db.deleteRealFileVideo(video_id);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

}
