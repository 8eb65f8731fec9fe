/*
 * Hosts three swipeable pages in a WorkspaceView: a channel list fetched on demand
 * (DailymotionCategoriesView type 1), a fixed account list (type 4) and a search page, with a tab
 * image for each. Tab_Position is the shared state: swipes update it through ot_listener, taps
 * through menuOnClick, and ControlTopMenuBar then highlights the matching tab and, for page 0,
 * asks the channel list to load. reSizeLayout fits the workspace to the screen on creation and on
 * every configuration change.
 */
package com.garsavo.tubebox.ui.dailymotion;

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

public class DailymotionActivity extends BaseActivity {
	private LinearLayout ll_Workspace;
	private WorkspaceView work;
	private ImageView btn_back;
	public ImageView imv_tab_category;
	private ImageView imv_tab_feed, imv_tab_search;
	private int Tab_Position = -1;
	private DailymotionCategoriesView categoriesView;

	private DailymotionCategoriesView myAccountView;

	private DailymotionSearchView searchView;
	public int folder_id;

	private WorkspaceView.OnToScreenListener ot_listener = new WorkspaceView.OnToScreenListener() {
		public void ToScreenEvent(int CurrScreen) {
			Tab_Position = CurrScreen;
			ControlTopMenuBar();
		}
	};

	private View.OnClickListener menuOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Tags are set in onCreate to 0, 1 and 2. Tapping the tab already shown does
				// nothing, and any exception is swallowed.
				int newTab = ((Integer) v.getTag());

				if (Tab_Position != newTab) {
					Tab_Position = newTab;
					ControlTopMenuBar();
					work.setCurrentScreen(Tab_Position);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// -1 when the intent has no folder; the category list passes it on to the feed screen
			// it opens.
			folder_id = getIntent().getIntExtra("Folder_ID", -1);
			setContentView(R.layout.tb_youtube_view);
			/*------ Init Data -------*/

			categoriesView = new DailymotionCategoriesView(this, 1);
			myAccountView = new DailymotionCategoriesView(this, 4);

			searchView = new DailymotionSearchView(this);
			/*------ Init View -------*/
			btn_back = (ImageView) findViewById(R.id.btn_back);

			imv_tab_feed = (ImageView) findViewById(R.id.imv_tab_left);
			imv_tab_category = (ImageView) findViewById(R.id.imv_tab_middle);
			imv_tab_search = (ImageView) findViewById(R.id.imv_tab_right);

			/*------ Add Event -------*/

			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			imv_tab_feed.setTag(0);
			imv_tab_category.setTag(1);
			imv_tab_search.setTag(2);

			imv_tab_feed.setOnClickListener(menuOnClick);
			imv_tab_category.setOnClickListener(menuOnClick);
			imv_tab_search.setOnClickListener(menuOnClick);

			/*------ Init Slide View ------*/

			ll_Workspace = (LinearLayout) findViewById(R.id.ll_workspace);
			// Set before the WorkspaceView is built, because it is passed in as the initial
			// screen.
			Tab_Position = 0;

			work = new WorkspaceView(this, null, Tab_Position, ot_listener);

			work.setTouchSlop(50);

			/*------ Add Views to Slide View-------*/

			work.addView(categoriesView.getView());
			work.addView(myAccountView.getView());

			work.addView(searchView.getView());

			/*------ Update Screen Content -------*/

			reSizeLayout(getResources().getConfiguration());

		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		reSizeLayout(newConfig);

		// Re-applies the current page 100 ms later so the resized workspace still shows it.
		work.postDelayed(new Runnable() {

			@Override
			public void run() {
				work.setCurrentScreen(Tab_Position);
			}
		}, 100);
	}

	private void reSizeLayout(Configuration newConfig) {
		int heightWorkspace;
		int widthWorkspace;

		// Sizes stay in dp until the final dp2px conversion. Defaults are 43 for the header, 23
		// for the status bar and 52 for the soft bar. Kindle9 uses 51, 27 and 60, and smartphones
		// use 44 with no bar allowances.
		int status_bar = 23;
		int soft_bar = 52;

		Constants.HEIGHT_TOP_ON_WORKSPACE = 43;

		if (App.isKindle9()) {
			Constants.HEIGHT_TOP_ON_WORKSPACE = 51;
			status_bar = 27;
			soft_bar = 60;
		} else if (App.isSmartphone(this)) {
			Constants.HEIGHT_TOP_ON_WORKSPACE = 44;
			soft_bar = 0;
			status_bar = 0;
		}

		// Portrait takes the soft bar off the height, landscape off the width. Default device,
		// 800x1280 dp portrait: height 1280-43-23-52 = 1162 dp. In landscape at 1280x800: height
		// 800-43-23 = 734 dp, width 1280-52 = 1228 dp.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			heightWorkspace = Utils.dp2px(App.screenHeightDp(this) - Constants.HEIGHT_TOP_ON_WORKSPACE - status_bar
					- soft_bar, this);
			widthWorkspace = Utils.dp2px(App.screenWidthDp(this), this);
		} else {
			heightWorkspace = Utils.dp2px(App.screenHeightDp(this) - Constants.HEIGHT_TOP_ON_WORKSPACE - status_bar,
					this);
			widthWorkspace = Utils.dp2px(App.screenWidthDp(this) - soft_bar, this);
		}
		// work is detached before it is added again, since Android throws when a view that already
		// has a parent is added.
		ll_Workspace.removeAllViews();
		work.setLayoutParams(new ViewGroup.LayoutParams(widthWorkspace, heightWorkspace));
		ll_Workspace.addView(work, widthWorkspace, heightWorkspace);
		ControlTopMenuBar();
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
			searchView.loadAdMob();
		} catch (Exception e) {
			finish();
		}
	}

	private void ControlTopMenuBar() {
		imv_tab_feed.setSelected(false);
		imv_tab_category.setSelected(false);
		imv_tab_search.setSelected(false);
		switch (Tab_Position) {

		case 0:
			imv_tab_feed.setSelected(true);
			categoriesView.loadChannelData();
			break;
		case 1:
			imv_tab_category.setSelected(true);
			break;
		case 2:
			imv_tab_search.setSelected(true);
			break;
		default:
			break;
		}
	}
}
