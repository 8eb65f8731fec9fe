/*
 * Draws a horizontal progress bar from two stacked images inflated from round_progress: a track
 * and, above it, a progress image. The max, progress, progress drawable and track can be set in
 * XML. Every change of max or progress goes through update, which sets the image level that the
 * ClipDrawable uses to show that share of the progress drawable from the left edge.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvalix.instatube.google.free.R;

/**
 * A progress bar of two images from the layout round_progress: the track, and over it the
 * progress drawable clipped to progress / max of its width.
 */
public class RoundProgress extends RelativeLayout {
	private ImageView mProgressImage;
	/**
	 * Defaults, used when the XML gives no max or progress attribute.
	 */
	private int mMax = 100;
	private int mProgress = 0;

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.round_progress, this);
		mProgressImage = (ImageView) findViewById(R.id.progress_drawable_image_view);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);
		mMax = a.getInt(R.styleable.RoundProgress_max, mMax);
		mProgress = a.getInt(R.styleable.RoundProgress_progress, mProgress);
		Drawable progress = a.getDrawable(R.styleable.RoundProgress_progressDrawable);
		// Wrapping the drawable in a left-gravity horizontal ClipDrawable lets the image level
		// decide how much of its width shows.
		if (progress != null)
			mProgressImage.setImageDrawable(new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL));
		Drawable track = a.getDrawable(R.styleable.RoundProgress_track);
		if (track != null)
			((ImageView) findViewById(R.id.track_image_view)).setImageDrawable(track);
		a.recycle();
		// Applies the level for the values read from XML.
		update();
	}

	public void setMax(int max) {
		mMax = max;
		update();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		update();
	}

	private void update() {
		// The level runs from 0 to 10000. With progress 30 and max 200 it is 10000 * 30 / 200 =
		// 1500, so 15% shows. The long math keeps the product from overflowing int, progress above
		// max shows the bar full, and a max of zero or less shows nothing.
		mProgressImage.setImageLevel(mMax > 0 ? (int) (10000L * Math.min(mProgress, mMax) / mMax) : 0);
	}
}
