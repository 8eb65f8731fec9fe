/*
 * Wraps a PopupWindow for the QuickAction popups. A subclass calls setContentView with its root
 * view, sets width and height in dp, then calls preShow before showing, and preShow applies the
 * size and touch settings. Dismissal and its listener go straight to the wrapped window.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.garsavo.tubebox.util.Utils;

/**
 * Base of the QuickAction popups: a PopupWindow around mRootView. Subclasses set width and height
 * in dp before preShow(), which sizes the window and closes it on a touch outside.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;
	protected int width;
	protected int height;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * mRootView is kept because preShow sets it on the window again, so this must be called before
	 * preShow.
	 */
	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	/**
	 * width and height are read here, so a subclass must set them before the call; dp2px turns
	 * them into pixels for the current screen.
	 */
	protected void preShow() {
		// A background drawable is set so that, on older Android releases, touches outside the
		// window dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(Utils.dp2px(width, mContext));
		mWindow.setHeight(Utils.dp2px(height, mContext));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
