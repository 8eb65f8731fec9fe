/*
 * Hosts three swipeable screens inside a WorkspaceView: two YTFeaturedCategoriesView instances and
 * the search view, with three tab icons kept in step with the current screen. Tab_Position is the
 * shared index. Tapping a tab sets it, highlights the icon and moves the workspace. Swiping
 * reports the new screen through ot_listener, which updates the index and the icons. reSizeLayout
 * sizes the workspace in pixels from the screen size minus device-dependent bars, on creation and
 * on each configuration change, and onStart hands ad loading to the search view.
 */
package com.garsavo.tubebox.ui.youtube;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.ui.controls.WorkspaceView;
import com.garsavo.tubebox.ui.controls.WorkspaceView.OnToScreenListener;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

public class YouTubeActivity extends BaseActivity {

	/**
	 * Taken from the "Folder_ID" extra, -1 when absent; the search view passes it to every result
	 * adapter it creates.
	 */
	public int folder_id;
	private int Tab_Position = -1;
	private LinearLayout ll_Workspace;
	private WorkspaceView work;
	private YTFeaturedCategoriesView featuredView, myAccountView;
	private YTSearchView searchView;
	private ImageView btn_back;
	private ImageView imv_tab_feed, imv_tab_search;
	public ImageView imv_tab_category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup finishes the activity instead of crashing it.
		try {
			super.onCreate(savedInstanceState);
			folder_id = this.getIntent().getIntExtra("Folder_ID", -1);

			this.setContentView(R.layout.tb_youtube_view);

			featuredView = new YTFeaturedCategoriesView(this, 0);
			myAccountView = new YTFeaturedCategoriesView(this, 4);
			searchView = new YTSearchView(this);

			btn_back = (ImageView) findViewById(R.id.btn_back);
			imv_tab_feed = (ImageView) findViewById(R.id.imv_tab_left);
			imv_tab_category = (ImageView) findViewById(R.id.imv_tab_middle);
			imv_tab_search = (ImageView) findViewById(R.id.imv_tab_right);

			btn_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			//===Set tags to menu item
			imv_tab_feed.setTag(0);
			imv_tab_category.setTag(1);
			imv_tab_search.setTag(2);
			//===Set on click listener
			imv_tab_feed.setOnClickListener(menuOnClick);
			imv_tab_category.setOnClickListener(menuOnClick);
			imv_tab_search.setOnClickListener(menuOnClick);

			//===Workspace view show screens feed, category & search
			ll_Workspace = (LinearLayout) findViewById(R.id.ll_workspace);
			Tab_Position = 0;
			work = new WorkspaceView(this, null, Tab_Position, ot_listener);
			work.setTouchSlop(50);
			work.addView(featuredView.getView());
			work.addView(myAccountView.getView());
			work.addView(searchView.getView());

			//===Size and show screen display
			reSizeLayout(getResources().getConfiguration());
		} catch (Exception e) {
			this.finish();
		}
	}

	private OnToScreenListener ot_listener = new OnToScreenListener() {
		@Override
		public void ToScreenEvent(int CurrScreen) {
			Tab_Position = CurrScreen;
			ControlTopMenuBar();
		}
	};

	private OnClickListener menuOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing or non-Integer tag throws here and is swallowed, leaving the current tab
			// unchanged.
			try {
				int newTab = (Integer) (v.getTag());
				// Tapping the already selected tab does nothing.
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reSizeLayout(newConfig);

		// The 100 ms delay lets the resized workspace take its new size before it is moved back to
		// the saved tab.
		work.postDelayed(new Runnable() {
			@Override
			public void run() {
				work.setCurrentScreen(Tab_Position);
			}
		}, 100);
	}

	private void reSizeLayout(Configuration newConfig) {

		// Reset on every call before the device checks, so a value from an earlier call never
		// carries over.
		Constants.HEIGHT_TOP_ON_WORKSPACE = 43;
		int heightStatusBar = 23;
		int heightSoftKeyBar = 52;

		if (App.isKindle9()) {
			Constants.HEIGHT_TOP_ON_WORKSPACE = 51;
			heightStatusBar = 27;
			heightSoftKeyBar = 60;
		} else if (App.isSmartphone(this)) {
			Constants.HEIGHT_TOP_ON_WORKSPACE = 44;
			heightStatusBar = 0;
			heightSoftKeyBar = 0;
		}

		int heightWorkspace = 0, widthWorkspace = 0;
		// Portrait takes the soft-key bar off the height, landscape takes it off the width. On a
		// smartphone both bars are 0, so a 640 dp tall portrait screen gives 640 - 44 = 596 dp
		// before conversion to pixels.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			heightWorkspace = Utils.dp2px(App.screenHeightDp(this) - Constants.HEIGHT_TOP_ON_WORKSPACE - heightStatusBar - heightSoftKeyBar, this);
			widthWorkspace = Utils.dp2px(App.screenWidthDp(this), this);
		} else {
			heightWorkspace = Utils.dp2px(App.screenHeightDp(this) - Constants.HEIGHT_TOP_ON_WORKSPACE - heightStatusBar, this);
			widthWorkspace = Utils.dp2px(App.screenWidthDp(this) - heightSoftKeyBar, this);
		}

		// The workspace is detached and re-added with the new size, so the same steps serve the
		// first layout and later rotations.
		ll_Workspace.removeAllViews();
		work.setLayoutParams(new ViewGroup.LayoutParams(widthWorkspace, heightWorkspace));
		ll_Workspace.addView(work, widthWorkspace, heightWorkspace);

		ControlTopMenuBar();
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();

			//===Load ad
			searchView.loadAdMob();
		} catch (Exception e) {
			this.finish();
		}
	}

	/**
	 * All three icons are cleared first, so only the one matching Tab_Position stays selected, and
	 * any other value leaves none selected.
	 */
	private void ControlTopMenuBar() {
		imv_tab_feed.setSelected(false);
		imv_tab_category.setSelected(false);
		imv_tab_search.setSelected(false);
		switch (Tab_Position) {
			case 0:
				imv_tab_feed.setSelected(true);
				break;
			case 1:
				imv_tab_category.setSelected(true);
				break;
			case 2:
				imv_tab_search.setSelected(true);
				break;
		}
	}
}
