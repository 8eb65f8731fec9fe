/*
 * Builds the list screen for a video's related videos or its uploads, and pages through that list.
 * The constructor inflates the layout and wires a list header and a "load more" footer. startLoad
 * fetches the first page once, and each footer tap moves video_offset ahead by 25 and fetches
 * again through loadVideoList. Every fetch ends in doOnSuccess or doOnFailure, which share
 * video_offset, first_page_loading and list_video. Success appends rows and decides whether the
 * footer stays; failure on a later page moves the offset back so the next tap asks for the same
 * page.
 */
package com.garsavo.tubebox.ui.videodetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a video's related list or its uploads in pages of 25. A 26th item signals another page:
 * YouTube is asked for 26, and the page-numbered Vimeo and Dailymotion for 25, their parser adding
 * a placeholder 26th when more remain.
 */
public class RelatedVideoView {
    /**
     * Holds the rows the adapter shows. Each page is appended here, and the adapter built on the
     * first page keeps reading this same list.
     */
    private List<Video> list_video;
    private View view;

    private RelativeLayout rl_loading;
    private RelativeLayout rl_load_more;
    private LinearLayout ll_header;
    private View footer_load_view;
    private ProgressBar progress_load_more;
    private TextView tv_no_item, tv_load_more, tv_guide;
    private ListViewAdapterVideo video_adapter;
    private ListView lv_feeds;

    private Video video;
    /**
     * video_offset is the 1-based position of the next page's first item: 1, then 26, 51 and so
     * on. feed_type 2 loads related videos and 3 loads uploads; any other value makes
     * loadVideoList request nothing. folder_id is handed to the row adapter.
     */
    private int video_offset = 1, feed_type = 0, folder_id = -1;
    /**
     * Set by startLoad and cleared by either callback, so a second startLoad in that window does
     * not queue another first-page fetch.
     */
    private boolean first_page_loading = false;

    /**
     * Each service is created on first use in loadVideoList and reused for later pages.
     */
    private YouTubeService ytService;
    private DailymotionService dmService;
    private VimeoService vmService;

    private BaseActivity mActivity;

    /**
     * Builds the views at once but fetches nothing; the owner calls startLoad when the list is
     * shown. initItem creates list_video, which startLoad checks.
     */
    public RelatedVideoView(VideoDetailActivity videoDetailActivity, Video v, int folderID, int feed_type) {
        this.mActivity = videoDetailActivity;
        this.video = v;
        this.feed_type = feed_type;
        this.folder_id = folderID;
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the owner attaches it through getView.
        this.view = inflater.inflate(R.layout.tb_youtube_feed, null, false);
        this.view.setClickable(true);
        initItem();
        loadItem();
    }

    private void loadItem() {
        lv_feeds = ((ListView) this.view.findViewById(R.id.lv_feeds));
        tv_no_item = ((TextView) this.view.findViewById(R.id.tv_no_items));
        rl_loading = ((RelativeLayout) this.view.findViewById(R.id.rl_loading));
        // Only the loading indicator shows until the first result arrives.
        lv_feeds.setVisibility(View.GONE);
        tv_no_item.setVisibility(View.GONE);
        tv_no_item.setText(mActivity.getString(R.string.no_item));
        rl_loading.setVisibility(View.VISIBLE);

        footer_load_view = LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.footer_load_more, null);
        rl_load_more = ((RelativeLayout) this.footer_load_view.findViewById(R.id.rl_load_more));
        tv_load_more = ((TextView) this.footer_load_view.findViewById(R.id.tv_load_more));
        progress_load_more = ((ProgressBar) this.footer_load_view.findViewById(R.id.progressBarLoadingSmall));

        // The "~n~" token in the label is replaced with the page size, 25.
        String strLoad = mActivity.getString(R.string.load_n_more).replace("~n~", "25");
        this.tv_load_more.setText(strLoad);
        this.tv_load_more.setVisibility(View.VISIBLE);
        this.progress_load_more.setVisibility(View.GONE);
        this.rl_load_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                // The label is hidden while a page loads, so a second tap in that time is ignored
                // instead of moving the offset twice.
                if (tv_load_more.getVisibility() == View.VISIBLE) {
                    tv_load_more.setVisibility(View.GONE);
                    progress_load_more.setVisibility(View.VISIBLE);
                    video_offset += 25;
                    loadVideoList();
                }
            }
        });

        // The header is added here, before doOnSuccess sets any adapter, because older ListView
        // versions reject addHeaderView after setAdapter.
        ll_header = ((LinearLayout) LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.header_listview_for_ad, null));
        lv_feeds.addHeaderView(ll_header);
    }

    private void initItem() {
        final RelativeLayout rl_navbar = (RelativeLayout) this.view.findViewById(R.id.navbar);
        rl_navbar.setVisibility(View.GONE);
        this.tv_guide = ((TextView) this.view.findViewById(R.id.tv_guide));
        this.tv_guide.setVisibility(View.GONE);
        list_video = new ArrayList<Video>();
    }

    public View getView() {
        return this.view;
    }

    public void startLoad() {
        // Loads only while nothing is loaded or loading yet, so coming back to the tab does not
        // fetch again.
        if (list_video.size() == 0 && !first_page_loading) {
            first_page_loading = true;
            // The first fetch is posted to run 100 ms later on the list view rather than at once.
            lv_feeds.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVideoList();
                }
            }, 100);
        }
    }

    // A 26th item, fetched or the parser's placeholder, tells whether another page exists.
    private void loadVideoList() {
        Constants.VIDEO_TYPE video_type = video.getType();
        // Case 2 picks the service from the video's source; a source other than these three
        // requests nothing. Every callback forwards to the shared doOnSuccess or doOnFailure.
        switch (feed_type) {
            default:
                break;
            case 2:
                if (video_type == Constants.VIDEO_TYPE.YOUTUBE) {
                    if (ytService == null) {
                        ytService = new YouTubeService();
                    }
                    ytService.feedRelated(video.getVideoID(), 26, video_offset, new FeedCallback() {
                        @Override
                        public void onSuccess(List<Video> list) {
                            doOnSuccess(list);
                        }

                        @Override
                        public void onFailure(MBError exception) {
                            doOnFailure();
                        }
                    });
                } else if (video_type == Constants.VIDEO_TYPE.VIMEO) {
                    if (vmService == null) {
                        vmService = new VimeoService();
                    }
                    // For Vimeo, the author's videos stand in for related ones. Vimeo pages by number,
                    // so a page is 25 and the parser adds the 26th as a placeholder when more remain.
                    vmService.getUserVideos(video.getAuthorID(), 25, video_offset, new FeedCallback() {
                        @Override
                        public void onSuccess(List<Video> list) {
                            doOnSuccess(list);
                        }

                        @Override
                        public void onFailure(MBError exception) {
                            doOnFailure();
                        }
                    });
                } else if (video_type == Constants.VIDEO_TYPE.DAILYMOTION) {
                    if (dmService == null) {
                        dmService = new DailymotionService();
                    }
                    // Page-numbered like Vimeo: 25, with the parser's placeholder as the 26th.
                    dmService.feedRelatedVideos(video.getVideoID(), 25, video_offset, new FeedCallback() {
                        @Override
                        public void onSuccess(List<Video> list) {
                            doOnSuccess(list);
                        }

                        @Override
                        public void onFailure(MBError exception) {
                            doOnFailure();
                        }
                    });
                }

                break;
            case 3:
                if (ytService == null) {
                    ytService = new YouTubeService();
                }
                // Uploads are requested with the video's own ID, not the author's, and always
                // through YouTube, whatever the video's source.
                ytService.feedUserUploads(video.getVideoID(), 26, video_offset, new FeedCallback() {
                    @Override
                    public void onSuccess(List<Video> list) {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception) {
                        doOnFailure();
                    }
                });
                break;
        }
    }

    private void doOnSuccess(List<Video> list) {
        // Cleared first, so any result, even an empty one, ends the first-page guard.
        first_page_loading = false;
        rl_loading.setVisibility(View.GONE);
        if (list != null && list.size() != 0) {
            tv_no_item.setVisibility(View.GONE);
            lv_feeds.setVisibility(View.VISIBLE);
            // A page of 25 or fewer is the last, so the footer goes; more than 25 means another
            // page. For example, 26 items at offset 1 add the footer. It is added only at offset 1
            // and stays through later pages until a short or empty page removes it.
            if (list.size() <= 25) {
                lv_feeds.removeFooterView(footer_load_view);
            } else {
                if (video_offset == 1) lv_feeds.addFooterView(footer_load_view);
            }
            // Only 25 items are kept. YouTube's extra item comes back as the first item of the
            // next page, because the offset moves by 25; the others' 26th is a placeholder.
            for (int i = 0; i < Math.min(25, list.size()); i++) {
                if (list_video != null)
                    list_video.add(list.get(i));
            }
            // The adapter is made once, on the first page, over list_video. Later pages only
            // notify it and put the load-more label back in place of the progress bar.
            if (video_offset == 1) {
                video_adapter = new ListViewAdapterVideo(mActivity, list_video, folder_id);
                lv_feeds.setAdapter(video_adapter);
            } else {
                video_adapter.notifyDataSetChanged();
                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);
            }

        } else {
            // An empty page after the first one keeps the rows already shown and ends the list.
            if (video_offset == 1) {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
            } else {
                lv_feeds.removeFooterView(footer_load_view);
            }
        }
    }

    private void doOnFailure() {
        first_page_loading = false;
        // A failed first page shows the empty message. A failed later page takes back the 25 added
        // by the tap, for example 51 back to 26, so the next tap asks for the same page again.
        if (video_offset == 1) {
            rl_loading.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.VISIBLE);
            lv_feeds.setVisibility(View.GONE);
        } else {
            video_offset -= 25;
        }
        // Showing the label again makes the footer tap work, so the user can retry.
        tv_load_more.setVisibility(View.VISIBLE);
        progress_load_more.setVisibility(View.GONE);
    }
}
