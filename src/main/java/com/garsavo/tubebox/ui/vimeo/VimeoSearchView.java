/*
 * Runs the Vimeo keyword search page: a search box, a result list with a header holding the result
 * title and an ad container, and a footer that loads the next 25 results. A search action resets
 * list_video and video_offset and calls doSearchVideo. That method asks VimeoService for a page
 * and, in its callback, appends up to 25 videos, switches between loading, list and no-items
 * states, and keeps or removes the footer. Footer taps raise video_offset by 25 and call the same
 * method, so the list grows page by page on one adapter. request_count ties each answer to the
 * request that asked for it.
 */
package com.garsavo.tubebox.ui.vimeo;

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
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.util.AdMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VimeoSearchView {

    private Button btn_cancel;
    private ImageView imv_clear;
    private EditText et_search;
    private VimeoActivity activity;
    private View view;
    private RelativeLayout rl_loading;
    private TextView tv_no_items;
    private ListView lv_display;
    private VimeoService service;
    private List<Video> list_video;
    /**
     * Offset of the next page: 1 for the first, then 26, 51 and so on; doSearchVideo treats 1 as a
     * fresh search.
     */
    private int video_offset = 1;
    // Counts the requests sent; only the answer to the latest one is shown.
    private int request_count = 0;
    private ListViewAdapterVideo video_adapter;
    private View footer_load_view;
    private RelativeLayout rl_load_more;
    private TextView tv_load_more;
    private ProgressBar progress_load_more;
    private TextView header_list_view;
    private LinearLayout ll_ad;
    /**
     * Set from the last search action, so footer taps fetch more of the same query even if the box
     * text has changed since.
     */
    private String keyword ="";
    /**
     * Page size; it is also the number shown in the footer label and the threshold that decides
     * whether the footer stays.
     */
    static final int VIDEO_PER_LOAD = 25;
    
    public VimeoSearchView(VimeoActivity main) {
        try {
            activity = main;
            service = new VimeoService();
            list_video = new ArrayList<>();
            LayoutInflater viewLayout = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewLayout.inflate(R.layout.yt_search_view, null, false);
            view.setClickable(true);

            et_search = (EditText) view.findViewById(R.id.et_search);
            imv_clear = (ImageView) view.findViewById(R.id.imv_clear);
            btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            lv_display = (ListView) view.findViewById(R.id.lv_display);
            rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
            tv_no_items = (TextView) view.findViewById(R.id.tv_no_items);
            TextView tv_guide = (TextView) view.findViewById(R.id.tv_guide);
            String str;
            // A negative folder_id means no folder was passed, so the plain hint is used;
            // otherwise ~n~ in the text becomes the folder title in corner brackets.
            if(activity.folder_id < 0) str = activity.getString(R.string.click_plus_download);
            else {
                Folder f = DB.getInstance().getAFolderByFolderID(activity.folder_id);
                str = activity.getString(R.string.click_plus_download_in);
                str = str.replace("~n~", "「" + f.getTitle() + "」");
            }
            tv_guide.setText(str);
            
            // The cancel button appears when the box gains focus and is hidden again by
            // resetSearchBoxStatus.
            btn_cancel.setVisibility(View.GONE);
            rl_loading.setVisibility(View.GONE);

            et_search.addTextChangedListener(initTextWatcher());
            et_search.setHint(activity.getString(R.string.search_vimeo));
            et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) btn_cancel.setVisibility(View.VISIBLE);
                }
            });
            
            et_search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Blank or whitespace-only text is ignored. Any other editor action hides the
                    // keyboard and clears focus, but only IME_ACTION_SEARCH starts a query;
                    // returning false leaves the event to the default handling.
                    if (v.getText().toString().trim().length() != 0 ) {
                        resetSearchBoxStatus();
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            rl_loading.setVisibility(View.VISIBLE);
                            tv_no_items.setVisibility(View.GONE);
                            keyword = v.getText().toString().trim();
                            String str = activity.getResources().getString(R.string.search_result_for);
                            // For the keyword cats, ~n~ becomes 「cats」 in the list header.
                            str = str.replace("~n~", "「" + keyword + "」");
                            header_list_view.setText(str);
                            // State is reset for a new query. With offset 1, doSearchVideo re-adds
                            // the footer when needed, with its label back in place of a pending
                            // page's spinner, and sets a fresh adapter.
                            list_video.clear();
                            video_offset = 1;
                            lv_display.removeFooterView(footer_load_view);
                            tv_load_more.setVisibility(View.VISIBLE);
                            progress_load_more.setVisibility(View.GONE);
                            doSearchVideo();
                        }
                    }
                    return false;
                }
            });
            
            imv_clear.setVisibility(View.GONE);
            imv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the watcher, which hides this icon again.
                    et_search.setText("");
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSearchBoxStatus();
                }
            });
            
            // Built once here; doSearchVideo adds it to or removes it from the list as pages
            // arrive.
            footer_load_view = LayoutInflater.from(activity).inflate(R.layout.footer_load_more, null);
            rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
            tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
            progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
            // The label shows the page size, so ~n~ becomes 25.
            String strLoad = activity.getResources().getString(R.string.load_n_more).replace("~n~", String.valueOf(VIDEO_PER_LOAD));
            tv_load_more.setText(strLoad);
            
            tv_load_more.setVisibility(View.VISIBLE);
            // The list stays hidden until the first answer arrives.
            lv_display.setVisibility(View.GONE);
            tv_no_items.setVisibility(View.GONE);
            progress_load_more.setVisibility(View.GONE);
            
            rl_load_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible label marks an idle footer; while the spinner shows, further taps
                    // are ignored, so only one page is requested at a time. Example: the second
                    // page moves the offset from 1 to 26.
                    if(tv_load_more.getVisibility() == View.VISIBLE){
                        tv_load_more.setVisibility(View.GONE);
                        progress_load_more.setVisibility(View.VISIBLE);
                        video_offset += VIDEO_PER_LOAD;
                        doSearchVideo();
                    }
                }
            });
            
            View view_header = LayoutInflater.from(activity).inflate(R.layout.header_listview, null);
            header_list_view = (TextView) view_header.findViewById(R.id.tv_text_header);
            ll_ad = (LinearLayout) view_header.findViewById(R.id.ll_admob);
            // Added once, before any adapter is set, so the title and ad area stay at the top
            // while each new adapter replaces only the rows.
            lv_display.addHeaderView(view_header);
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * nextInt(100) returns 0 to 99, and 90 of those values start ads, so each call has a 90
     * percent chance.
     */
    public void loadAdMob() {
        Random gen = new Random();
        int randomNumber = gen.nextInt(100);
        if (randomNumber < 90) {
            AdMob.startAdmob();
        }
    }
    
    public View getView() {
        return this.view;
    }
    
    /**
     * Hides the cancel button, drops focus and asks the activity to hide the keyboard; used by the
     * cancel button and before a search runs.
     */
    private void resetSearchBoxStatus() {
        btn_cancel.setVisibility(View.GONE);
        et_search.clearFocus();
        activity.HideSoftKeyboard();
    }

    private TextWatcher initTextWatcher() {
        return new TextWatcher() {
            // The clear icon shows only when the trimmed text is non-empty, so spaces alone keep
            // it hidden.
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                imv_clear.setVisibility((str.length() > 0) ? View.VISIBLE : View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }
    
    /**
     * Example: 25 are requested (Vimeo pages by number). When more pages remain the parser adds a
     * placeholder, so 26 come back, 25 are shown and the footer stays. If 25 or fewer come back,
     * the footer is removed. A page answered after a new search has started is dropped.
     */
    private void doSearchVideo(){
        // Each call takes a new number, and both callbacks compare it with request_count. Example:
        // search A sends 1, search B sends 2, and A's later answer, carrying 1, is dropped.
        final int request = ++request_count;
        service.search(keyword, VIDEO_PER_LOAD, video_offset, new FeedCallback() {
            @Override
            public void onSuccess(List<Video> list) {
                if (request != request_count) return;
                rl_loading.setVisibility(View.GONE);
                lv_display.setVisibility(View.VISIBLE);
                if (list != null && list.size() > 0) {
                    tv_no_items.setVisibility(View.GONE);
                    // The footer is added only with the first page; a later page can only be
                    // requested by tapping the footer, so it is already attached.
                    if(list.size() <= VIDEO_PER_LOAD) lv_display.removeFooterView(footer_load_view);
                    else if(video_offset == 1) lv_display.addFooterView(footer_load_view);
                    for (int i = 0; i < Math.min(VIDEO_PER_LOAD, list.size()); i++) {
                        if (list_video != null) list_video.add(list.get(i));
                    }
                    // A first page gets a new adapter over list_video. Later pages were appended
                    // to the same list, so notifying the existing adapter is enough, and the
                    // footer switches back from spinner to label.
                    if(video_offset == 1){
                        video_adapter = new ListViewAdapterVideo(activity, list_video, activity.folder_id);
                        lv_display.setAdapter(video_adapter);
                    }else{
                        video_adapter.notifyDataSetChanged();
                        tv_load_more.setVisibility(View.VISIBLE);
                        progress_load_more.setVisibility(View.GONE);
                    }
                }else if (video_offset == 1) {
                    // A null or empty first page shows the no-items text in place of the list.
                    tv_no_items.setVisibility(View.VISIBLE);
                    lv_display.setVisibility(View.GONE);
                }else{
                    // An empty later page ends the list.
                    lv_display.removeFooterView(footer_load_view);
                }
            }

            @Override
            public void onFailure(MBError exception) {
                if (request != request_count) return;
                // Only a failed first page switches to the no-items state. A failed later page
                // keeps the results already shown, and its offset goes back so the next tap asks
                // for it again.
                if (video_offset == 1) {
                    rl_loading.setVisibility(View.GONE);
                    lv_display.setVisibility(View.GONE);
                    tv_no_items.setVisibility(View.VISIBLE);
                }else{
                    video_offset -= VIDEO_PER_LOAD;
                }
                // Restoring the label re-arms the footer tap, which only acts while the label is
                // visible.
                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);
            }
        });
    }
}
