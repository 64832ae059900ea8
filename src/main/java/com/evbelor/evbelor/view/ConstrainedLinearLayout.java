package com.evbelor.evbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose measured height never exceeds the maximum set with setMaximumHeight.
 */
public class ConstrainedLinearLayout extends LinearLayout {

	private int mMaximumHeight = Integer.MAX_VALUE;

	public ConstrainedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaximumHeight(int maximumHeight) {
		mMaximumHeight = maximumHeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED || size > mMaximumHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaximumHeight,
					mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
