/*
 * Wraps a text label and a horizontal progress bar in a padded, bottom-centred LinearLayout that
 * adds itself to a parent group on demand. The caller must first pass a parent to setParent; show
 * and hide then add or remove this view there, optionally with a slide animation, and isVisible
 * checks the parent for this view's id. Progress is either set directly as a percentage or
 * advanced by increment, which divides the steps done by the total from setSteps.
 */
package com.landeto.mobile.android.mail;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landeto.mobile.android.R;

public class MailProgressBar extends LinearLayout {

	private TextView mText;
	private ProgressBar mProgressBar;
	private int mProgressBarSteps;
	private int mCurrentStep;
	/**
	 * Container this bar is added to and removed from; while null, show and hide do nothing and
	 * isVisible returns false.
	 */
	private ViewGroup mParent;
	private Context mContext;

	public MailProgressBar(Context context) {
		super(context);
		mContext = context;
		create();
	}

	public void setParent(ViewGroup parent) {
		mParent = parent;
	}

	public void show(boolean animate) {
		if (mParent != null) {
			if (animate) {
				Animation slide = AnimationUtils.loadAnimation(mContext,
						R.anim.slide_up_in);
				// The animation is started before the view is attached, so it plays once the
				// parent lays the view out.
				animate(slide);
			}
			mParent.addView(this);
		}
	}

	public void hide(boolean animate) {
		if (mParent != null) {
			if (animate) {
				Animation slide = AnimationUtils.loadAnimation(mContext,
						R.anim.slide_down_out);
				animate(slide);
			}
			mParent.removeView(this);
		}
	}

	public boolean isVisible() {
		// Relies on the id assigned in create, so any descendant of the parent with that same id
		// also counts as visible.
		return mParent != null && mParent.findViewById(this.getId()) != null;
	}

	public void setText(String text) {
		if (mText != null) {
			mText.setText(text);
		}
	}

	public void setSteps(int steps) {
		mProgressBarSteps = steps;
	}

	/**
	 * Progress is the share of steps done, truncated to a percentage and capped at 100, e.g. 3 of
	 * 4 steps gives 75, and 5 of 4 gives 100. With no step total set it jumps straight to 100.
	 */
	public void increment() {
		mCurrentStep++;

		int nextProgressValue;
		if (mProgressBar != null && mProgressBarSteps > 0) {
			int mNextProgressValue = (int) (((float) mCurrentStep / (float) mProgressBarSteps) * 100.0f);
			nextProgressValue = Math.min(100, mNextProgressValue);
		} else {
			nextProgressValue = 100;
		}

		mProgressBar.setProgress(nextProgressValue);

	}

	public void setProgress(int progress) {
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}
	}

	private void create() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout makes the inflated text and bar children of this view, so the
		// lookups below find them.
		inflater.inflate(R.layout.mail_progress_bar, this, true);

		mText = (TextView) this.findViewById(R.id.tv_progress_text);
		mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

		this.setId(R.id.ll_progress_bar);
		this.setBackgroundResource(R.drawable.progress_back);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(VERTICAL);
		// Converts 5 dp to pixels for the current screen, e.g. 10 px at a density of 2.0.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5,
				getResources().getDisplayMetrics());
		this.setPadding(padding, padding, padding, padding);

		// FrameLayout parameters, so the bottom-centre gravity takes effect only when the parent
		// is a FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

		this.setLayoutParams(params);
	}

	private void animate(Animation slide) {
		if (slide != null) {
			slide.setInterpolator(new LinearInterpolator());
			this.startAnimation(slide);
		}
	}

}
