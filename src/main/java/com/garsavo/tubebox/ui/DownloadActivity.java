/*
 * Shows the download list held by the DownloadManager singleton and lets the user act on single
 * downloads or on all of them. onCreate wires the views and takes the manager's connection list,
 * and onStart builds the adapter and attaches it to the list a little later. The adapter reads the
 * shared mConnectionList on every call and draws each row with a DownloadItemView cached on its
 * VideoConnection. Tapping a row opens a per-download dialog, and the header's right button opens
 * a dialog for bulk actions. Both dialogs reuse one layout and refresh the list through
 * reloadData.
 */
package com.garsavo.tubebox.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.dm.DownloadItemView;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.dm.VideoConnection;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.List;

public class DownloadActivity extends BaseActivity {

	private ImageView btn_edit;
	private ImageView btn_back;
	private TextView tv_header_title;
	private TextView tv_no_items;
	private DownloadListAdapter mAdapter;
	private ListView mListView;
	/**
	 * Holds the activity itself, so the dialogs and the adapter inflate with this activity's
	 * context.
	 */
	private Context mContext;
	/**
	 * The same list object the DownloadManager returns, shared by onCreate, the adapter and the
	 * click listener.
	 */
	private List<VideoConnection> mConnectionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup closes the screen rather than leaving it half built.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_download);

			tv_header_title = (TextView) findViewById(R.id.tv_header_title);
			tv_no_items = (TextView) findViewById(R.id.tv_no_items);
			mListView = (ListView) findViewById(R.id.tb_download_list);
			mContext = this;

			tv_header_title.setText(getString(R.string.downloads));
			tv_no_items.setText(getString(R.string.no_item));

			btn_edit = (ImageView) findViewById(R.id.btn_right);
			btn_back = (ImageView) findViewById(R.id.btn_left);

			DownloadManager dManager = DownloadManager.getInstance();
			mConnectionList = dManager.getConnectionList();
			mListView.setOnItemClickListener(itemClickListener);

			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			btn_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDownloadDialog();
				}
			});

			// Drops any row view cached on a connection, so getView builds fresh DownloadItemViews
			// with this activity's context instead of reusing views from an earlier screen.
			for (VideoConnection connection : mConnectionList) {
				connection.setView(null);
			}
			
			// The "no item" label shows only when the manager had no connections at creation time;
			// it is not recomputed after removals.
			tv_no_items.setVisibility(mConnectionList.isEmpty() ? View.VISIBLE : View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
			// Fetches the list again only if onCreate did not get it, so an existing list
			// reference is kept across restarts.
			if (mConnectionList == null) {
				DownloadManager dManager = DownloadManager.getInstance();
				mConnectionList = dManager.getConnectionList();
			}

			// The adapter is created once per activity instance; later onStart calls leave it
			// alone.
			if (mAdapter == null) {
				mAdapter = new DownloadListAdapter(this);
				// Attaching the adapter is deferred by 100 ms through the list's message queue
				// instead of happening inline in onStart.
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.setAdapter(mAdapter);
					}
				}, 100);
			}

		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		// Clears the cached row views again so connections that outlive this activity do not keep
		// its views.
		for (VideoConnection connection : mConnectionList) {
			connection.setView(null);
		}
		super.onDestroy();
	}

	private class DownloadListAdapter extends BaseAdapter {

		Context mContext;

		public DownloadListAdapter(Context context) {
			mContext = context;
		}

		/**
		 * convertView is ignored: each row is the DownloadItemView stored on its connection,
		 * created on first use and then reused, so a download keeps one view for as long as the
		 * cache is not cleared.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoConnection conn = mConnectionList.get(position);
			DownloadItemView v = (DownloadItemView) conn.getView();
			if (v == null) {
				v = new DownloadItemView(mContext);
				conn.setView(v);
			}
			// The data is rebound and the view refreshed on every call, so a cached view still
			// reflects the current state.
			v.setData(conn.getData());
			v.updateView();
			return v;
		}

		@Override
		public int getCount() {
			// Reports zero rows while the list is still null.
			return mConnectionList != null ? mConnectionList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mConnectionList.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Makes the list re-query getCount and getView against mConnectionList; mAdapter exists only
	 * after onStart has run.
	 */
	private void reloadData() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a per-download dialog whose options depend on state. An unfinished download that is
	 * running and has no error offers pause; one that is paused or failed offers resume. Both also
	 * offer remove. A finished one offers only "remove from list". The bottom option is always
	 * hidden.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View clickedView,
				final int position, long id) {
			final VideoConnection dl = mConnectionList.get(position);
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_listview_download, null);
			final Dialog dialog = new Dialog(mContext,
					R.style.ThemeDialogCustom);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			TextView tv_title = (TextView) view.findViewById(R.id.title);
			TextView tv_top = (TextView) view.findViewById(R.id.tv_top);
			TextView tv_middle = (TextView) view.findViewById(R.id.tv_middle);
			TextView tv_bottom = (TextView) view.findViewById(R.id.tv_bottom);

			tv_title.setText(dl.getData().getVideoTitle());

			View.OnClickListener onPauseDownload = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadManager.getInstance().pauseDownload(dl);
					dialog.dismiss();
				}
			};

			View.OnClickListener onResumeDownload = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadManager.getInstance().resumeDownload(dl);
					dialog.dismiss();
				}
			};

			View.OnClickListener onRemoveDownload = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadManager.getInstance().removeDownload(dl);
					// Only removal refreshes the list here; pause and resume change state without
					// calling reloadData.
					reloadData();
					dialog.dismiss();
				}
			};

			if (!dl.getData().isFinished()) {
				if (!dl.isPause() && !dl.getData().isError()) {
					tv_top.setText(getString(R.string.pause_download));
					tv_top.setOnClickListener(onPauseDownload);
				} else {
					tv_top.setText(getString(R.string.resume_download));
					tv_top.setOnClickListener(onResumeDownload);
				}

				tv_middle.setVisibility(View.VISIBLE);
				tv_middle.setText(getString(R.string.remove_download));
				tv_middle.setOnClickListener(onRemoveDownload);
			} else {
				tv_top.setText(getString(R.string.remove_from_list));
				tv_top.setOnClickListener(onRemoveDownload);
				tv_middle.setVisibility(View.GONE);
			}

			tv_bottom.setVisibility(View.GONE);
			dialog.show();
		}
	};

	/**
	 * Bulk-action dialog built on the per-item layout, with all three rows shown: top pauses all,
	 * middle resumes all, bottom clears completed. Each action refreshes the list and then closes
	 * the dialog.
	 */
	public void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_listview_download, null);
		final Dialog dialog = new Dialog(mContext, R.style.ThemeDialogCustom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView tv_title = (TextView) view.findViewById(R.id.title);
		TextView tv_pauseAll = (TextView) view.findViewById(R.id.tv_top);
		TextView tv_resumeAll = (TextView) view.findViewById(R.id.tv_middle);
		TextView tv_clearCompleted = (TextView) view.findViewById(R.id.tv_bottom);
		tv_title.setText(getResources().getString(R.string.select_action));
		tv_pauseAll.setText(getResources().getString(R.string.pause_all));
		tv_resumeAll.setText(getResources().getString(R.string.resume_all));
		tv_clearCompleted.setText(getResources().getString(R.string.clear_completed));
		tv_pauseAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().pauseAll();
				reloadData();
				dialog.dismiss();
			}
		});

		tv_resumeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().resumeAll();
				reloadData();
				dialog.dismiss();
			}
		});
		
		tv_clearCompleted.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DownloadManager.getInstance().clearCompleted();
				reloadData();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
