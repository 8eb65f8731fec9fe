/*
 * Lays its children out side by side, each the full size of the view, and scrolls between them.
 * onInterceptTouchEvent takes the gesture from the children once a horizontal move passes the
 * touch slop. onTouchEvent follows the finger, then on release picks a screen from the nearest
 * page or from a fast fling and animates to it with the Scroller. computeScroll drives that
 * animation frame by frame. mCurrentScreen is shared by layout, drag and snap, and the listener
 * hears only swipe-driven changes.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child fills the view, side by side. A horizontal drag past the touch
 * slop moves between screens, and each swipe reports the new screen to the listener.
 */
public class WorkspaceView extends ViewGroup {
	public interface OnToScreenListener {
		void ToScreenEvent(int CurrScreen);
	}

	/**
	 * In pixels per second, since the velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final OnToScreenListener mListener;
	private VelocityTracker mVelocityTracker;
	private int mCurrentScreen;
	/**
	 * In pixels; setTouchSlop replaces it.
	 */
	private int mTouchSlop = 16;
	private float mDownX;
	private float mLastX;
	/**
	 * Set by either touch method; while true the parent keeps the gesture and moves the content.
	 */
	private boolean mDragging = false;

	public WorkspaceView(Context context, AttributeSet attrs, int initialScreen, OnToScreenListener listener) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mCurrentScreen = initialScreen;
		mListener = listener;
	}

	public void setTouchSlop(int slop) {
		mTouchSlop = slop;
	}

	// Shows the screen at once, without reporting it.
	public void setCurrentScreen(int screen) {
		// Clamped to the children: with no children the bound is -1, and max(0, ...) turns it into
		// 0.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		mScroller.forceFinished(true);
		// Before the first layout getWidth() is 0, so onLayout scrolls again once the width is
		// known.
		scrollTo(mCurrentScreen * getWidth(), 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans from i * width to (i + 1) * width, so screen n is shown at scrollX n *
			// width.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped during a snap animation so a relayout does not cut it short.
		if (mScroller.isFinished())
			scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's current x and asks for another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			// A touch that lands while a snap is still running takes the gesture at once, so the
			// user can stop the animation.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the children.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag can also start here when events reach this view directly, without the
			// intercept having claimed them.
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				// Moving the finger left raises scrollX by the same distance, and the result is
				// clamped between the first and the last screen.
				int x = (int) (getScrollX() + mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, max)), 0);
			}
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// Rounds to the nearest screen: at width 1000 and scrollX 1600, (1600 + 500) /
				// 1000 = 2.
				int screen = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : mCurrentScreen;
				// A fling beyond SNAP_VELOCITY beats the nearest-screen choice: a positive
				// velocity (finger moving right) goes back one screen and a negative one goes
				// forward one.
				if (velocity > SNAP_VELOCITY && mCurrentScreen > 0)
					screen = mCurrentScreen - 1;
				else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1)
					screen = mCurrentScreen + 1;
				snapToScreen(screen);
			}
			mDragging = false;
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = screen * getWidth() - getScrollX();
		// The duration is the distance in pixels, capped at 400 ms: a distance of 150 px takes 150
		// ms and one of 600 px takes 400 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
		invalidate();
		boolean changed = screen != mCurrentScreen;
		mCurrentScreen = screen;
		// The listener hears only real changes, and only from swipes, never from setCurrentScreen.
		if (changed && mListener != null)
			mListener.ToScreenEvent(screen);
	}
}
