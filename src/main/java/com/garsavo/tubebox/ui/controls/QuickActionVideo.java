/*
 * Shows a popup of three video sources above an anchor view, and opens the matching source
 * activity for a folder. The constructor inflates quickaction_video, and initView binds the
 * background and buttons. show(anchor, folder_id, isLeft) records the folder, picks the
 * background, animation and position, and sets isShown. A button click dismisses the popup and
 * then runs goYouTube, goVimeo or goDailymotion, and each of these starts its activity with the
 * folder id stored by the last show(). A listener given to setOnDismissListener is told of each
 * close.
 */
package com.garsavo.tubebox.ui.controls;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.ui.dailymotion.DailymotionActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoActivity;
import com.garsavo.tubebox.ui.youtube.YouTubeActivity;
import com.garsavo.tubebox.util.Utils;

public class QuickActionVideo extends PopupWindows implements PopupWindow.OnDismissListener{
	
	private RelativeLayout rl_background;
	private Activity mContext;
	private Animation mTrackAnim;
	public boolean isShown;
	private TextView action_add_youtube, action_add_vimeo, action_add_dailymotion;
	
	/**
	 * Set by show() and read by the go* methods; it stays 0 until show() has run, and 0 means no
	 * folder extra is sent.
	 */
	private int folder_id;
	
	public interface OnDismissListener{
		public abstract void onDismiss();
	}

	private OnDismissListener mDismissListener;
	
	public QuickActionVideo(Activity ctx){
		super(ctx);
		mContext = ctx;
		isShown = false;

		mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.rail);
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				final float inner = (1.55f * t) - 1.1f;
				return 1.2f - inner * inner;
			}
		});
		
		mRootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.quickaction_video, null);
		setContentView(mRootView);
		
		
		initView();
	}
	
	private void initView(){
		rl_background = (RelativeLayout)mRootView.findViewById(R.id.quickaction_bg);
		action_add_youtube = (TextView)mRootView.findViewById(R.id.btn_add_youtube);
		action_add_vimeo = (TextView)mRootView.findViewById(R.id.btn_add_vimeo);
		action_add_dailymotion = (TextView)mRootView.findViewById(R.id.btn_add_dailymotion);
				
		//Action Click
		action_add_youtube.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The popup closes before the new activity starts, so it is not left open over the
				// activity that called it.
				dismiss();
				goYouTube();						
										
			}			
		});
		
		action_add_vimeo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
				goVimeo();
				
			}
		});
		
		action_add_dailymotion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();	
				goDailymotion();
				
			}
		});				
	}
	
	public void show(View anchor, int folder_id, boolean isLeft) {
		float menu_width = 326f;
		float menu_height = 132f;
		
		// Sizes are in dp: 326x132 by default, 384x156 when isKindle9, and 310x126 on a
		// smartphone. They are stored as whole numbers in the inherited width and height that the
		// offsets below use.
		if(App.isKindle9()){
			menu_width = 384f;
			menu_height = 156f;
		}else if(App.isSmartphone(mContext)){
			menu_width = 310f;
			menu_height = 126f;
		}
		
		width = (int) menu_width;
		height = (int) menu_height;
		
		preShow();
		// Stored here so that a later button click sends this folder, not one from an earlier
		// show().
		this.folder_id = folder_id;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// Left mode points the popup's arrow background to the side and anchors it near the
		// popup's left tenth; the other mode centres it over the anchor.
		if(isLeft){
			rl_background.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.qmenu_video_bg_left));
			
			// The raise is 4 dp, or 10 dp on a smartphone. With the default 132 dp height that
			// gives 132-2+4=134 dp, and with 126 dp it gives 126-2+10=134 dp, so the two match.
			int offsetY = 4;
			if(App.isSmartphone(mContext)){
				offsetY = 10;
			}
			
			mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
			// X puts the anchor's midpoint width/10 dp (integer division, so 32 dp for 326) to the
			// right of the popup's left edge.
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0]+anchor.getWidth()/2-Utils.dp2px(width/10, mContext), location[1]-Utils.dp2px(height-2+offsetY, mContext));
		}else{
			rl_background.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.qmenu_video_bg));
			
			mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
			// X subtracts half the popup width (163 dp at 326) from the anchor's midpoint to
			// centre it. Y raises the popup (height-2) dp above the anchor's top.
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0]-Utils.dp2px(width/2, mContext)+anchor.getWidth()/2, location[1]-Utils.dp2px(height-2, mContext));
		}
		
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
		// because this class implements that interface, so onDismiss below can forward to
		// listener.
		setOnDismissListener(this);
		
		mDismissListener = listener;
	}
	
	private void goYouTube(){
		Intent it = new Intent(mContext, YouTubeActivity.class);
		// The "Folder_ID" extra is only added for a positive id; with 0 or a negative id the
		// activity starts with no folder.
		if(folder_id > 0){
			it.putExtra("Folder_ID", folder_id);
		}
		mContext.startActivity(it);
	}
	
	private void goVimeo(){
		Intent it = new Intent(mContext, VimeoActivity.class);
		if(folder_id > 0){
			it.putExtra("Folder_ID", folder_id);
		}
		mContext.startActivity(it);
	}
	
	private void goDailymotion(){
		Intent it = new Intent(mContext, DailymotionActivity.class);
		if(folder_id > 0){
			it.putExtra("Folder_ID", folder_id);
		}
		mContext.startActivity(it);
	}
	
}
