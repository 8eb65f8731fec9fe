/*
 * Shows one Vimeo feed picked by the intent extras. onCreate reads the extras and builds either a
 * paged video list with a load-more footer or, for type 9, a comment view. onStart schedules
 * loadVideoList, which sends the request for the feed type to VimeoService. Paged video results
 * come back through videoCallback and are appended to list_video, the list the adapter is built
 * on, while the account lists come back through groupCallback as GroupItem rows. video_offset
 * carries the paging state between the load-more tap, the success handler and the failure handler,
 * and a tapped account row opens a new instance of this activity for that entry.
 */
package com.garsavo.tubebox.ui.vimeo;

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
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.VimeoCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.VMAlbum;
import com.garsavo.tubebox.data.VMChannel;
import com.garsavo.tubebox.data.VMFollowing;
import com.garsavo.tubebox.data.VMGroup;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.ui.videodetails.CommentView;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shows one feed chosen by the Feed_Type extra: 1 category videos, 2 related (the author's)
 * videos, 4 account data, 5 channel videos, 8 a channel, group, following or album, 9 comments
 * only. Video feeds load 25 items per page.
 */
public class VimeoFeedContentActivity extends BaseActivity {
    /**
     * Vimeo pages by number (VimeoService sends offset / limit + 1), so every video request asks
     * for exactly this many items: offsets 1, 26, 51... then map to pages 1, 2, 3...
     */
    private static final int VIDEO_PER_LOAD = 25;

    private RelativeLayout rl_content;
    private RelativeLayout rl_loading;

    private TextView tv_feed_title;
    private TextView tv_guide;
    private ListView lv_feeds;
    /**
     * Inflated once; attached to the list only with a first page that has more pages after it, and
     * removed when there are no more pages.
     */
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
     * 0 when the extra is missing, which matches no case in loadVideoList, so nothing is
     * requested.
     */
    private int feed_type = 0;
    /**
     * -1 means no target folder; the guide text, the adapter and the child screens all follow this
     * value.
     */
    private int folder_id;
    private ListViewAdapterVideo video_adapter;
    /**
     * The adapter keeps this same list, so appending to it and notifying the adapter is enough to
     * show a new page.
     */
    private List<Video> list_video;
    /**
     * One-based offset of the page to request: 1, 26, 51... Every branch reads the value 1 as
     * "first page", where the adapter is built and empty results show the no-item text.
     */
    private int video_offset = 1;
    /**
     * Stays null for type 9, which loads through its CommentView.
     */
    private VimeoService service;
    private CommentView commentsView;

    private VIMEO_GROUP_TYPE vm_group_type;

    /**
     * Chooses which list a type 8 feed opens. It is passed between instances of this activity by
     * ordinal.
     */
    private enum VIMEO_GROUP_TYPE {
        CHANNEL,
        GROUP,
        FOLLOWING,
        ALBUM
    }

    // Every paged video request of this screen reports here.
    private final FeedCallback videoCallback = new FeedCallback() {
        @Override
        public void onSuccess(List<Video> list) {
            // Paged results from every video feed type end here.
            doOnSuccess(list);
        }

        @Override
        public void onFailure(MBError exception) {
            doOnFailure();
        }
    };

    // The account lists report here; each request calls only the success method of its own kind.
    private final VimeoCallback groupCallback = new VimeoCallback() {
        @Override
        public void onChannelSuccess(List<VMChannel> list) {
            // Each account list is turned into the same GroupItem form, so one adapter serves all
            // four kinds; numeric ids are turned into strings to go out as Feed_ID.
            List<GroupItem> items = new ArrayList<>();
            for (VMChannel item : list) {
                items.add(new GroupItem(item.getChannelTitle(), item.getThumbLink(), item.getChannelID()));
            }
            doOnGroupSuccess(VIMEO_GROUP_TYPE.CHANNEL, items);
        }

        @Override
        public void onGroupSuccess(List<VMGroup> list) {
            List<GroupItem> items = new ArrayList<>();
            for (VMGroup item : list) {
                items.add(new GroupItem(item.getGroupTitle(), item.getThumbLink(), item.getGroupID() + ""));
            }
            doOnGroupSuccess(VIMEO_GROUP_TYPE.GROUP, items);
        }

        @Override
        public void onFollowingSuccess(List<VMFollowing> list) {
            List<GroupItem> items = new ArrayList<>();
            for (VMFollowing item : list) {
                // The user name is what getUserVideos sends as user_id.
                items.add(new GroupItem(item.getDisplayName(), item.getThumbLink(), item.getFollowCode()));
            }
            doOnGroupSuccess(VIMEO_GROUP_TYPE.FOLLOWING, items);
        }

        @Override
        public void onAlbumSuccess(List<VMAlbum> list) {
            List<GroupItem> items = new ArrayList<>();
            for (VMAlbum item : list) {
                items.add(new GroupItem(item.getAlbumTitle(), item.getThumbLink(), item.getAlbumID() + ""));
            }
            doOnGroupSuccess(VIMEO_GROUP_TYPE.ALBUM, items);
        }

        @Override
        public void onFailure(MBError error) {
            doOnFailure();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup ends the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tb_youtube_feed);

            // get values from intent.
            feed_name = getIntent().getStringExtra("Feed_Name");
            feed_id = getIntent().getStringExtra("Feed_ID");
            feed_type = getIntent().getIntExtra("Feed_Type", 0);
            folder_id = getIntent().getIntExtra("Folder_ID", -1);
            // -1 when absent; only type 8 screens opened by goGroupContents carry it.
            int ordinal = getIntent().getIntExtra("Vimeo_Group_Type", -1);
            if (ordinal >= 0) {
                // The extra holds the ordinal written by goGroupContents, so the enum order must
                // not change.
                vm_group_type = VIMEO_GROUP_TYPE.values()[ordinal];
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

            if (folder_id < 0) {
                guide = getString(R.string.click_plus_download);
            } else {
                Folder f = DB.getInstance().getAFolderByFolderID(folder_id);
                guide = getString(R.string.click_plus_download_in);
                // Puts the folder title in corner brackets in place of the "~n~" placeholder.
                guide = guide.replace("~n~", "「" + f.getTitle() + "」");
            }
            // The guide is hidden again by onStart and loadVideoList once loading begins.
            tv_guide.setText(guide);

            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            rl_content = (RelativeLayout) findViewById(R.id.rl_content);

            // Type 9 swaps the whole layout for a comment view, so the list views, footer,
            // list_video and service below stay null for this feed type.
            if (feed_type == 9) {
                // only displays comments.
                ll_main.removeAllViews();
                Video v = new Video();
                v.setType(Constants.VIDEO_TYPE.VIMEO);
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

                // Inflated without a parent so it can be added as a list footer later.
                footer_load_view = LayoutInflater.from(this).inflate(R.layout.footer_load_more, null);
                rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
                tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
                progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
                // The footer text shows the page size, for example "~n~" becomes 25.
                String strLoad = getResources().getString(R.string.load_n_more).replace("~n~", String.valueOf(VIDEO_PER_LOAD));
                tv_load_more.setText(strLoad);

                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);

                // set action of loading more.
                rl_load_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The text is hidden while a page is loading, so a second tap in that time
                        // sends no duplicate request.
                        if (tv_load_more.getVisibility() == View.VISIBLE) {
                            tv_load_more.setVisibility(View.GONE);
                            progress_load_more.setVisibility(View.VISIBLE);
                            // Moves to the next page, e.g. 1 becomes 26.
                            video_offset += VIDEO_PER_LOAD;
                            // Sends the next page request for the same feed type, with the new
                            // offset.
                            loadVideoList();
                        }
                    }
                });
                // Added before any adapter is set, as ListView required on older Android releases.
                ll_header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_listview_for_ad, null);
                lv_feeds.addHeaderView(ll_header);

                list_video = new ArrayList<>();
                service = new VimeoService();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // nextInt(100) gives 0 to 99, so ads start on about 90 of every 100 starts.
            if (new Random().nextInt(100) < 90) {
                AdMob.startAdmob();
            }

            // The token is read on every start, so signing in between starts lets an account feed
            // load.
            String accessToken = App.getInstance().getConfig().getVimeoAccessToken();
            // The sign-in runs before an account feed is opened; without a token nothing loads.
            if (feed_type == 4 && (accessToken == null || accessToken.equals(""))) {
                return;
            }
            // The web view is hidden and the content shown whenever loading goes ahead.
            wv_webview.setVisibility(View.GONE);
            rl_content.setVisibility(View.VISIBLE);
            tv_guide.setVisibility(View.GONE);

            // Type 9 loads on every start. Other types load only while list_video is empty, so
            // coming back to a filled video list does not reload it. Account lists never fill
            // list_video, so they are requested again on each start.
            if (feed_type == 9) {
                // Posted through the view, so the load runs on the main thread 100 ms after
                // onStart returns.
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

    private void loadVideoList() {
        // The title is set again on every page load.
        tv_feed_title.setText(feed_name);

        rl_content.setVisibility(View.VISIBLE);
        tv_guide.setVisibility(View.GONE);

        switch (feed_type) {
            case 1:
                // load category's videos.
                service.feedVimeoCategory(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 2:
                // related videos are the author's videos; feed_id is the author's id.
                service.getUserVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 4:
                // load user account related values.
                loadDataMyAccount();
                break;
            case 5:
                // the first category row is a channel, e.g. "staffpicks".
                service.feedChannelVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 8:
                // Type 8 loads nothing without a group type from the intent.
                if (vm_group_type != null) {
                    loadDataVimeoGroup();
                }
                break;
            case 9:
                // commentsView exists only for type 9, which onCreate sets up.
                commentsView.startLoad();
                break;
        }
    }

    private void loadDataMyAccount() {
        // feed_id must equal one of the entries of the account id array; its index picks the
        // request. With no match nothing is sent and the loading view stays up.
        String[] mCategories = getResources().getStringArray(R.array.list_vimeo_myaccount_id);
        int indexAction = -1;
        for (int i = 0; i < mCategories.length; i++) {
            if (feed_id.equals(mCategories[i])) {
                indexAction = i;
                break;
            }
        }
        // Every account request is made for the signed-in user's id from the config.
        String userID = App.getInstance().getConfig().getVimeoUserID();
        // Indexes 0 to 2 are video feeds of the signed-in user. Indexes 3 to 6 load lists that
        // open as type 8 feeds when tapped.
        switch (indexAction) {
            case 0: // "videos"
                service.getUserVideos(userID, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 1: // "likes"
                service.getUserLikeVideos(userID, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 2: // "watch_later"
                service.getUserWatchLaterVideos(userID, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case 3: // "channels"
                service.getUserChannels(userID, groupCallback);
                break;
            case 4: // "groups"
                service.getUserGroups(userID, groupCallback);
                break;
            case 5: // "contacts"
                service.getUserFollowings(userID, groupCallback);
                break;
            case 6: // "albums"
                service.getUserAlbums(userID, groupCallback);
                break;
        }
    }

    private void loadDataVimeoGroup() {
        // load vimeo group videos.
        switch (vm_group_type) {
            case CHANNEL:
                service.feedChannelVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case GROUP:
                service.feedGroupVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case FOLLOWING:
                // following user's videos
                service.getUserVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
            case ALBUM:
                service.getAlbumVideos(feed_id, VIDEO_PER_LOAD, video_offset, videoCallback);
                break;
        }
    }

    /**
     * Handles a page of videos. An empty result on the first page shows the no-item text; an empty
     * later page leaves the list as it is and removes the footer, as there is nothing more.
     */
    private void doOnSuccess(List<Video> list) {
        // Hiding the loading view first means both the empty and the filled branches leave it
        // hidden.
        rl_loading.setVisibility(View.GONE);

        if (list == null || list.size() == 0) {
            if (video_offset == 1) {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
                tv_guide.setVisibility(View.GONE);
            } else {
                // Later pages have nothing more to fetch, so the footer is removed while the rows
                // already shown stay.
                lv_feeds.removeFooterView(footer_load_view);
            }
            return;
        }

        tv_no_item.setVisibility(View.GONE);
        lv_feeds.setVisibility(View.VISIBLE);
        tv_guide.setVisibility(View.GONE);

        // The parser appends placeholder videos up to 26 items when more pages remain, so only
        // more than 25 items keeps the footer.
        if (list.size() <= VIDEO_PER_LOAD) {
            lv_feeds.removeFooterView(footer_load_view);
        } else {
            // The footer is added only with the first page so later pages do not attach it a
            // second time.
            if (video_offset == 1) {
                lv_feeds.addFooterView(footer_load_view);
            }
        }

        // Caps each page at 25 so the placeholder that marks a further page is not shown.
        for (int i = 0; i < Math.min(VIDEO_PER_LOAD, list.size()); i++) {
            if (list_video != null) {
                list_video.add(list.get(i));
            }
        }

        // The first page builds the adapter around list_video. Later pages only append to that
        // same list and notify the adapter.
        if (video_offset == 1) {
            video_adapter = new ListViewAdapterVideo(this, list_video, folder_id);
            lv_feeds.setAdapter(video_adapter);
        } else {
            // Called after the new rows are appended to list_video.
            video_adapter.notifyDataSetChanged();
            // Restores the load-more text for the next tap.
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the rows of one account list. A tapped row opens that entry as a new type 8 feed.
     */
    private void doOnGroupSuccess(VIMEO_GROUP_TYPE type, List<GroupItem> items) {
        rl_loading.setVisibility(View.GONE);
        tv_guide.setVisibility(View.GONE);

        // An empty list sets no adapter and shows the no-item text instead.
        boolean isEmpty = items.size() == 0;
        if (!isEmpty) {
            lv_feeds.setAdapter(new GroupAdapter(this, type, items));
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
        // groupCallback failures come here as well; account lists never change the offset, so they
        // take the first-page branch.
        if (video_offset == 1) {
            rl_loading.setVisibility(View.GONE);
            tv_no_item.setVisibility(View.VISIBLE);
            lv_feeds.setVisibility(View.GONE);
        } else {
            // Going back one page means the next tap asks again for the page that failed: 26 goes
            // back to 1, and the tap sends 26 once more.
            video_offset -= VIDEO_PER_LOAD;
        }
        // On the first page the footer is not attached yet, so this only resets its state for
        // later.
        tv_load_more.setVisibility(View.VISIBLE);
        progress_load_more.setVisibility(View.GONE);
    }

    // /////////////////////////// Vimeo lists. /////////////////////////

    // One row of an account list: a channel, group, following or album.
    private static class GroupItem {
        final String title;
        final String thumbLink;
        /**
         * Sent as Feed_ID when the row is opened, and also passed to the thumbnail view.
         */
        final String id;

        GroupItem(String title, String thumbLink, String id) {
            this.title = title;
            this.thumbLink = thumbLink;
            this.id = id;
        }
    }

    /**
     * The row's views, kept in the row's tag so a recycled row skips the findViewById calls.
     */
    private class ListContent {
        LinearLayout ll_item;
        VideoThumbView videothumview;
        TextView tv_title_album;
    }

    // channel, group, following and album adapter.
    private class GroupAdapter extends BaseAdapter {
        private List<GroupItem> items;
        private VIMEO_GROUP_TYPE type;
        private Context mContext;

        public GroupAdapter(Context context, VIMEO_GROUP_TYPE type, List<GroupItem> list) {
            mContext = context;
            this.type = type;
            items = list;
        }

        @Override
        public int getCount() {
            // A null list counts as no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Row clicks go through ll_item, so the list needs no item objects or ids.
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
                // The row is inflated without a parent, which the InflateParams suppression above
                // allows.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_subscription_view, null);
                holder = new ListContent();
                holder.videothumview = (VideoThumbView) convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            } else {
                holder = (ListContent) convertView.getTag();
            }

            final GroupItem item = items.get(position);
            holder.tv_title_album.setText(item.title);
            // The title padding is given in dp and turned into pixels for the screen.
            holder.tv_title_album.setPadding(Utils.dp2px(15.0F, mContext), 0, 0, 0);
            // A following's picture is a portrait, so it falls back to the avatar image.
            holder.videothumview.load(item.thumbLink, item.id, type == VIMEO_GROUP_TYPE.FOLLOWING);
            holder.videothumview.setPadding(0, 0, 0, 0);
            // The listener is set again on every bind, because recycled rows must open the item
            // now shown, not the one first bound.
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goGroupContents(item.title, item.id, type);
                }
            });
            return convertView;
        }
    }

    /**
     * Opens a new instance of this activity as feed type 8, carrying the group type by ordinal and
     * keeping the current download folder.
     */
    private void goGroupContents(String feedName, String id, VIMEO_GROUP_TYPE type) {
        Intent intentFeed = new Intent(this, VimeoFeedContentActivity.class);
        intentFeed.putExtra("Feed_Name", feedName);
        intentFeed.putExtra("Feed_ID", id);
        intentFeed.putExtra("Feed_Type", 8);
        // The receiver turns this ordinal back into the enum through values().
        intentFeed.putExtra("Vimeo_Group_Type", type.ordinal());
        // Carrying the folder id keeps downloads from the child screen in the same folder, and the
        // guide text there names it.
        intentFeed.putExtra("Folder_ID", folder_id);
        startActivity(intentFeed);
    }
}
