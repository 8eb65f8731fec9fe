/*
 * A pop-up menu of three sort orders (added date, title, duration) for a folder's videos in
 * FolderDetailWoodActivity. The constructor inflates the layout and wires the buttons. show()
 * highlights the current order, sizes and positions the window above the anchor, and displays it.
 * A tap dismisses the menu and passes the matching Constants.ORDER_TYPE to the activity's
 * doSort().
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
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.ui.FolderDetailWoodActivity;
import com.garsavo.tubebox.util.Utils;

/**
 * Popup window with the sort options for a folder's videos.
 */
public class QuickActionSort extends PopupWindows implements PopupWindow.OnDismissListener {
	private TextView				action_sort_date;
	private TextView				action_sort_title;
	private TextView				action_sort_duration;
	/**
	 * The owning activity; the buttons call its doSort().
	 */
	private FolderDetailWoodActivity mContext;

	private OnDismissListener	mDismissListener;
	private Animation			mTrackAnim;
	public boolean 				isShown;

	public QuickActionSort( FolderDetailWoodActivity context ) {
		super( context );
		this.mContext = context;
		isShown = false;
		mTrackAnim = AnimationUtils.loadAnimation( mContext, R.anim.rail );
		// This uses the same overshoot curve as the player menu: -0.01 at t=0, a peak of 1.2 near
		// t≈0.71, and about 0.9975 at t=1.
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;
				return 1.2f - inner * inner;
			}
		});
		mRootView = ( ViewGroup ) LayoutInflater.from ( mContext ).inflate( R.layout.quickaction_sort, null );
		setContentView( mRootView );
		initView ();
	}

	private void initView () {
		action_sort_date = ( TextView ) mRootView.findViewById( R.id.btn_add_youtube );
		action_sort_title = ( TextView ) mRootView.findViewById( R.id.btn_add_vimeo );
		action_sort_duration = ( TextView ) mRootView.findViewById( R.id.btn_add_dailymotion );
		action_sort_date.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				mContext.doSort( Constants.ORDER_TYPE.ADDED_DATE );
			}
		} );
		action_sort_title.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				mContext.doSort( Constants.ORDER_TYPE.VIDEO_TITLE );
			}
		} );
		action_sort_duration.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				 dismiss ();
				 mContext.doSort( Constants.ORDER_TYPE.DURATION );
			}
		} );
		
	}

	public void show( View anchor, Constants.ORDER_TYPE order_type ) {
		// Exactly one button is marked selected when order_type matches one of the three orders;
		// any other value leaves none selected.
		action_sort_date.setSelected( order_type == Constants.ORDER_TYPE.ADDED_DATE );
		action_sort_title.setSelected( order_type == Constants.ORDER_TYPE.VIDEO_TITLE );
		action_sort_duration.setSelected( order_type == Constants.ORDER_TYPE.DURATION );
		if ( App.isKindle9() ) {
			width = 384;
			height = 156;
		}
		else if ( App.isSmartphone( mContext ) ) {
			width = 310;
			height = 126;
		}
		else {
			width = 326;
			height = 132;
		}
		preShow();		
		int [ ] location = new int[2];
		anchor.getLocationOnScreen( location );
		// The extra vertical gap is in dp: 10 on smartphones, otherwise 4.
		int offsetY = 4;
		if ( App.isSmartphone( mContext ) )
			offsetY = 10;
		mWindow.setAnimationStyle( R.style.Animations_PopUpMenu_Right );
		// The popup is left-aligned with the anchor. On a smartphone its top is dp2px(126 - 2 +
		// 10) = 134 dp above the anchor's top edge.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[ 0 ] , location[ 1 ] - Utils.dp2px( height - 2 + offsetY, mContext ) );
		isShown = true;
	}

	/**
	 * Set listener on window dismissed.
	 */
	public void setOnDismissListener ( QuickActionSort.OnDismissListener listener ) {
		// This registers this object as the window's dismiss listener, so that onDismiss()
		// forwards to the listener passed in.
		setOnDismissListener ( this );
		mDismissListener = listener;
	}

	@Override
	public void onDismiss () {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for window dismissal
	 */
	public interface OnDismissListener {
		void onDismiss ();
	}

}
