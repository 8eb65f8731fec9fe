/*
 * A list row that shows one Download: its thumbnail, title, a source icon, a round progress bar
 * and a status line. setData binds the Download and must run before updateView or updateProgress,
 * since both read the bound object. updateProgress only moves the bar, while updateView also
 * resets the bar's max and rewrites the status text for the current status.
 */
package com.garsavo.tubebox.dm;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.ui.controls.RoundProgress;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.util.Utils;

public class DownloadItemView extends RelativeLayout implements BaseDownloadView {
	private VideoThumbView mIconView;
	private RoundProgress mProgressBar;
	private TextView mTitleView;
	private TextView mDetailView;
	private ImageView imv_indicator;

	private Context mContext;

	private Download mData;

	/**
	 * Inflates the layout with this view as root and attaches it, so findViewById can then reach
	 * the child views.
	 */
	public DownloadItemView(Context context) {
		super(context);

		mContext = context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_download_view, this, true);

		mIconView = (VideoThumbView) findViewById(R.id.tb_item_download_image);
		imv_indicator = (ImageView) findViewById(R.id.imv_indicator);
		mTitleView = (TextView) findViewById(R.id.title);
		mProgressBar = (RoundProgress) findViewById(R.id.blue_progress_bar_download);
		mDetailView = (TextView) findViewById(R.id.detail);
	}

	/**
	 * Only the three listed types set an indicator; any other type leaves the image that was there
	 * before.
	 */
	public void setData(Download download) {
		mData = download;
		mIconView.load(download.getVideoThumb(), download.getVideoID());
		mTitleView.setText(download.getVideoTitle());
		switch (download.getType()) {
		case YOUTUBE:
			imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_tube));
			break;
		case VIMEO:
			imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_vimeo));
			break;
		case DAILYMOTION:
			imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_dailymotion));
			break;
		}
	}

	/**
	 * Any exception here, such as a null mData before setData, is ignored, so a progress tick
	 * cannot crash the row.
	 */
	@Override
	public void updateProgress() {
		try {
			mProgressBar.setProgress(mData.getOffset());
		}
		catch (Exception ex) {

		}
	}

	/**
	 * For example, while downloading with offset 1 MB, size 4 MB and speed 200 KB, the line reads
	 * "1 MB of 4 MB (200 KB / sec)", with the exact units coming from Utils.getSizeString.
	 */
	@Override
	public void updateView() {
		Download download = mData;
		// The max is set before the progress, so the value is drawn against the current size.
		mProgressBar.setMax(download.getSize());
		mProgressBar.setProgress(download.getOffset());
		mProgressBar.setVisibility(VISIBLE);

		switch (download.getStatus()) {
			case Download.STATUS_PENDING:
				mDetailView.setText(mContext.getString(R.string.loading));
				break;

			case Download.STATUS_DOWNLOADING:
				mDetailView.setText(String.format("%s %s %s (%s / sec)",
						Utils.getSizeString(download.getOffset()),
						mContext.getString(R.string.of),
						Utils.getSizeString(download.getSize()),
						Utils.getSizeString(download.getSpeed())));
	
				break;
	
			case Download.STATUS_PAUSED:
				mDetailView.setText(String.format("%s - %s %s %s", 
						mContext.getString(R.string.paused),
						Utils.getSizeString(download.getOffset()),
						mContext.getString(R.string.of),
						Utils.getSizeString(download.getSize())));
	
				break;
	
			case Download.STATUS_FINISHED:
				// A finished download hides the bar and shows only the completed size.
				mProgressBar.setVisibility(GONE);
				mDetailView.setText(mContext.getString(R.string.completed) + " - " + Utils.getSizeString(download.getSize()));
				break;
	
			case Download.STATUS_ERROR:
				mDetailView.setText(mContext.getString(R.string.error_dot));
				break;
	
			case Download.STATUS_WAITING:
				mDetailView.setText(mContext.getString(R.string.waiting));
				break;
		}
	}
}
