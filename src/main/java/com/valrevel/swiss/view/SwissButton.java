/*
 * A button that reads two optional tint colors from XML and applies them with SRC_ATOP once
 * inflation finishes, one to its background and one to its left compound drawable. Only the
 * attribute constructors read the colors, so a button built from a Context alone gets no tint.
 */
package com.valrevel.swiss.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.valrevel.swiss.R;

public class SwissButton extends Button {
    /**
     * Null means the attribute was not given, and no tint is applied.
     */
    private Integer mTintColor;
    private Integer mDrawableLeftTintColor;

    public SwissButton(Context context) {
        super(context);
    }

    public SwissButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public SwissButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        //Load in XML attributes
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwissButton, defStyle, 0);
        mTintColor = attributes.getColor(R.styleable.SwissButton_buttonTintColor, -1);
        // Absence is checked with hasValue, not against the -1 default, so an explicit opaque
        // white (-1) still counts as set.
        if (!attributes.hasValue(R.styleable.SwissButton_buttonTintColor)) {
            mTintColor = null;
        }
        mDrawableLeftTintColor = attributes.getColor(R.styleable.SwissButton_drawableLeftTintColor, -1);
        if (!attributes.hasValue(R.styleable.SwissButton_drawableLeftTintColor)) {
            mDrawableLeftTintColor = null;
        }
        // The TypedArray goes back to the framework here and must not be read afterwards.
        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mTintColor != null) {
            getBackground().setColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (mDrawableLeftTintColor != null) {
            // Index 0 is the left drawable, which is null when none is set.
            Drawable compoundDrawable = getCompoundDrawables()[0];
            if (compoundDrawable != null) {
                compoundDrawable.setColorFilter(mDrawableLeftTintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
