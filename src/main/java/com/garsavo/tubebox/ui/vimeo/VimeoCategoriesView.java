/*
 * Builds one list page of Vimeo feeds, chosen by feedType: type 1 shows public categories from
 * resource arrays, and type 4 shows account feeds with icons and a login hint footer. A row tap
 * stores its index in selectedPosition. It then opens VimeoFeedContentActivity directly, or, for
 * type 4 without a saved access token, first shows the login dialog and opens the feed when that
 * succeeds. The inner adapter reads the same name, id and icon arrays by row position.
 */
package com.garsavo.tubebox.ui.vimeo;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class VimeoCategoriesView  {
    
    private View view;
    private VimeoActivity activity;
    private int feed_type = 0;

    private ListView mListView;
    private String[] mCategories, mCategoriesID;
    private int[] mCategoriesIcon;

    /**
     * Row index of the last tap; goFeedContent reads it later, including from the login callback
     * after the dialog, so the click handler sets it before either path runs.
     */
    private int selectedPosition; 

    public VimeoCategoriesView(VimeoActivity main, int feedType){
        try {
            activity = main;
            feed_type = feedType;
            LayoutInflater viewLayout;
            viewLayout = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewLayout.inflate(R.layout.yt_category_view, null, false);
            view.setClickable(true);
            
            // Any other feedType leaves the arrays null, so the adapter reports zero rows.
            switch(feed_type){
                case 1:
                    mCategories = activity.getResources().getStringArray(R.array.list_vimeo_categories_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_vimeo_categories_id);
                    break;
                case 4:
                    mCategories = activity.getResources().getStringArray(R.array.list_vimeo_myaccount_name);
                    mCategoriesID = activity.getResources().getStringArray(R.array.list_vimeo_myaccount_id);
                    // Indexed by row position in the adapter, so it needs at least as many entries
                    // as list_vimeo_myaccount_name has names; seven are given here.
                    mCategoriesIcon = new int[]{
                            R.drawable.ic_uploads,
                            R.drawable.ic_favorite,
                            R.drawable.ic_subcript,
                            R.drawable.ic_subcript,
                            R.drawable.ic_subcript,
                            R.drawable.ic_album,
                            R.drawable.ic_album
                    };
                    break;
            }

            mListView = (ListView) view.findViewById(R.id.yt_category_view);
            // Only the account list gets the hint footer; being a footer, it sits after the last
            // row and is not one of the adapter's rows.
            if(feed_type == 4){
                TextView tv_guide = new TextView(activity);
                // AbsListView.LayoutParams is needed because the view is placed inside a ListView;
                // the height is 50 dp converted to px.
                tv_guide.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(50, activity)));
                tv_guide.setTextAppearance(activity, R.style.Normal_Text);
                tv_guide.setText(activity.getString(R.string.recommend_vimeo_login));
                int padding = Utils.dp2px(10, activity);
                tv_guide.setPadding(padding, 0, padding, 0);
                tv_guide.setGravity(Gravity.CENTER);
                if(App.isKindle9())
                    tv_guide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);  // Larger text on Kindle 9
                mListView.addFooterView(tv_guide);
            }
            mListView.setAdapter(new CategoryListAdapter(activity));
        } catch (Exception e) {
            // Setup errors become a short toast with the exception message, and the view may then
            // be only partly built.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * goFeedContent runs only from the callback's onSuccess, using the selectedPosition stored
     * before the dialog opened.
     */
    private void showQuickActionLogin(){
        Utils.showDialoglogin(activity, new FeedCallback() {
            @Override
            public void onSuccess() {
                goFeedContent();
            }
        }, Constants.VIDEO_TYPE.VIMEO);
    }
    
    /**
     * Feed_Name and Feed_ID come from the parallel arrays at selectedPosition. Feed type traced:
     * type 1, row 3 gives 1; type 4, any row gives 4.
     */
    private void goFeedContent(){
        Intent intentFeed = new Intent(activity, VimeoFeedContentActivity.class);
        intentFeed.putExtra("Feed_Name", mCategories[selectedPosition]);
        intentFeed.putExtra("Feed_ID", mCategoriesID[selectedPosition]);
        // The first category opens with feed type 5
        intentFeed.putExtra("Feed_Type", (feed_type == 1) && (selectedPosition == 0) ? 5 : feed_type);
        intentFeed.putExtra("Folder_ID", activity.folder_id);
        activity.startActivity(intentFeed);
    }

    private class CategoryListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public CategoryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            // Zero rows when no arrays were loaded for this feed type.
            return VimeoCategoriesView.this.mCategories != null ? VimeoCategoriesView.this.mCategories.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListContent holder;
            // A row is inflated once and its child views cached in a ListContent tag; a recycled
            // row reuses the holder and is fully rebound below.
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
            // These padding values are raw pixels, not dp.
            holder.imv_album.setPadding(5, 5, 5, 5);
            if(feed_type == 4)
                holder.imv_album.setImageResource(mCategoriesIcon[position]);
            else
                holder.imv_album.setImageResource(R.drawable.ic_album);
            
            // A new listener replaces the old one on each bind, so a recycled row always acts for
            // its current position.
            holder.ll_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    String accessToken = App.getInstance().getConfig().getVimeoAccessToken();
                    // Only account feeds need a login, and a null or empty token counts as logged
                    // out; public categories open without a token.
                    if(((accessToken == null || accessToken.equals("")) && (feed_type == 4))){
                        showQuickActionLogin();
                    }else{
                        goFeedContent();
                    }
                }
            });
            return convertView;
        }
        
        private class ListContent {
            ImageView imv_album;
            LinearLayout ll_item;
            TextView tv_title_album;
        }
    }
    
    public View getView() {
        return this.view;
    }
}
