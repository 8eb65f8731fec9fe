/*
 * Adapter that lists Video objects as rows showing thumbnail, source indicator, title, view count,
 * date, duration and author, plus a status icon for adding the video to a playlist folder. Tapping
 * the status icon either adds the video straight to the folder given at construction or first asks
 * for a playlist in a dialog. Both routes end in doOnSelectVideo, which records the row in
 * select_list and calls Utils.addVideoToFolder. Tapping the row opens VideoDetailActivity and
 * passes the video's fields as intent extras.
 */
package com.garsavo.tubebox.ui.controls;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.videodetails.VideoDetailActivity;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.util.Hashtable;
import java.util.List;

public class ListViewAdapterVideo extends BaseAdapter {

	private List<Video> list_video;
	private LayoutInflater mInflater;
	private Activity mContext;

	private int folder_id;

	private List<Folder> list_folder;
	/**
	 * Keys are row positions added through this adapter; the values are always true and only the
	 * key's presence is checked.
	 */
	private Hashtable<Integer, Boolean> select_list;

	private DB db;

	/**
	 * folder_id is the target folder ID. A negative value means the user picks a playlist
	 * from a popup on each add. The folder list is read once here, so folders created later are
	 * not offered to this adapter.
	 */
	public ListViewAdapterVideo(Activity context, List<Video> list, int folder_id) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		list_video = list;

		this.folder_id = folder_id;
		db = DB.getInstance();
		list_folder = db.getFolderList();
		select_list = new Hashtable<Integer, Boolean>();
	}

	public int getCount() {
		return list_video == null ? 0 : list_video.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ListContent holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_yt_video, null);
			holder = new ListContent();
			holder.rl_item_video = (RelativeLayout) convertView.findViewById(R.id.rl_item_video);
			holder.imv_image = (VideoThumbView) convertView.findViewById(R.id.imv_image);
			holder.imv_indicator = (ImageView) convertView.findViewById(R.id.imv_indicator);
			holder.rl_item_video = (RelativeLayout) convertView.findViewById(R.id.rl_item_video);
			holder.tv_video_name = (TextView) convertView.findViewById(R.id.tv_video_name);
			holder.tv_num_view = (TextView) convertView.findViewById(R.id.tv_num_view);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
			holder.imv_status = (ImageView) convertView.findViewById(R.id.imv_status);
			convertView.setTag(holder);
		} else
			holder = (ListContent) convertView.getTag();

		// Every view in a reused row is set again below, so no content is left over from an
		// earlier position.
		Video video = list_video.get(position);
		holder.imv_image.load(video.getThumbURL(), video.getVideoID());

		switch (video.getType()) {
		case YOUTUBE:
			holder.imv_indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.indicator_tube));
			break;
		case VIMEO:
			holder.imv_indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.indicator_vimeo));
			break;
		case DAILYMOTION:
			holder.imv_indicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.indicator_dailymotion));
			break;
		default:
			break;
		}

		holder.tv_video_name.setText(video.getTitle());
		// "%,d" groups digits by the default locale; for example, 1234567 becomes "1,234,567"
		// before the views label.
		holder.tv_num_view.setText(String.format("%,d", video.getViewCount()) + " " + mContext.getResources().getString(R.string.views));
		holder.tv_date.setText(BaseActivity.FormatDateTime("MMM dd, yyyy", video.getCreatedAt()));

		int video_duration = video.getDuration();
		// Duration is in seconds; 125 gives 2 and 5, shown as "02:05". Minutes are never folded
		// into hours, so 3725 shows as "62:05".
		int mins = video_duration / 60;
		int secs = video_duration % 60;

		holder.tv_duration.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
		holder.tv_author.setText(video.getAuthorName());

		final String video_id = video.getVideoID();

		// The icon is reset to the unchecked plus state first, because a reused row may still show
		// the previous row's checked state.
		holder.imv_status.setVisibility(View.VISIBLE);
		holder.imv_status.setImageResource(R.drawable.ic_plus);
		holder.imv_status.setTag("unchecked");

		// The row is checked if the database already holds this video ID or the user added it
		// during this adapter's life.
		if (db.checkVideoExist(video_id) >= 1 || select_list.containsKey(position)) {
			holder.imv_status.setImageResource(R.drawable.ic_selected);
			holder.imv_status.setTag("checked");
		}

		// A final copy lets the click listener reach this row's views.
		final ListContent content = holder;

		holder.imv_status.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The tag string is the only state checked here. Taps on a checked icon do
				// nothing, so a video cannot be removed from this screen.
				if (content.imv_status.getTag().toString().equals("unchecked")) {
					// A negative folder_id sends the user to the playlist picker; with no folders
					// loaded, only a toast is shown.
					if (folder_id < 0) {
						if (list_folder == null || list_folder.size() == 0) {
							Toast.makeText(mContext, mContext.getString(R.string.no_playlist_to_add), Toast.LENGTH_SHORT).show();
						} else showPopupChoosePlaylist(content.imv_status, position);
					} else {
						doOnSelectVideo(content.imv_status, position, folder_id);
					}
				}
			}
		});

		holder.rl_item_video.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Video selectedVideo = list_video.get(position);
				Intent intent = new Intent(mContext, VideoDetailActivity.class);
				intent.putExtra("Video_ID", selectedVideo.getVideoID());
				intent.putExtra("Video_Title", selectedVideo.getTitle());
				intent.putExtra("Video_Duration", selectedVideo.getDuration());
				intent.putExtra("Video_ThumbUrl", selectedVideo.getThumbURL());
				intent.putExtra("Folder_ID", folder_id);
				// The type is sent as its enum ordinal, so the receiver must map it back using the
				// same enum order.
				intent.putExtra("Video_Type", selectedVideo.getType().ordinal());
				intent.putExtra("Video_AuthorId", selectedVideo.getAuthorID());
				intent.putExtra("Video_AuthorName", selectedVideo.getAuthorName());
				// The creation date is sent as epoch milliseconds.
				intent.putExtra("Video_CreatedAt", selectedVideo.getCreatedAt().getTime());
				intent.putExtra("Video_ViewCount", selectedVideo.getViewCount());
				intent.putExtra("Video_Like", selectedVideo.getLikeCount());
				intent.putExtra("Video_DisLike", selectedVideo.getDislikeCount());
				intent.putExtra("Video_FileSize", selectedVideo.getFileSize());
				intent.putExtra("Video_Description", selectedVideo.getDescription());
				intent.putExtra("Video_CommentCount", selectedVideo.getCommentCount());
				intent.putExtra("Video_AuthorThumb", selectedVideo.getAuthorThumb());
				mContext.startActivity(intent);

			}
		});
		return convertView;
	}

	private void showPopupChoosePlaylist(final ImageView ic, final int position) {
		// Titles are built in list_folder order, so the index of the chosen dialog entry is also
		// the folder's index in list_folder.
		String[] arr_folder_name = new String[list_folder.size()];
		for (int i = 0; i < list_folder.size(); i++) {
			arr_folder_name[i] = list_folder.get(i).getTitle().trim();
		}
		String popupTitle = mContext.getString(R.string.select_playlist);
		Utils.showDialogListView(mContext, popupTitle, arr_folder_name, -1, new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The clicked dialog view's tag is expected to hold that entry's index; a
					// non-numeric tag is caught below and the tap is ignored.
					int position_folder = Integer.parseInt(v.getTag().toString());
					int folder_id_selected = list_folder.get(position_folder).getID();
					doOnSelectVideo(ic, position, folder_id_selected);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}, true, true, null);
	}

	/**
	 * The row is marked in select_list and on screen before the add call, so a later rebind keeps
	 * it checked through select_list.
	 */
	private void doOnSelectVideo(ImageView ic, int position, int folder_id_selected) {
		select_list.put(position, true);
		ic.setImageResource(R.drawable.ic_selected);
		ic.setTag("checked");
		final Video video = list_video.get(position);
		Utils.addVideoToFolder(mContext, video, folder_id_selected);
	}

	private class ListContent {
		RelativeLayout rl_item_video;
		VideoThumbView imv_image;
		ImageView imv_indicator;
		TextView tv_video_name;
		TextView tv_num_view;
		TextView tv_date;
		TextView tv_duration;
		TextView tv_author;
		ImageView imv_status;
	}

}
