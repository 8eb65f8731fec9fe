/*
 * Shows one Dailymotion list screen, chosen by intent extras read in onCreate: a channel's videos,
 * related videos, the signed-in account's feeds, a followed user, group or playlist, or only the
 * comments of one video. onStart calls loadVideoList, which switches on feed_type to a
 * DailymotionService request. Video pages go to doOnSuccess, which appends at most 25 items to
 * list_video and manages the load-more footer; account lists of users, groups or playlists go to
 * doOnGroupSuccess and one of three adapters. Tapping such a row starts a new instance of this
 * activity with feed type 8, so the same screen drills down. video_offset is shared paging state:
 * the footer click raises it by 25 before a load, and doOnFailure lowers it again.
 */
package com.garsavo.tubebox.ui.dailymotion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.DMFollowingCallback;
import com.garsavo.tubebox.callback.DMGroupCallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.data.DMGroup;
import com.garsavo.tubebox.data.DMUser;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.ui.videodetails.CommentView;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("SetJavaScriptEnabled")
public class DailymotionFeedContentActivity extends BaseActivity {
    private RelativeLayout rl_content;
    private RelativeLayout rl_loading;

    private TextView tv_feed_title;
    private TextView tv_guide;
    private ListView lv_feeds;
    private View footer_load_view;
    private TextView tv_no_item;
    private TextView tv_load_more;
    private RelativeLayout rl_load_more;
    private ProgressBar progress_load_more;

    private LinearLayout ll_header;
    private WebView wv_webview;
    private LinearLayout ll_main;

    private String feed_name;
    private String feed_id;
    /**
     * Selects the source in loadVideoList: 1 is channel videos, 2 related videos, 4 the signed-in
     * account, 8 a followed user, group or playlist, and 9 comments only. Any other value matches
     * no case and loads nothing.
     */
    private int feed_type = 0;
    /**
     * Defaults to -1 when the extra is missing. A non-negative value is looked up in DB for the
     * guide text, passed to the list adapter and comment view, and forwarded to drill-down
     * screens.
     */
    private int folder_id;
    private ListViewAdapterVideo video_adapter;
    private List<Video> list_video;
    /**
     * The 1-based start of the page being requested. Pages are 25 long, so the second and third
     * pages start at 26 and 51. doOnSuccess and doOnFailure compare it with 1 to tell the first
     * page from later ones.
     */
    private int video_offset = 1;
    private DailymotionService service;
    private CommentView commentsView;

    /**
     * Set only when the intent carries a non-negative Dailymotion_Group_Type, and null otherwise.
     * Feed type 8 loads nothing while it is null.
     */
    private DAILYMOTION_GROUP_TYPE dm_group_type;

    /**
     * Ordinals travel through intents: goGroupContents writes them and onCreate reads them back
     * through values(). Reordering these constants changes which list a drill-down screen loads.
     */
    private enum DAILYMOTION_GROUP_TYPE {
        FOLLOWING,
        GROUP,
        PLAYLIST
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown while the screen is built closes the activity, so it is never left
        // half set up.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tb_youtube_feed);

            // get values from intent.
            feed_name = getIntent().getStringExtra("Feed_Name");
            feed_id = getIntent().getStringExtra("Feed_ID");
            feed_type = getIntent().getIntExtra("Feed_Type", 0);
            folder_id = getIntent().getIntExtra("Folder_ID", -1);
            int ordinal = getIntent().getIntExtra("Dailymotion_Group_Type", -1);
            if (ordinal >= 0) {
                // An ordinal past the end of values() throws here, and the catch below then
                // finishes the activity.
                dm_group_type = DAILYMOTION_GROUP_TYPE.values()[ordinal];
            }

            wv_webview = (WebView) findViewById(R.id.webView);
            ImageView imv_back = (ImageView) findViewById(R.id.btn_left);
            imv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tv_feed_title = (TextView) findViewById(R.id.tv_feed_title);

            tv_guide = (TextView) findViewById(R.id.tv_guide);
            String guide;

            // Without a folder the plain hint is shown. With one, the folder title in corner
            // brackets replaces the ~n~ placeholder of the hint string.
            if (folder_id < 0) {
                guide = getString(R.string.click_plus_download);
            } else {
                Folder f = DB.getInstance().getAFolderByFolderID(folder_id);
                guide = getString(R.string.click_plus_download_in);
                guide = guide.replace("~n~", "「" + f.getTitle() + "」");
            }
            tv_guide.setText(guide);

            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            rl_content = (RelativeLayout) findViewById(R.id.rl_content);

            // Feed type 9 replaces the whole main layout with a CommentView for one video.
            // lv_feeds, rl_loading, the footer, list_video and service stay unset on this path,
            // and onStart and loadVideoList go straight to commentsView.
            if (feed_type == 9) {
                // only displays comments.
                ll_main.removeAllViews();
                Video v = new Video();
                v.setType(Constants.VIDEO_TYPE.DAILYMOTION);
                v.setVideoID(feed_id);
                v.setFolderID(folder_id);
                commentsView = new CommentView(this, v);
                ll_main.addView(commentsView.getView());
            } else {
                lv_feeds = (ListView) findViewById(R.id.lv_feeds);
                tv_no_item = (TextView) findViewById(R.id.tv_no_items);
                rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

                // init views
                lv_feeds.setVisibility(View.GONE);
                tv_no_item.setVisibility(View.GONE);
                tv_no_item.setText(getString(R.string.no_item));
                rl_loading.setVisibility(View.VISIBLE);

                // The footer is inflated once here and later added or removed by doOnSuccess. The
                // 25 in its text matches the page size passed to every service call.
                footer_load_view = LayoutInflater.from(this).inflate(R.layout.footer_load_more, null);
                rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
                tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
                progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
                String strLoad = getResources().getString(R.string.load_n_more).replace("~n~", "25");
                tv_load_more.setText(strLoad);

                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);

                // set action of loading more.
                rl_load_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The visible text acts as an in-flight guard. It is hidden while a page
                        // loads and shown again only by doOnSuccess or doOnFailure, so repeated
                        // taps during a load send no extra request.
                        if (tv_load_more.getVisibility() == View.VISIBLE) {
                            tv_load_more.setVisibility(View.GONE);
                            progress_load_more.setVisibility(View.VISIBLE);
                            // Moves to the next page before the request. doOnFailure undoes this
                            // step if that page fails.
                            video_offset += 25;
                            loadVideoList();
                        }
                    }
                });
                // The header is added before any setAdapter call, because ListView on older
                // platform versions requires headers to be added first.
                ll_header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_listview_for_ad, null);
                lv_feeds.addHeaderView(ll_header);

                // list_video is created once per activity and shared with the adapter built on the
                // first page. Later pages therefore only append to it and notify the adapter.
                list_video = new ArrayList<>();
                service = new DailymotionService();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Starts ads on about 90 of every 100 starts: nextInt(100) yields 0 to 99, and only 0
            // to 89 pass.
            if (new Random().nextInt(100) < 90) {
                AdMob.startAdmob();
            }

            String accessToken = App.getInstance().getConfig().getDMAccessToken();
            // Account feeds need a stored access token. With none, onStart stops here, before any
            // view changes or requests.
            if (feed_type == 4 && (accessToken == null || accessToken.equals(""))) {
                return;
            }
            wv_webview.setVisibility(View.GONE);
            rl_content.setVisibility(View.VISIBLE);
            tv_guide.setVisibility(View.GONE);

            // The comment view reloads on every start. List feeds load only while list_video is
            // empty, so returning to the screen keeps the pages already shown. postDelayed runs
            // the load 100 ms later, after onStart has returned.
            if (feed_type == 9) {
                ll_main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoList();
                    }
                }, 100);
            } else if (list_video == null || list_video.size() == 0) {
                lv_feeds.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoList();
                    }
                }, 100);
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Each call restores the title and content area, then routes by feed_type. Every request reads
     * the current video_offset, so the footer's click handler only has to change the offset and
     * call this method again.
     */
    private void loadVideoList() {
        tv_feed_title.setText(feed_name);

        rl_content.setVisibility(View.VISIBLE);
        tv_guide.setVisibility(View.GONE);

        switch (feed_type) {
            case 1:
                // load channel's videos.
                service.feedChannelVideos(feed_id, 25,
                        video_offset, new FeedCallback() {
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
            case 2:
                // load related videos.
                service.feedRelatedVideos(feed_id, 25,
                        video_offset, new FeedCallback() {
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
            // For account feeds the request is chosen by loadDataMyAccount from feed_id, not from
            // feed_type alone.
            case 4:
                // load user account related values.
                loadDataMyAccount();
                break;
            case 8:
                if (dm_group_type != null) {
                    // load dailymotion group videos.
                    loadDataDailymotionGroup();
                }
                break;
            case 9:
                commentsView.startLoad();
                break;
        }
    }

    /**
     * Finds feed_id's position in the list_dailymotion_myaccount_id array and uses that index to
     * pick the request. Positions 0, 1 and 5 are video feeds sent to feedMe with feed_id itself,
     * and positions 2 to 4 return users, groups or playlists for doOnGroupSuccess. An ID not in
     * the array leaves indexAction at -1: no case matches and the loading view stays up.
     * Reordering the array changes which request each ID sends.
     */
    private void loadDataMyAccount() {
        // load user account related values.
        String[] mCategories = getResources().getStringArray(R.array.list_dailymotion_myaccount_id);
        int indexAction = -1;
        for (int i = 0; i < mCategories.length; i++) {
            if (feed_id.equals(mCategories[i].toString())) {
                indexAction = i;
                break;
            }

        }
        switch (indexAction) {
            case 0:
            case 1:
            case 5:
                service.feedMe(feed_id, 25,
                        video_offset, new FeedCallback() {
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
            case 2: // "followings"
                // These list requests take no offset and arrive in one response. These screens
                // therefore have no paging, and the footer, which only doOnSuccess adds, never
                // appears on them.
                service.feedMeFollowing(new DMFollowingCallback() {
                    @Override
                    public void onSuccess(List<DMUser> list) {
                        doOnGroupSuccess(DAILYMOTION_GROUP_TYPE.FOLLOWING, list, null, null);
                    }

                    @Override
                    public void onFailure(MBError exception) {
                        doOnFailure();
                    }
                });
                break;
            case 3: // "groups"
                service.feedMeGroups(new DMGroupCallback() {
                    @Override
                    public void onSuccess(List<DMGroup> list) {
                        doOnGroupSuccess(DAILYMOTION_GROUP_TYPE.GROUP, null, list, null);
                    }

                    @Override
                    public void onFailure(MBError exception) {
                        doOnFailure();
                    }
                });
                break;
            case 4: // "playlists"
                service.feedMePlaylists(new PlaylistCallback() {
                    @Override
                    public void onSuccess(List<Playlist> list) {
                        doOnGroupSuccess(DAILYMOTION_GROUP_TYPE.PLAYLIST, null, null, list);
                    }

                    @Override
                    public void onFailure(MBError exception) {
                        doOnFailure();
                    }
                });
                break;
        }
    }

    /**
     * Runs only for feed type 8 with a non-null group type. feed_id is the user, group or playlist
     * ID passed in by goGroupContents. Each branch pages through videos with the same 25-item
     * offset scheme and ends in doOnSuccess or doOnFailure.
     */
    private void loadDataDailymotionGroup() {
        // load dailymotion group videos.
        switch (dm_group_type) {
            case FOLLOWING:
                // following user's videos
                service.feedUserVideos(feed_id, 25,
                        video_offset, new FeedCallback() {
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
            case GROUP:
                // group videos.
                service.feedGroupVideos(feed_id, 25,
                        video_offset, new FeedCallback() {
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
            case PLAYLIST:
                // playlist's videos.
                service.feedPlaylistVideos(feed_id, 25,
                        video_offset, new FeedCallback() {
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

    /**
     * Handles a page of videos. An empty result on the first page shows the no-item text; an empty
     * later page leaves the list as it is and removes the footer, as there is nothing more.
     */
    private void doOnSuccess(List<Video> list) {
        // The loading view is hidden on every outcome, including an empty later page.
        rl_loading.setVisibility(View.GONE);

        if (list == null || list.size() == 0) {
            if (video_offset == 1) {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
                tv_guide.setVisibility(View.GONE);
            } else {
                lv_feeds.removeFooterView(footer_load_view);
            }
            return;
        }

        tv_no_item.setVisibility(View.GONE);
        lv_feeds.setVisibility(View.VISIBLE);
        tv_guide.setVisibility(View.GONE);

        // A page of 25 or fewer items counts as the last one and removes the footer. A longer
        // response means more pages remain, and the footer is added only on the first page,
        // because on later pages it is already there. Example: 26 items on page one add the footer
        // and show 25; 10 items at offset 51 remove it.
        if (list.size() <= 25) {
            lv_feeds.removeFooterView(footer_load_view);
        } else {
            if (video_offset == 1) {
                lv_feeds.addFooterView(footer_load_view);
            }
        }

        // Caps each page at 25 so the placeholder the parser adds when more pages remain is not
        // shown.
        for (int i = 0; i < Math.min(25, list.size()); i++) {
            if (list_video != null) {
                list_video.add(list.get(i));
            }
        }

        // The first page builds the adapter over the shared list_video. Later pages only notify it
        // and bring back the load-more text that the click handler hid.
        if (video_offset == 1) {
            video_adapter = new ListViewAdapterVideo(this, list_video, folder_id);
            lv_feeds.setAdapter(video_adapter);
        } else {
            video_adapter.notifyDataSetChanged();
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
        }
    }

    /**
     * Only the list matching type is read, and the other two arrive as null. A null or empty list
     * sets no adapter and shows the no-item text in place of the list.
     */
    private void doOnGroupSuccess(DAILYMOTION_GROUP_TYPE type, List<DMUser> followings, List<DMGroup> groups, List<Playlist> playlists) {
        rl_loading.setVisibility(View.GONE);
        tv_guide.setVisibility(View.GONE);

        boolean isEmpty = true;
        switch (type) {
            case FOLLOWING:
                isEmpty = followings == null || followings.size() == 0;
                if (!isEmpty) {
                    lv_feeds.setAdapter(new FollowingAdapter(this, followings));
                }
                break;
            case GROUP:
                isEmpty = groups == null || groups.size() == 0;
                if (!isEmpty) {
                    lv_feeds.setAdapter(new GroupAdapter(this, groups));
                }
                break;
            case PLAYLIST:
                isEmpty = playlists == null || playlists.size() == 0;
                if (!isEmpty) {
                    lv_feeds.setAdapter(new PlaylistAdapter(this, playlists));
                }
                break;
        }
        tv_no_item.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lv_feeds.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * On the first page the loading view gives way to the no-item text. On a later page the offset
     * goes back, so the next tap asks for the failed page again. The load-more text is always
     * restored so the user can tap again.
     */
    private void doOnFailure() {
        if (video_offset == 1) {
            rl_loading.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.VISIBLE);
            lv_feeds.setVisibility(View.GONE);
        } else {
            // Example: a tap raises the offset from 26 to 51. If that page fails, it drops back to
            // 26, and the next tap asks for 51 again.
            video_offset -= 25;
        }
        tv_load_more.setVisibility(View.VISIBLE);
        progress_load_more.setVisibility(View.GONE);
    }

    // /////////////////////////// Dailymotion lists. /////////////////////////

    private class ListContent {
        /**
         * View holder shared by all three adapters. Each row view inflated from
         * item_subscription_view keeps one in its tag, so recycled rows skip the findViewById
         * lookups.
         */
        LinearLayout ll_item;
        VideoThumbView videothumview;
        TextView tv_title_album;
    }

    // playlist adapter.
    private class PlaylistAdapter extends BaseAdapter {
        /**
         * The list passed in is kept as is. A null list counts as empty in getCount.
         */
        private List<Playlist> items;
        private Context mContext;

        public PlaylistAdapter(Context context, List<Playlist> list) {
            mContext = context;
            items = list;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return null and 0 for every row. Clicks do not need them,
            // because each row's own listener captures its item directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListContent holder = null;
            // A new row view is inflated only when the list offers none to recycle; otherwise the
            // holder stored in its tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_view, null);
                holder = new ListContent();
                holder.videothumview = (VideoThumbView) convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            // The listener is set again on every bind with the item at this position, so a
            // recycled row never keeps the click target of the item it showed before.
            final Playlist item = items.get(position);
            holder.tv_title_album.setText(item.getTitle());
            holder.tv_title_album.setPadding(Utils.dp2px(15.0F, mContext), 0, 0, 0);
            holder.videothumview.load(item.getPlaylistThumbLink(), item.getPlaylistID());
            holder.videothumview.setPadding(0, 0, 0, 0);
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appending "" turns the playlist ID into the String Feed_ID of the new
                    // screen, which then loads that playlist's videos through
                    // loadDataDailymotionGroup.
                    goGroupContents(item.getTitle(), item.getPlaylistID() + "", DAILYMOTION_GROUP_TYPE.PLAYLIST);
                }
            });
            return convertView;
        }
    }

    // following adapter.
    private class FollowingAdapter extends BaseAdapter {
        /**
         * Uses the same holder, row layout and binding steps as PlaylistAdapter. Rows show
         * followed users, and a tap opens that user's videos.
         */
        private List<DMUser> items;
        private Context mContext;

        public FollowingAdapter(Context context, List<DMUser> list) {
            mContext = context;
            items = list;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListContent holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_view, null);
                holder = new ListContent();
                holder.videothumview = (VideoThumbView) convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            final DMUser item = items.get(position);

            holder.tv_title_album.setText(item.getUserDisplayName());
            holder.tv_title_album.setPadding(Utils.dp2px(15.0F, mContext), 0, 0, 0);
            holder.videothumview.load(item.getUserThumbLink(), item.getUserID());
            holder.videothumview.setPadding(0, 0, 0, 0);
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goGroupContents(item.getUserDisplayName(), item.getUserID() + "", DAILYMOTION_GROUP_TYPE.FOLLOWING);
                }
            });
            return convertView;
        }
    }

    // group adapter.
    private class GroupAdapter extends BaseAdapter {
        /**
         * Uses the same holder, row layout and binding steps as PlaylistAdapter. Rows show groups,
         * and a tap opens that group's videos.
         */
        private List<DMGroup> items;
        private Context mContext;

        public GroupAdapter(Context context, List<DMGroup> list) {
            mContext = context;
            items = list;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListContent holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_view, null);
                holder = new ListContent();
                holder.videothumview = (VideoThumbView) convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            final DMGroup item = items.get(position);

            holder.tv_title_album.setText(item.getGroupName());
            holder.tv_title_album.setPadding(Utils.dp2px(15.0F, mContext), 0, 0, 0);
            holder.videothumview.load(item.getGroupThumbLink(), item.getGroupID());
            holder.videothumview.setPadding(0, 0, 0, 0);
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goGroupContents(item.getGroupName(), item.getGroupID() + "", DAILYMOTION_GROUP_TYPE.GROUP);
                }
            });
            return convertView;
        }
    }

    /**
     * Opens a fresh instance of this activity for one user, group or playlist. Feed_Type 8 routes
     * its loadVideoList to loadDataDailymotionGroup, the enum ordinal is decoded back in onCreate,
     * and folder_id is carried along so the new screen keeps the same folder.
     */
    private void goGroupContents(String feedName, String id, DAILYMOTION_GROUP_TYPE type) {
        Intent intentFeed = new Intent(this, DailymotionFeedContentActivity.class);
        intentFeed.putExtra("Feed_Name", feedName);
        intentFeed.putExtra("Feed_ID", id);
        intentFeed.putExtra("Feed_Type", 8);
        intentFeed.putExtra("Dailymotion_Group_Type", type.ordinal());
        intentFeed.putExtra("Folder_ID", folder_id);
        startActivity(intentFeed);
    }
}
