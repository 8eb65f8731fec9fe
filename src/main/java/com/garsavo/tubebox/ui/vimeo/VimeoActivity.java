/*
 * Hosts three swipeable screens inside a WorkspaceView: a category list, an account feed list and
 * a Vimeo search. Three top tabs are kept in step with the visible screen. Tab taps and the
 * workspace's screen-change callback both write Tab_Position and then call ControlTopMenuBar to
 * highlight the matching tab. reSizeLayout sizes the workspace from the screen size in dp, minus
 * bar heights that depend on the device checks, and runs again on each configuration change. The
 * Folder_ID extra is kept in folder_id for the child views to read.
 */
package com.garsavo.tubebox.ui.vimeo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.ui.controls.WorkspaceView;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

public class VimeoActivity extends BaseActivity {

    private VimeoCategoriesView categoriesView, myAccountView;
    private VimeoSearchView searchView;
    private WorkspaceView work;
    private ImageView btn_back;
    private LinearLayout ll_Workspace;
    private ImageView imv_tab_feed, imv_tab_search;
    private int Tab_Position = -1;
    public int folder_id;
    public ImageView imv_tab_category;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Read before the three child views are built, because VimeoSearchView reads folder_id
            // in its constructor for its guide text and the category views pass it on when opening
            // a feed; -1 means the extra was absent.
            folder_id = getIntent().getIntExtra("Folder_ID", -1);
            setContentView(R.layout.tb_youtube_view);
            // Feed type 1 loads the public category arrays and 4 the account arrays; the views
            // must exist before their getView results are added to the workspace below.
            categoriesView = new VimeoCategoriesView(VimeoActivity.this, 1);
            myAccountView = new VimeoCategoriesView(VimeoActivity.this, 4);
            searchView = new VimeoSearchView(VimeoActivity.this);
            
            btn_back = (ImageView) findViewById(R.id.btn_back);
            imv_tab_feed = (ImageView) findViewById(R.id.imv_tab_left);
            imv_tab_category = (ImageView) findViewById(R.id.imv_tab_middle);
            imv_tab_search = (ImageView) findViewById(R.id.imv_tab_right);
            
            btn_back.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    finish();
                }
            });
            
            // Each tag is the screen index its tab selects, unboxed back to int in menuOnClick; it
            // matches the order the views are added to work below: categories 0, account 1, search
            // 2.
            imv_tab_feed.setTag(Tab_Screen_LISTCATEGORY);
            imv_tab_category.setTag(Tab_Screen_CATEGORY);
            imv_tab_search.setTag(Tab_Screen_FIND_VIDEO);
            imv_tab_feed.setOnClickListener(menuOnClick);
            imv_tab_category.setOnClickListener(menuOnClick);
            imv_tab_search.setOnClickListener(menuOnClick);

            ll_Workspace = (LinearLayout) findViewById(R.id.ll_workspace);
            // Starts on screen 0, and the reSizeLayout call at the end of onCreate runs
            // ControlTopMenuBar, so the left tab begins highlighted.
            Tab_Position = Tab_Screen_LISTCATEGORY;
            work = new WorkspaceView(VimeoActivity.this, null, Tab_Position, ot_listener);
            work.setTouchSlop(50);
            
            work.addView(categoriesView.getView());
            work.addView(myAccountView.getView());
            work.addView(searchView.getView());

            reSizeLayout(getResources().getConfiguration());

        } catch (Exception e) {
            // Any exception during setup closes the activity rather than leaving a partly built
            // screen.
            this.finish();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reSizeLayout(newConfig);
        // reSizeLayout has just removed and re-added work; the current screen is reapplied 100 ms
        // later, after this callback has returned, so the workspace shows the selected tab at its
        // new size.
        work.postDelayed(new Runnable(){
            @Override
            public void run() {
                work.setCurrentScreen(Tab_Position);
            }
        }, 100);
    }
    
    /**
     * Computes the workspace size in px from the screen size in dp. Example, smartphone in
     * portrait, 640 dp tall and 360 wide: height 640 - 44 - 0 - 0 = 596 dp, width 360 dp, each
     * converted by Utils.dp2px. In landscape with the defaults, 43 and 23 come off the height and
     * 52 comes off the width instead.
     */
    private void reSizeLayout(Configuration newConfig){
        int heightWorkspace = 0;
        int widthWorkspace = 0;
        
        int heightStatusBar = 23;
        int heightSoftKeyBar = 52;
        
        // Reset to the default on every call so the device checks below always start from 43.
        Constants.HEIGHT_TOP_ON_WORKSPACE = 43;
        if(App.isKindle9()){
            heightStatusBar = 27;
            heightSoftKeyBar = 60;
            Constants.HEIGHT_TOP_ON_WORKSPACE = 51;
        }else if(App.isSmartphone(this)){
            Constants.HEIGHT_TOP_ON_WORKSPACE = 44;
            heightStatusBar = 0;
            heightSoftKeyBar = 0;              
        }
        
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ // portrait
            heightWorkspace = Utils.dp2px(App.screenHeightDp(VimeoActivity.this) - Constants.HEIGHT_TOP_ON_WORKSPACE - heightStatusBar - heightSoftKeyBar, VimeoActivity.this);
            widthWorkspace = Utils.dp2px(App.screenWidthDp(VimeoActivity.this), VimeoActivity.this);
        }else{
            heightWorkspace = Utils.dp2px(App.screenHeightDp(VimeoActivity.this) - Constants.HEIGHT_TOP_ON_WORKSPACE - heightStatusBar, VimeoActivity.this);
            widthWorkspace = Utils.dp2px(App.screenWidthDp(VimeoActivity.this) - heightSoftKeyBar, VimeoActivity.this);
        }

        // Clearing first lets work be added again on each configuration change; adding a view that
        // still has a parent would throw.
        ll_Workspace.removeAllViews();
        work.setLayoutParams(new ViewGroup.LayoutParams(widthWorkspace, heightWorkspace));
        ll_Workspace.addView(work, widthWorkspace, heightWorkspace);
        // Reapplies the tab highlight for the current Tab_Position.
        ControlTopMenuBar();
    }
    
    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Runs on every start, so the random ad check in loadAdMob repeats each time the
            // activity comes back to the foreground.
            searchView.loadAdMob();
        } catch (Exception e) {
            finish();
        }
    }
    
    /**
     * Top menu bar tab handling
     * */
    private WorkspaceView.OnToScreenListener ot_listener = new WorkspaceView.OnToScreenListener() {
        public void ToScreenEvent(int CurrScreen) {
            // Keeps Tab_Position in step when work reports a new current screen, so a later
            // configuration change restores that screen.
            Tab_Position = CurrScreen;
            ControlTopMenuBar();
        }
    };
    
    private View.OnClickListener menuOnClick = new View.OnClickListener(){
        public void onClick(View v) {
            try{
                // The tag set in onCreate; tapping the tab already shown does nothing, and any
                // exception here is swallowed.
                int index = (Integer)v.getTag();
                if(Tab_Position != index){
                    Tab_Position = index;
                    ControlTopMenuBar();
                    work.setCurrentScreen(Tab_Position);
                }
                
            }catch(Exception e){}
        }
    };
    
    private final static int Tab_Screen_LISTCATEGORY = 0;
    private final static int Tab_Screen_CATEGORY = 1;
    private final static int Tab_Screen_FIND_VIDEO = 2;
    /**
     * Clears all three tabs, then selects the one for Tab_Position; a value outside 0 to 2 leaves
     * none selected.
     */
    private void ControlTopMenuBar(){
        imv_tab_feed.setSelected(false);
        imv_tab_category.setSelected(false);
        imv_tab_search.setSelected(false);
        switch (Tab_Position) {
            case Tab_Screen_LISTCATEGORY:
                imv_tab_feed.setSelected(true);
                break;
            case Tab_Screen_CATEGORY:
                imv_tab_category.setSelected(true);
                break;
            case Tab_Screen_FIND_VIDEO:
                imv_tab_search.setSelected(true);
                break;
        }
    }
}
