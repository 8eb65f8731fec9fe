/*
 * Builds a scrollable list of YouTube feed entries for a YouTubeActivity and opens the chosen
 * feed. The constructor picks parallel name and ID string arrays by feed type, inflates the layout
 * and attaches an adapter that draws one row per name. Tapping a row stores its index in
 * selectedPosition, then either opens YTFeedContentActivity directly or, for the account feed with
 * no stored access token, shows a login dialog whose success callback opens it. goFeedContent
 * reads both arrays at that stored index, so they must be the same length and the index must be
 * set first.
 */
package com.garsavo.tubebox.ui.youtube;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.util.Utils;

public class YTFeaturedCategoriesView {

    private View view;
    private ListView mListView;
    private String[] mCategories;
    private String[] mCategoriesID;
    /**
     * Filled only for feed type 4, with eight icons indexed by row, so the account name array must
     * not be longer than eight or binding a row would index past the end.
     */
    private int[] mCategoriesIcon;
    /**
     * Selects the arrays in the switch below and is passed on as "Feed_Type"; values other than 1
     * and 4 get the same arrays as 0.
     */
    private int feed_type = 0;
    /**
     * Kept as a field because the login callback runs later and must still know which row was
     * tapped.
     */
    private int selectedPosition;
    private YouTubeActivity activity;

    public YTFeaturedCategoriesView(YouTubeActivity main, int typeYT) {
        // Any exception during setup is only shown as a short toast, so the view or arrays may
        // stay null afterwards.
        try {
            activity = main;
            feed_type = typeYT;
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.yt_category_view, null, false);
            view.setClickable(true);

            switch (feed_type){
                case 0:
                    mCategories = activity.getResources().getStringArray(R.array.list_featured_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_featured_id);
                    break;
                case 1:
                    mCategories = activity.getResources().getStringArray(R.array.list_categories_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_categories_id);
                    break;
                case 4:
                    mCategories = activity.getResources().getStringArray(R.array.list_myaccount_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_myaccount_id);

                    // Icon order matches the account name array row by row.
                    mCategoriesIcon = new int[]{R.drawable.ic_favorite,
                            R.drawable.ic_watch_later,
                            R.drawable.ic_history,
                            R.drawable.ic_recommend,
                            R.drawable.ic_uploads,
                            R.drawable.ic_subcript,
                            R.drawable.ic_newsub,
                            R.drawable.ic_newsub};
                    break;

                default:
                    mCategories = activity.getResources().getStringArray(R.array.list_featured_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_featured_id);
                    break;
            }


            mListView = (ListView) view.findViewById(R.id.yt_category_view);
            // The adapter reads the arrays chosen above, so it is attached only after the switch.
            mListView.setAdapter(new CategoryListAdapter(activity));

        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDialogLogin() {
        Utils.showDialoglogin(activity, new FeedCallback() {
            @Override
            public void onSuccess() {
                // Runs after a successful login and opens the row saved in selectedPosition at
                // click time.
                goFeedContent();
            }
        }, Constants.VIDEO_TYPE.YOUTUBE);
    }


    private void goFeedContent(){
        Intent intentFeed = new Intent(activity, YTFeedContentActivity.class);
        intentFeed.putExtra("Feed_Name", mCategories[selectedPosition]);
        intentFeed.putExtra("Feed_ID", mCategoriesID[selectedPosition]);
        intentFeed.putExtra("Feed_Type", feed_type);
        // folder_id is read from the activity when the feed opens, not when this view is built.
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
            // Yields zero rows if setup failed before the names were loaded.
            return mCategories != null ? mCategories.length : 0;
        }

        public Object getItem(int position) {
            // Returns the position itself and every row id is 0, so rows are never looked up by
            // item or id.
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ListContent holder;

            // Inflates a row only when there is no recycled view; the holder cached in the tag
            // saves repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_textview_image, null);

                holder = new ListContent();
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_block_item);
                holder.imv_album = (ImageView) convertView.findViewById(R.id.imv_album);
                holder.tv_title_album = (TextView) convertView.findViewById(R.id.tv_title_album);
                convertView.setTag(holder);

            } else {
                holder = (ListContent) convertView.getTag();
            }

            holder.tv_title_album.setText(mCategories[position]);
            holder.imv_album.setPadding(5, 5, 5, 5);

            // Account rows show their own icon; every other feed type uses one shared album icon.
            if (feed_type == 4) {
                holder.imv_album.setImageResource(mCategoriesIcon[position]);
            } else {
                holder.imv_album.setImageResource(R.drawable.ic_album);
            }
            // The listener is set on every bind so a recycled row opens its current position
            // rather than the one it first showed.
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;

                    // Account feeds require a signed-in user; ask for login first if there is no token
                    String mAccessToken = App.getInstance().getConfig().getYouTubeAccessToken();
                    // A null or empty token blocks only feed type 4; the other feed types open
                    // without login.
                    if ((mAccessToken == null || mAccessToken.equals("")) && feed_type == 4) {
                        showDialogLogin();
                    } else {
                        goFeedContent();
                    }
                }
            });

            return convertView;
        }

        private class ListContent {
            public LinearLayout ll_item;
            public ImageView imv_album;
            public TextView tv_title_album;
        }
    }

    final static int REQUEST_CODE_FEED = 0;

}
