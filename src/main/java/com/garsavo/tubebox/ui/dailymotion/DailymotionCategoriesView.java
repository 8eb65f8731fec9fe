/*
 * Builds one list page for the Dailymotion screen and opens DailymotionFeedContentActivity for the
 * tapped row. The rows come from two parallel arrays, names and IDs. For type 1 they are filled
 * from DailymotionService.feedChannels the first time loadChannelData succeeds; for type 4 they
 * are read from resources in the constructor. Account rows need a non-empty access token; without
 * one a login dialog is shown, and a successful login opens the row that was tapped.
 */
package com.garsavo.tubebox.ui.dailymotion;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.ChannelCallback;
import com.garsavo.tubebox.data.Channel;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

/**
 * feedType 1 fetches channels from the service on demand. feedType 4 shows a fixed account list from
 * resources. Any other value leaves the list with no adapter.
 */
public class DailymotionCategoriesView {
	private View view;
	private ListView mListView;
	private DailymotionActivity activity;
	/**
	 * mCategories and mCategoriesID share indexes: position i holds the name and ID of the same
	 * entry.
	 */
	private String[] mCategories;
	private String[] mCategoriesID;
	private int[] mCategoriesIcon;
	private DailymotionService service;
	private RelativeLayout rl_loading;
	private TextView tv_no_items;
	private int feed_type = 0;
	/**
	 * Set by the row click before goFeedContent runs, so the login callback can later open the
	 * same row.
	 */
	private int selectedPosition;

	public DailymotionCategoriesView(DailymotionActivity main, int feedType) {
		try {
			activity = main;
			feed_type = feedType;
			LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.yt_category_view, null, false);
			view.setClickable(true);
			rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
			tv_no_items = (TextView) view.findViewById(R.id.tv_no_items);
			tv_no_items.setText(activity.getString(R.string.no_item));
			switch (feed_type) {
			case 1:
				// Null arrays tell loadChannelData that no channels are loaded yet.
				mCategories = null;
				mCategoriesID = null;
				break;
			case 4:

				mCategories = activity.getResources().getStringArray(R.array.list_dailymotion_myaccount_name);
				mCategoriesID = activity.getResources().getStringArray(R.array.list_dailymotion_myaccount_id);
				// Icons are picked by row position, so entry i belongs to account row i.
				mCategoriesIcon = new int[] { R.drawable.ic_favorite, R.drawable.ic_uploads, R.drawable.ic_subcript,
						R.drawable.ic_subcript, R.drawable.ic_album, R.drawable.ic_subcript


				};
				break;
			default:
				break;
			}
			mListView = (ListView) view.findViewById(R.id.yt_category_view);

			// Type 1 gets its adapter only after a successful fetch.
			if (feed_type == 4) {
				mListView.setAdapter(new CategoryListAdapter(activity));
			}
		} catch (Exception e) {
			// A construction error is shown as a toast, and the page keeps whatever fields were
			// set before it.
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadChannelData() {
		// Called each time page 0 is shown, so it fetches only while no names are held. An empty
		// or failed result leaves mCategories null, so the next visit fetches again. For type 4
		// the arrays are already filled and it returns at once.
		if (mCategories != null && mCategories.length > 0) {
			return;
		}
		service = null;
		service = new DailymotionService();
		// Only the loading indicator is visible until a callback runs.
		mListView.setVisibility(View.GONE);
		tv_no_items.setVisibility(View.GONE);
		rl_loading.setVisibility(View.VISIBLE);
		service.feedChannels(new ChannelCallback() {
			@Override
			public void onSuccess(List<Channel> channels) {
				super.onSuccess(channels);
				doOnSuccess(channels);
			}

			@Override
			public void onFailure(MBError exception) {
				super.onFailure(exception);
				doOnFailure();
			}
		});
	}

	/**
	 * Fills both arrays from the same channel. With 3 channels both get length 3, and index i
	 * holds the name and ID of channels.get(i). Any exception falls back to the empty state.
	 */
	private void doOnSuccess(List<Channel> channels) {
		try {
			rl_loading.setVisibility(View.GONE);
			if (channels == null || channels.size() == 0) {
				mListView.setVisibility(View.GONE);
				tv_no_items.setVisibility(View.VISIBLE);
				return;
			}
			mListView.setVisibility(View.VISIBLE);
			tv_no_items.setVisibility(View.GONE);
			mCategories = new String[channels.size()];
			mCategoriesID = new String[channels.size()];
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);
				mCategories[i] = channel.getName();
				mCategoriesID[i] = channel.getChannelID();
			}
			// A new adapter is set rather than notifying an old one, and it reads the arrays
			// whenever a row is bound.
			mListView.setAdapter(new CategoryListAdapter(activity));
		} catch (Exception e) {
			doOnFailure();
		}
	}

	private void doOnFailure() {
		rl_loading.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		tv_no_items.setVisibility(View.VISIBLE);
	}

	private void goFeedContent() {

		Intent intentFeed = new Intent(activity, DailymotionFeedContentActivity.class);
		// Both extras are read at selectedPosition, so the two arrays must stay the same length.
		intentFeed.putExtra("Feed_Name", mCategories[selectedPosition]);
		intentFeed.putExtra("Feed_ID", mCategoriesID[selectedPosition]);
		intentFeed.putExtra("Feed_Type", feed_type);
		intentFeed.putExtra("Folder_ID", activity.folder_id);
		activity.startActivity(intentFeed);
	}

	public View getView() {
		return view;
	}

	private class CategoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CategoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// 0 while the arrays are null, so no row reads them before they exist.
			return mCategories != null ? mCategories.length : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ListContent holder;

			// Reuses recycled row views, with their child views cached in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_textview_image, null);

				holder = new ListContent();
				holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
				holder.imv_album = (ImageView) convertView.findViewById(R.id.imv_album);
				holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
				convertView.setTag(holder);
			} else {
				holder = ((ListContent) convertView.getTag());
			}
			holder.tv_title_album.setText(mCategories[position]);
			holder.imv_album.setPadding(5, 5, 5, 5);
			if (feed_type == 4) {

				holder.imv_album.setImageResource(mCategoriesIcon[position]);
			} else {
				holder.imv_album.setImageResource(R.drawable.ic_album);
			}
			// The listener is reattached on each bind so a recycled row captures its current
			// position.
			holder.ll_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedPosition = position;
					String accessToken = App.getInstance().getConfig().getDMAccessToken();

					// && binds tighter than ||, so non-account rows always open, while account
					// rows open only with a non-null, non-empty token.
					if (accessToken != null && !accessToken.equals("") || feed_type != 4) {

						goFeedContent();
					} else {
						showQuickActionLogin();
					}
				}
			});

			return convertView;
		}

		private class ListContent {
			LinearLayout ll_item;
			TextView tv_title_album;
			ImageView imv_album;
		}
	}

	public void showQuickActionLogin() {
		Utils.showDialogloginDailymotion(activity, new APICallback() {

			@Override
			public void onSuccess() {
				goFeedContent();
			}
		});
	}
}
