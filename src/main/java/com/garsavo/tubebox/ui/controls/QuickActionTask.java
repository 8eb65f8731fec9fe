/*
 * Shows a popup of three actions above an anchor view and hands each choice back to the
 * FolderDetailWoodActivity that owns it. The constructor inflates quickaction_action into
 * mRootView, and initView binds the buttons. show() then sizes the menu for the device, places it
 * and sets isShown. Each button dismisses the popup before it calls the activity, and a listener
 * given to setOnDismissListener hears each close through onDismiss.
 */
package com.garsavo.tubebox.ui.controls;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.ui.FolderDetailWoodActivity;
import com.garsavo.tubebox.util.Utils;

public class QuickActionTask extends PopupWindows implements PopupWindow.OnDismissListener{
	
	private FolderDetailWoodActivity mContext;
	private Animation mTrackAnim;
	public boolean isShown;
	private TextView action_move, action_copy, action_download;
	
	public interface OnDismissListener{
		public abstract void onDismiss();
	}

	private OnDismissListener mDismissListener;
	
	public QuickActionTask(FolderDetailWoodActivity ctx){
		super(ctx);
		mContext = ctx;
		isShown = false;

		mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.rail);
		// Worked curve: at t=0 it gives 1.2-1.21=-0.01, it peaks at 1.2 near t=1.1/1.55≈0.71, and
		// it ends at 1.2-0.2025=0.9975.
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				final float inner = (1.55f * t) - 1.1f;
				return 1.2f - inner * inner;
			}
		});
		
		mRootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.quickaction_action, null);
		setContentView(mRootView);
		
		
		initView();
	}
	
	private void initView(){
		// The view with id btn_add_youtube becomes the move action and btn_add_vimeo the copy
		// action; only the fields' use below ties them to move and copy.
		action_move = (TextView)mRootView.findViewById(R.id.btn_add_youtube);
		action_copy = (TextView)mRootView.findViewById(R.id.btn_add_vimeo);
		action_download = (TextView)mRootView.findViewById(R.id.btn_add_dailymotion);
		action_download.setVisibility(View.VISIBLE);
				
		//Action Click
		action_move.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The popup closes first, and then the activity opens its playlist dialog: 0 comes
				// from the move button and 1 from the copy button below.
				dismiss();
				mContext.showDialogChoosePlaylist(0);			
										
			}			
		});
		
		action_copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
				mContext.showDialogChoosePlaylist(1);
				
			}
		});
		
		action_download.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();	
				mContext.onDownloadClick();				
				
			}
		});					

	}
	
	public void show(View anchor){
		float menu_width = 326f;
		float menu_height = 132f;
		
		// Sizes are in dp: 326x132 by default, 384x156 when isKindle9, and 310x126 on a
		// smartphone; the Kindle test runs first, so it wins if both hold.
		if(App.isKindle9()){
			menu_width = 384f;
			menu_height = 156f;
		}else if(App.isSmartphone(mContext)){
			menu_width = 310f;
			menu_height = 126f;
		}
		
		width = (int) menu_width;
		height = (int) menu_height;
		
		float quarter_width = App.screenWidthDp(mContext) / 4;

		
		preShow();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
		// X does not follow the anchor: dp2px(quarter_width - 0.24*menu_width), so on an 800 dp
		// screen it is 200-78.24=121.76 dp. Y is dp2px(height-2+10) above the anchor's top, which
		// is 140 dp at the default size.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Utils.dp2px(quarter_width-menu_width*0.24f,mContext), location[1]-Utils.dp2px(height-2+10,mContext));
		isShown = true;
	}	

	@Override
	public void onDismiss() {
		if(mDismissListener != null){
			mDismissListener.onDismiss();
		}
		
	}
	
	public void setOnDismissListener(OnDismissListener listener){
		// This call resolves to the inherited overload that takes a PopupWindow.OnDismissListener,
		// not to this method, because the class implements that interface and not its own nested
		// one.
		setOnDismissListener(this);
		
		mDismissListener = listener;
	}

	
}
