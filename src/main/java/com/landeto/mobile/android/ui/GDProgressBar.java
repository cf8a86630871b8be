package com.landeto.mobile.android.ui;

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

/**
 * GDProgressBar displays a progress bar and optional status text.
 */
public class GDProgressBar extends LinearLayout
{
	/**
	 * Initializes the progress bar based on the context.
	 *
	 * @param context The Activity context that the progress bar will display on
	 */
	public GDProgressBar(Context context)
	{
		super(context);
		
		// Kept so animations can be loaded later in show and hide.
		mContext = context;
		create();
	}

	/**
	 * Specifies the parent resource of the progress bar.
	 *
	 * @param parent The parent resource of the progress bar
	 */
	public void setParent(ViewGroup parent)
	{
		mParent = parent;
	}

    /**
     * Displays the progress bar within the context.
     */
	public void show(boolean animate)
	{
		// Without a parent set, show does nothing.
		if (mParent != null)
		{
            if (animate)
            {
                // Animate the progress bar sliding in

                Animation slide =
                        AnimationUtils.loadAnimation(mContext, R.anim.slide_up_in);

                animate(slide);
            }

            // Add the dialog to the context
            mParent.addView(this);
		}
	}

    /**
     * Removes the dialog from the context.
     */
	public void hide(boolean animate)
	{
		if (mParent != null)
		{
            if (animate)
            {
                // Animate the progress bar sliding out

                Animation slide =
                        AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out);

                animate(slide);
            }

			// Remove the dialog from the context
			mParent.removeView(this);
		}
	}

    /**
     * Determines if the dialog is visible.
     */
    public boolean isVisible()
    {
        // Visible means a view with this bar's id (ll_progress_bar, set in create) is found under
        // the parent.
        return (mParent != null && mParent.findViewById(getId()) != null);
    }

    /**
     * Sets the descriptive text of the progress bar.
     *
     * @param text The text of the progress bar
     */
	public void setText(String text)
	{
		if (mText != null)
		{
            mText.setText(text);
		}
	}

	/**
	 * Specifies the number of steps that the progress bar should display per task.
	 *
	 * @param steps The number of tasks the progress bar should display
	 */
	public void setSteps(int steps)
	{
		// mCurrentStep is not reset here. Progress counts every increment since construction.
		mProgressBarSteps = steps;
	}

    /**
     * Increments the progress bar by a single step.
     */
	public void increment()
	{
		mCurrentStep++;

        int progress = 100;
		if (mProgressBar != null && mProgressBarSteps > 0)
		{
            // Example: 3 of 4 steps gives 75. Extra steps are capped at 100, and with no steps set
            // each increment shows 100.
            int percent = (int) (100.0f * ((float) mCurrentStep / mProgressBarSteps));
            progress = Math.min(100, percent);
		}

        mProgressBar.setProgress(progress);
	}

    /**
     * Sets the progress bar's progress directly.
     */
    public void setProgress(int progress)
    {
        if (mProgressBar != null)
        {
            mProgressBar.setProgress(progress);
        }
    }

	/**
     * Creates the progress bar dialog.
     */
	private void create()
	{
        // Inflate the dialog layout from XML
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this layout, so the views found below are children of this object.
        inflater.inflate(R.layout.gd_progress_bar, this, true);

		mText = (TextView) findViewById(R.id.tv_progress_text);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Set values for layout params that cannot be set from XML
		setId(R.id.ll_progress_bar);
		setBackgroundResource(R.drawable.progress_back);

		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);

		// Padding is being calculated using DP
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		// 5dp converted to pixels, for example 10px at density 2.0.
		setPadding(padding, padding, padding, padding);

		// FrameLayout params mean the bar is meant to go into a FrameLayout parent, where it sits
		// bottom-centre.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

		setLayoutParams(layoutParams);
	}

    private void animate(Animation slide)
    {
        if (slide != null)
        {
            // Start the animation
            slide.setInterpolator(new LinearInterpolator());

            startAnimation(slide);
        }
    }

	// Member variables
	private Context mContext;
	private ViewGroup mParent;
	private TextView mText;
	private ProgressBar mProgressBar;
	private int mProgressBarSteps;
	private int mCurrentStep;
}
