/*
 * Builds the search screen: a text box with clear and cancel controls above a list of video
 * results fetched page by page from YouTubeService. Pressing the keyboard's search action stores
 * the trimmed keyword, empties the shared result list, resets the offset to 1 and calls
 * doSearchVideo. Tapping the list footer moves the offset on by one page and calls it again. The
 * callback appends results to list_video, creates the adapter on the first page and only notifies
 * it on later pages, and adds or removes the load-more footer depending on whether an extra item
 * came back. The owning activity takes the inflated layout through getView and supplies keyboard
 * hiding and the folder id.
 */
package com.garsavo.tubebox.ui.youtube;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.util.AdMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class YTSearchView {

	/**
	 * Page size, also written into the footer label and used as the step of video_offset.
	 */
	static final int VIDEO_PER_LOAD = 25;
	private YouTubeActivity activity;
	private View view;
	private EditText et_search;
	private ImageView imv_clear;
	private Button btn_cancel;
	private RelativeLayout rl_loading;
	private TextView tv_no_items, header_list_view;
	private ListView lv_display;
	private YouTubeService service;
	private List<Video> list_video;
	private ListViewAdapterVideo video_adapter;
	/**
	 * 1-based start index of the page being requested: with 25 per page it runs 1, 26, 51, and the
	 * callbacks compare it with 1 to tell a first page from a later one.
	 */
	private int video_offset = 1;
	// Counts the requests sent; only the answer to the latest one is shown.
	private int request_count = 0;
	/**
	 * Later pages reuse this stored keyword even if the text box has been edited since the search
	 * was submitted.
	 */
	private String keyword = "";
	//===Ad
	private LinearLayout ll_ad;
	//===Load more
	private View footer_load_view;
	private TextView tv_load_more;
	private RelativeLayout rl_load_more;
	private ProgressBar progress_load_more;

	public YTSearchView(YouTubeActivity main) {
		// A failure while building is shown as a toast instead of being thrown, so fields assigned
		// after the failing step stay null.
		try {
			this.activity = main;
			service = new YouTubeService();
			list_video = new ArrayList<Video>();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.yt_search_view, null, false);
			view.setClickable(true);

			et_search = (EditText) view.findViewById(R.id.et_search);
			imv_clear = (ImageView) view.findViewById(R.id.imv_clear);
			btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			lv_display = (ListView) view.findViewById(R.id.lv_display);
			rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
			tv_no_items = (TextView) view.findViewById(R.id.tv_no_items);

			//===
			btn_cancel.setVisibility(View.GONE);
			rl_loading.setVisibility(View.GONE);

			et_search.addTextChangedListener(initTextWatcher());
			et_search.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						btn_cancel.setVisibility(View.VISIBLE);
					}
				}
			});
			et_search.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Check if text not empty
					if (v.getText().toString().trim().length() != 0) {
						// Any editor action on non-empty text hides the keyboard, but only
						// IME_ACTION_SEARCH starts a search.
						resetSearchBoxStatus();

						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							rl_loading.setVisibility(View.VISIBLE);
							tv_no_items.setVisibility(View.GONE);

							keyword = v.getText().toString().trim();

							// The ~n~ placeholder in the resource string is replaced by the
							// keyword wrapped in corner brackets.
							String title = activity.getResources().getString(R.string.search_result_for);
							title = title.replace("~n~", "「" + keyword + "」");
							header_list_view.setText(title);

							list_video.clear();
							video_offset = 1;
							// The footer is dropped so that only the first page's result decides
							// whether it comes back; it is re-added only when offset is 1, with its
							// label back in place of a pending page's spinner.
							lv_display.removeFooterView(footer_load_view);
							tv_load_more.setVisibility(View.VISIBLE);
							progress_load_more.setVisibility(View.GONE);
							doSearchVideo();
						}
					}

					// Returning false leaves the action unconsumed, so the editor's default
					// handling still runs.
					return false;
				}
			});
			//===
			imv_clear.setVisibility(View.GONE);
			imv_clear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting empty text fires the text watcher, which hides this clear icon
					// again.
					et_search.setText("");
				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					resetSearchBoxStatus();
				}
			});

			//===Load more video
			footer_load_view = LayoutInflater.from(activity).inflate(R.layout.footer_load_more, null);
			rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
			tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
			progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
			String strLoad = activity.getResources().getString(R.string.load_n_more);
			// The ~n~ placeholder in the label is replaced by the page size, 25.
			strLoad = strLoad.replace("~n~", VIDEO_PER_LOAD + "");
			tv_load_more.setText(strLoad);
			tv_load_more.setVisibility(View.VISIBLE);

			lv_display.setVisibility(View.GONE);
			tv_no_items.setVisibility(View.GONE);
			progress_load_more.setVisibility(View.GONE);
			rl_load_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The visible label acts as a "no page pending" flag: while the spinner shows,
					// taps are ignored, so one pending request cannot advance the offset twice.
					if (tv_load_more.getVisibility() == View.VISIBLE) {
						tv_load_more.setVisibility(View.GONE);
						progress_load_more.setVisibility(View.VISIBLE);
						video_offset += VIDEO_PER_LOAD;
						doSearchVideo();
					}
				}
			});

			// listview header
			View view_header = LayoutInflater.from(activity).inflate(R.layout.header_listview, null);
			header_list_view = (TextView) view_header.findViewById(R.id.tv_text_header);
			ll_ad = (LinearLayout) view_header.findViewById(R.id.ll_admob);
			// The header, which also holds the ad container, is added here, before doSearchVideo
			// first calls setAdapter.
			lv_display.addHeaderView(view_header);
		} catch (Exception e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadAdMob() {
		Random rd = new Random();
		// nextInt(100) returns 0 to 99, so values 0 to 89 start the ad, about 90 calls in 100.
		if (rd.nextInt(100) < 90) { //90%
			AdMob.startAdmob();
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * Shared by the cancel button and search submission: hides the cancel button, drops focus and
	 * asks the activity to hide the keyboard.
	 */
	private void resetSearchBoxStatus() {
		btn_cancel.setVisibility(View.GONE);
		et_search.clearFocus();

		activity.HideSoftKeyboard();
	}

	private TextWatcher initTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String strSearch = s.toString().trim();

				// Whitespace-only text counts as empty, so the clear icon stays hidden for it.
				imv_clear.setVisibility(strSearch.length() > 0 ? View.VISIBLE : View.GONE);
			}
		};
	}

	private void doSearchVideo() {
		// One extra item is requested to tell whether a further page exists. A page answered after
		// a new search has started is dropped.
		final int request = ++request_count;
		// For example, a second page asks for 26 items starting at offset 26.
		service.search(keyword, (VIDEO_PER_LOAD + 1), video_offset, new FeedCallback() {

			@Override
			public void onSuccess(List<Video> list) {
				if (request != request_count) {
					return;
				}
				rl_loading.setVisibility(View.GONE);
				lv_display.setVisibility(View.VISIBLE);

				// An empty later page ends the list; only an empty first page shows the "no items"
				// text.
				if (list == null || list.size() <= 0) {
					if (video_offset == 1) {
						tv_no_items.setVisibility(View.VISIBLE);
						lv_display.setVisibility(View.GONE);
					} else {
						lv_display.removeFooterView(footer_load_view);
					}
				} else {
					tv_no_items.setVisibility(View.GONE);
					// 26 items mean another page exists, 25 or fewer mean this is the last. The
					// footer is added only for the first page because it stays attached through
					// later pages until a short page removes it.
					if (list.size() <= VIDEO_PER_LOAD) {
						lv_display.removeFooterView(footer_load_view);
					} else if (video_offset == 1) {
						lv_display.addFooterView(footer_load_view);
					}

					// Only the first 25 are kept; the 26th probe item comes back as the first item
					// of the next page at offset plus 25.
					for (int i = 0; i < Math.min(VIDEO_PER_LOAD, list.size()); ++i) {
						if (list_video != null) {
							list_video.add(list.get(i));
						}
					}

					if (video_offset == 1) {
						// Later pages add to the same list_video the adapter already holds, so
						// only the first page needs a new adapter.
						video_adapter = new ListViewAdapterVideo(activity, list_video, activity.folder_id);
						lv_display.setAdapter(video_adapter);
					} else {
						video_adapter.notifyDataSetChanged();

						// Swapping the spinner back for the label re-arms the footer for the next
						// tap.
						tv_load_more.setVisibility(View.VISIBLE);
						progress_load_more.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(MBError exception) {
				if (request != request_count) {
					return;
				}
				if (video_offset == 1) {
					rl_loading.setVisibility(View.GONE);
					lv_display.setVisibility(View.GONE);
					tv_no_items.setVisibility(View.VISIBLE);
				} else {
					// The next tap asks for the failed page again.
					video_offset -= VIDEO_PER_LOAD;
				}

				// Both branches restore the label, so after a failed later page the footer can be
				// tapped to retry.
				tv_load_more.setVisibility(View.VISIBLE);
				progress_load_more.setVisibility(View.GONE);
			}
		});
	}
}
