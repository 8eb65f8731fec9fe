/*
 * Builds a Dailymotion search screen: a search box with clear and cancel buttons, a result list
 * whose header names the query, and a footer that loads further pages. The keyboard's search
 * action stores the trimmed keyword, empties the list, resets the offset to 1 and calls
 * doSearchVideo. A footer tap advances the offset by VIDEO_PER_LOAD and calls it again. The
 * response callbacks share list_video, video_offset and the footer's views with these handlers.
 * The host activity supplies folder_id, the guide text and keyboard hiding.
 */
package com.garsavo.tubebox.ui.dailymotion;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.util.AdMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DailymotionSearchView
{
	private DailymotionActivity activity;
	private View view;
	private String keyword = "";

	private EditText et_search;
	private ImageView imv_clear;
	private Button btn_cancel;
	private ListView lv_display;
	private RelativeLayout rl_loading;
	private TextView tv_no_items;
	private View footer_load_view;
	private RelativeLayout rl_load_more;
	private TextView tv_load_more;
	private ProgressBar progress_load_more;
	private TextView header_list_view;
	private LinearLayout ll_ad;

	private List<Video> list_video;
	private ListViewAdapterVideo video_adapter;
	private DailymotionService service;

	/**
	 * Page size used both for the footer label and for offset arithmetic, so successive pages
	 * start at offsets 1, 26, 51 and so on.
	 */
	final static int VIDEO_PER_LOAD = 25;
	/**
	 * One-based index of the first item of the page being requested; it equals 1 only for the
	 * first page of a search, which is how the callbacks tell a new result list from an appended
	 * page.
	 */
	private int video_offset = 1;
	// Counts the requests sent; only the answer to the latest one is shown.
	private int request_count = 0;

	public DailymotionSearchView(DailymotionActivity main)
	{
		// Any exception during setup is caught and shown as a short toast, so fields assigned
		// after the failing step stay null.
		try {

		this.activity = main;
		this.service = new DailymotionService();
		this.list_video = new ArrayList<Video>();
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.view = inflater.inflate(R.layout.yt_search_view, null, false);
		this.view.setClickable(true);

		et_search = (EditText)view.findViewById(R.id.et_search);
		imv_clear = (ImageView)view.findViewById(R.id.imv_clear);
		btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		lv_display = (ListView)view.findViewById(R.id.lv_display);
		rl_loading = (RelativeLayout)view.findViewById(R.id.rl_loading);
		tv_no_items = (TextView)view.findViewById(R.id.tv_no_items);

		TextView tv_guide = (TextView)view.findViewById(R.id.tv_guide);
		String guide;
		// A negative folder_id gets the plain guide text; otherwise the folder's title, wrapped in
		// corner brackets, replaces "~n~" in the folder-specific text.
		if(activity.folder_id < 0)
			guide = activity.getString(R.string.click_plus_download);
		else
		{
			Folder folder = DB.getInstance().getAFolderByFolderID(activity.folder_id);
			guide = activity.getString(R.string.click_plus_download_in);
			guide = guide.replace("~n~", "\u300c" + folder.getTitle() + "\u300d");
		}
		tv_guide.setText(guide);

		btn_cancel.setVisibility(View.GONE);
		rl_loading.setVisibility(View.GONE);

		et_search.addTextChangedListener(initTextWatcher());
		et_search.setHint(activity.getString(R.string.search_dailymotion));
		et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					btn_cancel.setVisibility(View.VISIBLE);
				}
			}
		});
		et_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Blank input does nothing at all; non-blank input always hides the cancel button
				// and keyboard, but only the search action starts a request.
				String keyword = v.getText().toString().trim();
				if(keyword.length() != 0)
				{
					resetSearchBoxStatus();
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						rl_loading.setVisibility(View.VISIBLE);
						tv_no_items.setVisibility(View.GONE);
						keyword = v.getText().toString().trim();

						String str = activity.getResources().getString(R.string.search_result_for);
						str = str.replace("~n~", "\u300c"+keyword+"\u300d");
						header_list_view.setText(str);

						DailymotionSearchView.this.keyword = keyword;

						/**Start to search**/
						list_video.clear();
						video_offset = 1;
						// The footer is removed so the first-page response re-adds it exactly
						// once, with its label back in place of a pending page's spinner.
						lv_display.removeFooterView(footer_load_view);
						tv_load_more.setVisibility(View.VISIBLE);
						progress_load_more.setVisibility(View.GONE);
						doSearchVideo();
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		imv_clear.setVisibility(View.GONE);
		imv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search.setText("");
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSearchBoxStatus();
			}
		});

		/**Setup footer View**/
        footer_load_view = LayoutInflater.from(activity).inflate(R.layout.footer_load_more, null);
        rl_load_more = (RelativeLayout)footer_load_view.findViewById(R.id.rl_load_more);
        tv_load_more = (TextView)footer_load_view.findViewById(R.id.tv_load_more);
        progress_load_more = (ProgressBar)footer_load_view.findViewById(R.id.progressBarLoadingSmall);

        // The "~n~" placeholder becomes the page size, 25, so the label matches what one tap
        // loads.
        String strLoad = activity.getResources().getString(R.string.load_n_more).replace("~n~", "" + VIDEO_PER_LOAD);
        tv_load_more.setText(strLoad);
        tv_load_more.setVisibility(View.VISIBLE);

        lv_display.setVisibility(View.GONE);
        tv_no_items.setVisibility(View.GONE);

        progress_load_more.setVisibility(View.GONE);

        rl_load_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label's visibility acts as a guard: while the spinner replaces it, further
				// taps are ignored, so at most one next-page request is pending; for example
				// offset 1 becomes 26 on the first tap.
				if(tv_load_more.getVisibility() == View.VISIBLE) {
					tv_load_more.setVisibility(View.GONE);
			        progress_load_more.setVisibility(View.VISIBLE);
			        video_offset += VIDEO_PER_LOAD;

			        doSearchVideo();
				}
			}
		});

        /**Setup header view and ad**/
        View view_header = LayoutInflater.from(activity).inflate(R.layout.header_listview, null);
        header_list_view = (TextView)view_header.findViewById(R.id.tv_text_header);
        // The header is attached here, before the first response sets any adapter on the list.
        lv_display.addHeaderView(view_header);
        ll_ad = (LinearLayout)view_header.findViewById(R.id.ll_admob);
		} catch(Exception e) {
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void loadAdMob() {
		// nextInt(100) yields 0 to 99, so values 0 to 89 start the ad, about 90 calls in 100.
		if(new Random().nextInt(100) < 90) {
			AdMob.startAdmob();
		}
	}

	public View getView()
	{
		return this.view;
	}

	/**
	 * Used both after a submitted search and by the cancel button; the typed text is left as it
	 * is.
	 */
	private void resetSearchBoxStatus()
	{
		this.btn_cancel.setVisibility(View.GONE);
		this.et_search.clearFocus();
		activity.HideSoftKeyboard();
	}

	private TextWatcher initTextWatcher() {

		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    //empty override
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    //empty override
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Show the clear button only while there is text
				String kw = s.toString().trim();
				imv_clear.setVisibility(kw.length() > 0 ? View.VISIBLE : View.GONE);
			}
		};
	}

	private void doSearchVideo()
	{
		// The service maps the offset to a page of VIDEO_PER_LOAD; the parser adds a placeholder
		// item when another page exists. A page answered after a new search has started is dropped.
		final int request = ++request_count;
		service.search(keyword, VIDEO_PER_LOAD, video_offset, new FeedCallback() {
			@Override
			public void onSuccess(List<Video> list) {
				// A callback whose number is no longer the latest is dropped, so a slow page for
				// an earlier keyword cannot be mixed into newer results.
				if(request != request_count)
					return;
				rl_loading.setVisibility(View.GONE);
				lv_display.setVisibility(View.VISIBLE);
				if(list == null || list.size() <= 0) {

					// An empty list counts as "no items" only on the first page; a later one ends
					// the list.
					if(video_offset == 1) {
						tv_no_items.setVisibility(View.VISIBLE);
						lv_display.setVisibility(View.GONE);
					}
					else
						lv_display.removeFooterView(footer_load_view);
					return;
				}

				tv_no_items.setVisibility(View.GONE);

				// With 26 items another page exists; the footer is added only on the first page
				// because it stays attached across later pages, while 25 or fewer items mark the
				// last page and remove it.
				if(list.size() <= VIDEO_PER_LOAD)
					lv_display.removeFooterView(footer_load_view);
				else
				{
					if(video_offset == 1)
						lv_display.addFooterView(footer_load_view);
				}

				// Only 25 items are kept, so the placeholder marking another page is dropped.
				for(int i = 0; i < Math.min(VIDEO_PER_LOAD, list.size()); i++) {
					if(list_video != null)
						list_video.add(list.get(i));
				}

				// The first page gets a fresh adapter over list_video; later pages reuse it and
				// swap the spinner back to the label.
				if(video_offset == 1) {

					video_adapter = new ListViewAdapterVideo(activity, list_video, activity.folder_id);
					lv_display.setAdapter(video_adapter);
				} else {
					video_adapter.notifyDataSetChanged();
					tv_load_more.setVisibility(View.VISIBLE);
					progress_load_more.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(MBError exception) {
				if(request != request_count)
					return;
				// A failed first page shows the "no items" text; in every case the label is
				// restored so the footer can be tapped again.
				if(video_offset == 1) {
					rl_loading.setVisibility(View.GONE);
					lv_display.setVisibility(View.GONE);
					tv_no_items.setVisibility(View.VISIBLE);
				} else {
					// The next tap asks for the failed page again.
					video_offset -= VIDEO_PER_LOAD;
				}
				tv_load_more.setVisibility(View.VISIBLE);
				progress_load_more.setVisibility(View.GONE);
			}
		});
	}
}
