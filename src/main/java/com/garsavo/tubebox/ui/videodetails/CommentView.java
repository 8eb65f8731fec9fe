/*
 * Shows one video's comments in a paged list. startLoad schedules the first request, and
 * loadCommentList picks the YouTube, Vimeo or Dailymotion service by the video's type, creating it
 * on first use. Each of those requests passes its result to doOnSuccess or doOnFailure. Those two
 * handlers share video_offset, list_comment and the footer's views with the load-more tap, which
 * advances the offset by 25 per page. The inner adapter reads list_comment directly, so appending
 * to it and calling notifyDataSetChanged is enough to show new rows.
 */
package com.garsavo.tubebox.ui.videodetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CommentView
{
	private BaseActivity mActivity;
	/**
	 * One-based index of the first comment of the requested page: 1, 26, 51 and so on; the value 1
	 * marks the first page in the handlers.
	 */
	private int video_offset = 1;
	/**
	 * True from startLoad until the first response or failure arrives, so a second startLoad in
	 * that window schedules nothing.
	 */
	private boolean first_page_loading = false;
	private View view;
	private ListView lv_feeds;
	private RelativeLayout rl_loading;
	private List<Comment> list_comment;
	private ListViewAdapterComment comment_adapter;
	private YouTubeService ytService;
	private VimeoService vmService;
	private DailymotionService dmService;
	private TextView tv_no_item;
	private View footer_load_view;
	private RelativeLayout rl_load_more;
	private TextView tv_load_more;
	private ProgressBar progress_load_more;
	private Video video;

	public CommentView(final BaseActivity activity, Video videoItem)
	{
		mActivity = activity;
		video = videoItem;
		// Exceptions here are swallowed silently, leaving any later fields, including
		// list_comment, null.
		try {
			LayoutInflater	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.tb_youtube_feed, null, false);
			view.setClickable(true);

			((RelativeLayout)view.findViewById(R.id.navbar)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.tv_guide)).setVisibility(View.GONE);
			
			lv_feeds = (ListView)view.findViewById(R.id.lv_feeds);
			tv_no_item = (TextView)view.findViewById(R.id.tv_no_items);
			rl_loading = (RelativeLayout)view.findViewById(R.id.rl_loading);
			
			lv_feeds.setVisibility(View.GONE);
			tv_no_item.setVisibility(View.GONE);
			tv_no_item.setText(mActivity.getString(R.string.no_item));
			rl_loading.setVisibility(View.VISIBLE);


			// The label uses 25, the same page size the offset arithmetic and the success handler
			// use.
			footer_load_view = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.footer_load_more, null);
			rl_load_more = (RelativeLayout)footer_load_view.findViewById(R.id.rl_load_more);
			tv_load_more = (TextView)footer_load_view.findViewById(R.id.tv_load_more);
			progress_load_more = (ProgressBar)footer_load_view.findViewById(R.id.progressBarLoadingSmall);

			String strLoad = mActivity.getString(R.string.load_n_more).replace("~n~", "25");
			tv_load_more.setText(strLoad);
			tv_load_more.setVisibility(View.VISIBLE);
			progress_load_more.setVisibility(View.GONE);

			rl_load_more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// While the spinner replaces the label, taps are ignored, so only one
					// next-page request is pending at a time.
					if(tv_load_more.getVisibility() == View.VISIBLE) {
						tv_load_more.setVisibility(View.GONE);
				        progress_load_more.setVisibility(View.VISIBLE);
				        video_offset += 25;

				        loadCommentList();
					}
				}
			});

			list_comment = new ArrayList<Comment>();

			ytService = new YouTubeService();

		} catch (Exception e) {
		}
	}

	public void startLoad()
	{
		// Loading starts only when nothing is loaded or loading yet, so repeated startLoad calls
		// add no duplicates. The first request is posted 100 ms later on the list view.
		if(list_comment.size() == 0 && !first_page_loading)
		{
			first_page_loading = true;
			lv_feeds.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadCommentList();
				}
			}, 100);
		}
	}

	private void loadCommentList()
	{
		Constants.VIDEO_TYPE video_type = video.getType();

		// One extra item is requested to detect whether more pages exist
		if(video_type == Constants.VIDEO_TYPE.YOUTUBE)
		{
			if(ytService == null)
				ytService = new YouTubeService();

			ytService.feedComments(video.getVideoID(), 26, video_offset, new CommentCallback() {
				@Override
				public void onSuccess(List<Comment> list) {
					doOnSuccess(list);
				}

				@Override
				public void onFailure(MBError exception) {
					doOnFailure();
				}
			});
		}
		else
		{
			// A type other than the three sends no request, so the loading view stays shown and
			// first_page_loading stays true.
			if(video_type == Constants.VIDEO_TYPE.VIMEO)
			{
				if(vmService == null)
					vmService = new VimeoService();


				// Vimeo and Dailymotion page by number: 25 a page, and their parsers add the 26th as a
				// placeholder when more remain.
				vmService.feedVideoComments(video.getVideoID(), 25, video_offset, new CommentCallback() {
					@Override
					public void onSuccess(List<Comment> list) {
						doOnSuccess(list);
					}

					@Override
					public void onFailure(MBError exception) {
						doOnFailure();
					}
				});
			}
			else if(video_type == Constants.VIDEO_TYPE.DAILYMOTION)
			{
				if(dmService == null)
					dmService = new DailymotionService();

				dmService.feedVideoComments(video.getVideoID(), 25, video_offset, new CommentCallback() {
					@Override
					public void onSuccess(List<Comment> list) {
						doOnSuccess(list);
					}

					@Override
					public void onFailure(MBError exception) {
						doOnFailure();
					}
				});
			}
			
		}
	}
	
	private void doOnSuccess(List<Comment> list)
	{
		first_page_loading = false;
		rl_loading.setVisibility(View.GONE);
		// An empty first page shows the "no items" text; an empty later page just ends the list by
		// removing the footer.
		if(list == null || list.size() == 0)
		{
			if(video_offset == 1)
			{
				tv_no_item.setVisibility(View.VISIBLE);
				lv_feeds.setVisibility(View.GONE);
			}
			else
				lv_feeds.removeFooterView(footer_load_view);
			return;
		}
		else
		{
			tv_no_item.setVisibility(View.GONE);
			lv_feeds.setVisibility(View.VISIBLE);
		}
		// A 26th item means another page exists; the footer is attached once, on the first page,
		// and removed when a page holds 25 or fewer.
		if(list.size() <= 25)
			lv_feeds.removeFooterView(footer_load_view);
		else
		{
			if(video_offset == 1)
				lv_feeds.addFooterView(footer_load_view);
		}
		
		// At most 25 are kept per page, so the 26th item that signals another page is never shown.
		for(int i = 0; i < Math.min(25, list.size()); i++)
		{
			if(list_comment != null)
				list_comment.add(list.get(i));
		}

		// Only the first page creates and sets the adapter; later pages refresh it and restore the
		// footer label.
		if(video_offset == 1)
		{
			comment_adapter = new ListViewAdapterComment(mActivity.getApplicationContext());
			lv_feeds.setAdapter(comment_adapter);
		}
		else
		{
			comment_adapter.notifyDataSetChanged();
			tv_load_more.setVisibility(View.VISIBLE);
			progress_load_more.setVisibility(View.GONE);
		}
	}
	
	private void doOnFailure()
	{
		first_page_loading = false;
		if(video_offset == 1)
		{
			rl_loading.setVisibility(View.GONE);
			tv_no_item.setVisibility(View.VISIBLE);
			lv_feeds.setVisibility(View.GONE);
		}
		else
			video_offset -= 25;
		tv_load_more.setVisibility(View.VISIBLE);
		progress_load_more.setVisibility(View.GONE);
	}

	public View getView()
	{
		return view;
	}

	public class ListViewAdapterComment extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapterComment(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return list_comment == null ? 0 : list_comment.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ListContent holder;
			// Rows are recycled: the views found once are kept in a holder stored as the row's tag
			// and reused when convertView is given.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_comment, null);

				holder = new ListContent();
				holder.imv_avatar = (VideoThumbView)convertView.findViewById(R.id.imv_image);
				holder.tv_author_name = (TextView)convertView.findViewById(R.id.tv_author_name);
				holder.tv_date = (TextView)convertView.findViewById(R.id.tv_date);
				holder.tv_comment = (TextView)convertView.findViewById(R.id.tv_comment);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ListContent) convertView.getTag();
			}

			final Comment comment = list_comment.get(position);
			holder.imv_avatar.load(comment.getmAuthorThumbLink(), comment.getAuthorID(), true);

			holder.tv_author_name.setText(comment.getAuthorName().trim());
			// A date that cannot be formatted leaves the date blank instead of failing the row.
			try {
				String s_date = BaseActivity.FormatDateTime("MMM dd, yyyy", comment.getCreatedAt());
				holder.tv_date.setText(s_date);
			} catch(Exception e) {
				holder.tv_date.setText("");
			}
			holder.tv_comment.setText(comment.getContent().trim());

			return convertView;
		}

		private class ListContent
		{
			VideoThumbView imv_avatar;
			TextView tv_author_name;
			TextView tv_date;
			TextView tv_comment;
		}
	}
}
