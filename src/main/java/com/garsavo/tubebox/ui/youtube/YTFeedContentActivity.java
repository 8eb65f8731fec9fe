/*
 * Shows one screen of YouTube content, chosen by intent extras: a paged video list, a list of
 * playlists or subscriptions, or a comment view. onCreate reads the extras and builds the views,
 * and onStart either schedules loadVideoList or, for the account feed with no stored access token,
 * runs a Google sign-in in the WebView and loads once the code is exchanged. loadVideoList sends
 * the request that matches feed_type, and every callback ends in doOnSuccess, doOnGroupSuccess or
 * doOnFailure, which switch between the loading, list and no-item views. Paging state lives in
 * video_offset: a footer tap adds 25, a failure on a later page takes 25 back, and the value 1
 * marks the first page throughout. Tapping a playlist or subscription row reopens this activity
 * with feed type 7 for that group.
 */
package com.garsavo.tubebox.ui.youtube;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.callback.SubscriptionCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.ui.videodetails.CommentView;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class YTFeedContentActivity extends BaseActivity
{
    /**
     * Visible only while the sign-in page is shown in onStart; hidden whenever content loads.
     */
    private WebView wv_webview;
    private ListView lv_feeds;
    private TextView tv_feed_title;
    private TextView tv_no_item;
    private RelativeLayout rl_loading;
    private RelativeLayout rl_content;
    private ListViewAdapterVideo video_adapter;
    /**
     * Set only when the YouTube_Group_Type extra is zero or more; it stays null otherwise, and
     * loadVideoList then requests nothing for feed type 7.
     */
    private YOUTUBE_GROUP_TYPE group_type;
    /**
     * Picks the source in loadVideoList: 0 feed, 1 category, 2 related, 3 user uploads, 4 an
     * account section, 7 playlist or subscription contents, 9 comments; any other value loads
     * nothing.
     */
    private int feed_type = 0;
    /**
     * Is -1 when the extra is absent; handed to the video adapter and passed on to group screens
     * opened from here.
     */
    private int folder_id;

    /**
     * Used as the title, and for feed type 4 also matched against the list_myaccount_name array to
     * choose the account section.
     */
    private String feed_name;
    /**
     * For type 9 it is the video ID for the comments; for the other types it is the key that the
     * chosen service call takes.
     */
    private String feed_id;

    /**
     * Collects the items of every page loaded so far; doOnSuccess appends to it and the first
     * page's adapter is built over it.
     */
    private List<Video> list_video;
    private YouTubeService service;

    /**
     * 1-based index of the first item of the current page, stepping by 25: 1, 26, 51 and so on.
     */
    private int video_offset = 1;

    private RelativeLayout rl_load_more;

    private TextView tv_load_more;

    private ProgressBar progress_load_more;

    /**
     * Footer holding the load-more control; it is added only when the first page has more than 25
     * items and removed once a page shows there is no more.
     */
    private View footer_load_view;

    private LinearLayout ll_header;

    private LinearLayout ll_main;
    private CommentView commentsView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup closes the screen instead of leaving it half built.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tb_youtube_feed);

            feed_name = getIntent().getStringExtra("Feed_Name");
            feed_id = getIntent().getStringExtra("Feed_ID");
            feed_type = getIntent().getIntExtra("Feed_Type", 0);
            folder_id = getIntent().getIntExtra("Folder_ID", -1);
            // goGroupContents stores the enum ordinal, so values()[index] turns it back into the
            // constant.
            int group_type_index = getIntent().getIntExtra("YouTube_Group_Type", -1);
            if (group_type_index >= 0)
                group_type = YOUTUBE_GROUP_TYPE.values()[group_type_index];

            wv_webview = (WebView) findViewById(R.id.webView);

            ImageView imv_back = (ImageView) findViewById(R.id.btn_left);
            imv_back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            tv_feed_title = (TextView) findViewById(R.id.tv_feed_title);
            String str_download_info;
            // With a folder given, the guide text names it: the folder is looked up by ID and its
            // title, in corner brackets, replaces "~n~".
            if (folder_id < 0)
                str_download_info = getString(R.string.click_plus_download);
            else
            {
                Folder f = DB.getInstance().getAFolderByFolderID(folder_id);
                str_download_info = getString(R.string.click_plus_download_in);
                str_download_info = str_download_info.replace("~n~", "「" + f.getTitle() + "」");
            }
            ((TextView) findViewById(R.id.tv_guide)).setText(str_download_info);

            ll_main = (LinearLayout) findViewById(R.id.ll_main);
            rl_content = (RelativeLayout) findViewById(R.id.rl_content);
            // Type 9 replaces everything in ll_main with a CommentView for the video whose ID is
            // feed_id; the list fields, list_video and service are left null for this type.
            if (feed_type == 9)
            {
                ll_main.removeAllViews();
                Video v = new Video();
                v.setType(Constants.VIDEO_TYPE.YOUTUBE);
                v.setVideoID(feed_id);
                v.setFolderID(folder_id);
                commentsView = new CommentView(this, v);
                ll_main.addView(commentsView.getView());
            }
            else
            {
                lv_feeds = (ListView) findViewById(R.id.lv_feeds);
                tv_no_item = (TextView) findViewById(R.id.tv_no_items);
                rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
                // Starting state: only the loading view shows until the first result or failure
                // arrives.
                lv_feeds.setVisibility(View.GONE);
                tv_no_item.setVisibility(View.GONE);
                tv_no_item.setText(getString(R.string.no_item));
                rl_loading.setVisibility(View.VISIBLE);

                footer_load_view = LayoutInflater.from(this).inflate(R.layout.footer_load_more, null);
                rl_load_more = (RelativeLayout) footer_load_view.findViewById(R.id.rl_load_more);
                tv_load_more = (TextView) footer_load_view.findViewById(R.id.tv_load_more);
                progress_load_more = (ProgressBar) footer_load_view.findViewById(R.id.progressBarLoadingSmall);
                // The label names a page size of 25, the same step the click handler adds and the
                // cap doOnSuccess keeps per page.
                String strLoad = getResources().getString(R.string.load_n_more).replace("~n~", "25");
                tv_load_more.setText(strLoad);
                tv_load_more.setVisibility(View.VISIBLE);
                progress_load_more.setVisibility(View.GONE);
                rl_load_more.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The label's visibility works as a guard: it is hidden while a page
                        // request is in flight, so repeated taps cannot advance the offset twice;
                        // doOnSuccess and doOnFailure show it again.
                        if (tv_load_more.getVisibility() == View.VISIBLE)
                        {
                            tv_load_more.setVisibility(View.GONE);
                            progress_load_more.setVisibility(View.VISIBLE);
                            video_offset += 25;
                            loadVideoList();
                        }
                    }
                });

                // The header is added here, before any setAdapter call, so it sits above every
                // list this screen shows.
                ll_header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.header_listview_for_ad, null);
                lv_feeds.addHeaderView(ll_header);

                list_video = new ArrayList<Video>();
                service = new YouTubeService();

            }
        }
        catch (Exception e)
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        // onStart runs each time the screen becomes visible, so the steps below decide whether a
        // load is needed again.
        try
        {
            super.onStart();

            Random rd = new Random();
            if (rd.nextInt(100) < 90)     //show ads 90% of the time
                AdMob.startAdmob();

            String ytAccessToken = App.getInstance().getConfig().getYouTubeAccessToken();
            // Content loads directly unless this is the account feed (type 4) with no stored
            // token; only that case goes through sign-in.
            if ((ytAccessToken != null && !ytAccessToken.equals("")) || feed_type != 4)
            {
                wv_webview.setVisibility(View.GONE);
                rl_content.setVisibility(View.VISIBLE);
                // Comments reload on every start, while list types load only when nothing is
                // loaded yet, so coming back from another screen keeps the list and its paging
                // position.
                if (feed_type == 9)
                {
                    // The load is posted with a 100 ms delay on the view, so it runs on the main
                    // thread after onStart has returned.
                    ll_main.postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            loadVideoList();
                        }
                    }, 100);

                }
                else
                    if (list_video == null || list_video.size() == 0)
                        lv_feeds.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                loadVideoList();
                            }
                        }, 100);

            }
            else
            {
                // My account without a token: sign in through Google OAuth first
                CookieSyncManager.createInstance(this);
                // All cookies are removed so the sign-in page opens without an earlier Google
                // session.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                String url = "https://accounts.google.com/o/oauth2/auth";
                // The form body asks for an authorization code (response_type=code) with offline
                // access, using the out-of-band redirect URI, so the code is shown to the user
                // rather than sent to a web address.
                String strPostData = String.format("client_id=%s&redirect_uri=%s&scope=https://gdata.youtube.com&response_type=code&access_type=offline", "YOUR_CLIENT_ID.apps.googleusercontent.com", "urn:ietf:wg:oauth:2.0:oob");
                tv_feed_title.setText("YouTube");
                wv_webview.setVisibility(View.VISIBLE);
                rl_content.setVisibility(View.GONE);
                wv_webview.postUrl(url, EncodingUtils.getBytes(strPostData, "base64"));
                wv_webview.getSettings().setJavaScriptEnabled(true);
                // Each finished page is checked; nothing happens until a page title contains
                // "Success".
                wv_webview.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // The auth code is delivered in the page title, e.g. "Success code=..."
                        String strTitle = view.getTitle();
                        if (strTitle != null && strTitle.contains("Success"))
                        {
                            wv_webview.setVisibility(View.GONE);
                            // Traced with a title of "Success code=abc": splitting on spaces gives
                            // "code=abc" as the second part, and splitting that on "=" gives "abc"
                            // as the code.
                            String titleParts[] = strTitle.split(" ");
                            String codeParts[] = titleParts[1].split("=");
                            if (codeParts[1] != null)
                            {
                                String authCode = codeParts[1];
                                // The code is exchanged for an access token; success goes straight
                                // to loadVideoList, which for type 4 goes on to loadDataMyAccount.
                                service.getAccessToken(authCode, new APICallback()
                                {

                                    @Override
                                    public void onSuccess()
                                    {
                                        loadVideoList();
                                    }

                                    @Override
                                    public void onFailure(MBError error)
                                    {
                                        Log.d("DEBUG", "" + error.getMessage());
                                        // The content comes back with its failure state.
                                        rl_content.setVisibility(View.VISIBLE);
                                        doOnFailure();
                                    }
                                });
                            }
                        }
                    }
                });
            }

        }
        catch (Exception e)
        {
            finish();
        }
    }

    /**
     * Sends the request for the current feed_type at the current video_offset; it is used for the
     * first page, for each load-more tap and after sign-in. Paged calls ask for 26 items, one more
     * than a page, so doOnSuccess can tell whether another page exists.
     */
    private void loadVideoList()
    {
        tv_feed_title.setText(feed_name);
        rl_content.setVisibility(View.VISIBLE);
        switch (feed_type)
        {
            case 0:

                // Arguments are the feed key, the item count 26 and the 1-based start index; the
                // other paged calls below take the same values.
                service.feed(feed_id, 26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 1:
                service.feedCategory(feed_id, 26, video_offset, new FeedCallback()
                {

                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 2:
                service.feedRelated(feed_id, 26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 3:
                service.feedUserUploads(feed_id, 26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }
                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 4:
                loadDataMyAccount();
                break;

            case 7:
                // Without a group type nothing is requested, so the loading view stays up.
                if (group_type != null)
                    loadDataYouTubeGroup();
                break;

            case 9:
                // The comment view loads on its own; none of the list callbacks below take part.
                commentsView.startLoad();
                break;

            default:
                break;
        }

    }

    /**
     * Picks the account section by the position of feed_name in the list_myaccount_name array, so
     * the array's order must match the cases below. A name not in the array leaves -1, which falls
     * to default: nothing is requested and the loading view stays.
     */
    private void loadDataMyAccount()
    {
        String[] mCategories = getResources().getStringArray(R.array.list_myaccount_name);
        int chosenActivity = -1;
        for (int i = 0; i < mCategories.length; i++)
        {
            if (feed_name.equals(mCategories[i].toString()))
            {
                chosenActivity = i;
                break;
            }
        }
        switch (chosenActivity)
        {
            case 0: //Favourites
                service.getFavourite(26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 1: //Watch later
                service.getWatchLater(26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 2: //Watch History
                service.getWatchedHistory(26, video_offset, new FeedCallback()
                {

                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 3: //Recommended Videos
                service.getRecommendVideo(26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 4: //My Upload Videos
                service.getUploadVideo(26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 5: //My PlayList
                // Playlists and subscriptions are fetched without count or offset and go to
                // doOnGroupSuccess, so those screens have no paging; their rows open a type 7
                // screen.
                service.getUserPlaylists(new PlaylistCallback()
                {

                    @Override
                    public void onSuccess(List<Playlist> list)
                    {
                        doOnGroupSuccess(YOUTUBE_GROUP_TYPE.PLAYLIST, list, null);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 6: //My Subscription
                service.getSubcriptions(new SubscriptionCallback()
                {
                    @Override
                    public void onSuccess(List<Subcription> list)
                    {
                        doOnGroupSuccess(YOUTUBE_GROUP_TYPE.SUBSCRIPTION, null, list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;

            case 7: //New Subscription Videos
                service.getNewSubcriptionsVideo(26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }

                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });

                break;

            default:
                break;

        }

    }

    /**
     * Loads the contents of one playlist or subscription opened from a group list;
     * getSinglePlayListContent takes the count and offset before the ID, while
     * getSubcriptionsContent takes the ID first.
     */
    private void loadDataYouTubeGroup()
    {
        switch (group_type)
        {
            case PLAYLIST:
                service.getSinglePlayListContent(26, video_offset, feed_id, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }
                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;
            case SUBSCRIPTION:
                service.getSubcriptionsContent(feed_id, 26, video_offset, new FeedCallback()
                {
                    @Override
                    public void onSuccess(List<Video> list)
                    {
                        doOnSuccess(list);
                    }
                    @Override
                    public void onFailure(MBError exception)
                    {
                        doOnFailure();
                    }
                });
                break;
        }
    }

    /**
     * Shared handler for paged video results. Example: the first call at offset 1 returns 26
     * items, so the footer is added and 25 are shown; a tap sets the offset to 26; that call
     * returns 10 items, so the footer is removed and all 10 are appended, 35 in total.
     */
    private void doOnSuccess(List<Video> list)
    {
        rl_loading.setVisibility(View.GONE);

        if (list == null || list.size() == 0)
        {
            // An empty page shows the no-item text only on the first page. On later pages the list
            // already shown stays as it is and the footer goes, as there is nothing more.
            if (video_offset == 1)
            {
                tv_no_item.setVisibility(View.VISIBLE);
                lv_feeds.setVisibility(View.GONE);
            }
            else
                lv_feeds.removeFooterView(footer_load_view);
            return;
        }
        tv_no_item.setVisibility(View.GONE);
        lv_feeds.setVisibility(View.VISIBLE);

        // 26 items are requested; more than 25 means another page exists
        if (list.size() <= 25)
        {
            lv_feeds.removeFooterView(footer_load_view);
        }
        else if (video_offset == 1)
        {
            lv_feeds.addFooterView(footer_load_view);
        }

        // Only the first 25 items are kept; the 26th just signals more and comes back as the first
        // item of the next page. At offset 1 items 1 to 26 arrive and 1 to 25 are kept; the next
        // call at offset 26 starts with item 26.
        for (int i = 0; i < Math.min(25, list.size()); i++)
        {
            if (list_video != null)
                list_video.add(list.get(i));
        }

        // The first page builds the adapter and sets it on the list; later pages call
        // notifyDataSetChanged on that adapter instead.
        if (video_offset == 1)
        {
            video_adapter = new ListViewAdapterVideo(YTFeedContentActivity.this, list_video, folder_id);
            lv_feeds.setAdapter(video_adapter);
        }
        else
        {
            video_adapter.notifyDataSetChanged();
            // Brings back the label that the click handler hid, so the next page can be asked for.
            tv_load_more.setVisibility(View.VISIBLE);
            progress_load_more.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a whole list of playlists or subscriptions; type picks which of the two lists is read,
     * and the other argument is ignored. The list's adapter is replaced, list_video is not touched
     * and no footer is added.
     */
    private void doOnGroupSuccess(YOUTUBE_GROUP_TYPE type, List<Playlist> playlists, List<Subcription> subscriptions)
    {
        rl_loading.setVisibility(View.GONE);
        boolean isEmpty = true;
        switch (type)
        {
            case PLAYLIST:
                isEmpty = (playlists == null || playlists.size() == 0);
                if (!isEmpty)
                    lv_feeds.setAdapter(new PlayListAdapter(this, playlists));
                break;

            case SUBSCRIPTION:
                isEmpty = (subscriptions == null || subscriptions.size() == 0);
                if (!isEmpty)
                    lv_feeds.setAdapter(new SubscriptionAdapter(this, subscriptions));
                break;
        }
        tv_no_item.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lv_feeds.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void doOnFailure()
    {
        // On the first page the loading view is swapped for the no-item text; on a later page the
        // offset goes back, so the next tap asks for the failed page again. On any page the
        // "load more" label comes back, so it can be tapped again.
        if (video_offset == 1)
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

    /**
     * Passed to the next screen as its ordinal in the YouTube_Group_Type extra and rebuilt from it
     * in onCreate.
     */
    private enum YOUTUBE_GROUP_TYPE
    {
        PLAYLIST, SUBSCRIPTION;
    }

    /**
     * Opens a new instance of this activity with feed type 7 for one group, passing on folder_id
     * so the new screen uses the same folder.
     */
    private void goGroupContents(String name, String id, YOUTUBE_GROUP_TYPE group_type)
    {
        Intent intent_feed = new Intent(this, YTFeedContentActivity.class);
        intent_feed.putExtra("Feed_Name", name);
        intent_feed.putExtra("Feed_ID", id);
        intent_feed.putExtra("Feed_Type", 7);
        intent_feed.putExtra("YouTube_Group_Type", group_type.ordinal());
        intent_feed.putExtra("Folder_ID", folder_id);
        startActivity(intent_feed);
    }

    /**
     * Rows for the user's playlists; each row opens that playlist's videos. getItem returns the
     * position and getItemId always 0, so rows are read from items in getView.
     */
    private class PlayListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<Playlist> items;

        public PlayListAdapter(Context context, List<Playlist> list)
        {
            mInflater = LayoutInflater.from(context);
            items = list;
        }

        @Override
        public int getCount()
        {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        private class ListContent
        {
            ImageView imv_album;
            TextView tv_title_album;
            LinearLayout ll_item;
        }

        /**
         * Rows are reused through the tag holder; the title and click listener are set again on
         * every call so a reused row never keeps another playlist's data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListContent holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_textview_image, null);
                holder = new ListContent();
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.imv_album = (ImageView) convertView.findViewById(R.id.imv_album);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ListContent) convertView.getTag();
            }

            final Playlist item = items.get(position);
            holder.tv_title_album.setText(item.getTitle());
            holder.imv_album.setPadding(5, 5, 5, 5);
            holder.ll_item.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    goGroupContents(item.getTitle(), item.getPlaylistID(), YOUTUBE_GROUP_TYPE.PLAYLIST);
                }
            });
            return convertView;
        }
    }

    /**
     * Rows for the user's subscriptions, each with a thumbnail view; each row opens that
     * subscription's videos. getItem and getItemId behave as in the playlist adapter.
     */
    private class SubscriptionAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private List<Subcription> items;

        public SubscriptionAdapter(Context context, List<Subcription> list)
        {
            mInflater = LayoutInflater.from(context);
            items = list;
        }

        @Override
        public int getCount()
        {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        private class ListContent
        {
            VideoThumbView videothumview;
            TextView tv_title_album;
            LinearLayout ll_item;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListContent holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_subscription_view, null);
                holder = new ListContent();
                holder.videothumview = (VideoThumbView) convertView.findViewById(R.id.imthumb_image);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);

                // Made visible once when the row is first inflated; reused rows keep that state.
                holder.videothumview.setVisibility(View.VISIBLE);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ListContent) convertView.getTag();
            }

            final Subcription item = items.get(position);
            holder.tv_title_album.setText(item.getmUserName());

            holder.tv_title_album.setPadding(15, 0, 0, 0);
            // Loads the thumbnail from the item's link and ID on every bind, since a reused row
            // may still show another item's image.
            holder.videothumview.load(item.getmLink(), item.getmId());
            holder.videothumview.setPadding(0, 0, 0, 0);

            holder.ll_item.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The user name is passed as both title and ID, so loadDataYouTubeGroup sends
                    // the user name as feed_id to getSubcriptionsContent.
                    goGroupContents(item.getmUserName(), item.getmUserName(), YOUTUBE_GROUP_TYPE.SUBSCRIPTION);
                }
            });
            return convertView;
        }
    }

}
