package com.valrevel.swiss.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrevel.swiss.R;
import com.valrevel.swiss.util.UnitConverter;

public class SwissTextView extends TextView {

    /** Holder class to store state selector shadow settings in */
    public static class ShadowHolder {
        public float radius;
        public float dx;
        public float dy;
        public int color;

        public ShadowHolder(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    /**
     * Defaults are captured in onFinishInflate and used whenever the view is not selected or no
     * selected-state value is set.
     */
    private int mDefaultTextColor;
    private float mDefaultTextSize;
    private int mDefaultTypefaceStyle;
    private String mWidthMeasureText;
    /**
     * Selected-state values stay null until set; null means the default also applies while
     * selected.
     */
    private Float mSelectedStateTextSize;
    private Integer mSelectedStateTextColor;
    private Integer mSelectedStateTypefaceStyle;
    private ShadowHolder mSelectedStateShadowHolder;
    private ShadowHolder mDefaultShadowHolder;

    public SwissTextView(Context context) {
        super(context);
        // A view made in code is never inflated, so its defaults are stored here
        onFinishInflate();
    }

    public SwissTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public SwissTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        //Load in XML attributes
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwissTextView, defStyle, 0);
        mWidthMeasureText = attributes.getString(R.styleable.SwissTextView_widthMeasureText);
        // -1f marks "no value", so an explicit size of -1 counts as unset. The dimension comes in
        // pixels and is kept in SP, the unit setTextSize uses.
        mSelectedStateTextSize = attributes.getDimension(R.styleable.SwissTextView_selectedStateTextSize, -1f);
        if (mSelectedStateTextSize == -1f) {
            mSelectedStateTextSize = null;
        } else {
            mSelectedStateTextSize = UnitConverter.pxToSp(context, mSelectedStateTextSize);
        }
        // -1 is opaque white, so hasValue decides whether a colour was given.
        mSelectedStateTextColor = attributes.getColor(R.styleable.SwissTextView_selectedStateTextColor, -1);
        if (!attributes.hasValue(R.styleable.SwissTextView_selectedStateTextColor)) {
            mSelectedStateTextColor = null;
        }
        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Store default view settings
        mDefaultTextSize = UnitConverter.pxToSp(getContext(), getTextSize());
        mDefaultTextColor = getTextColors().getDefaultColor();
        mDefaultTypefaceStyle = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;

        //Store default shadows settings
        if (Build.VERSION.SDK_INT >= 16) {
            mDefaultShadowHolder = new ShadowHolder(getShadowRadius(), getShadowDx(), getShadowDy(), getShadowColor());
        } else {
            mDefaultShadowHolder = new ShadowHolder(0f, 0f, 0f, 0x00000000);
        }

        //Measure the text and set it as the width of the TextView
        if (mWidthMeasureText != null) {
            // Width is the measured text plus horizontal padding, truncated to int, using the
            // paint at inflation time; later size or typeface changes do not remeasure.
            float textWidth = getPaint().measureText(mWidthMeasureText) + getPaddingLeft() + getPaddingRight();
            setWidth((int) textWidth);
        }
    }

    /**
     * Sets the text size and stores it as the default (non-selected) text size.
     */
    @Override
    public void setTextSize(float size) {
        // Routed through the helper so an outside call also becomes the stored default.
        setTextSize(size, true);
    }

    /**
     * Sets the text size without changing the stored default text size.
     */
    @Override
    @Deprecated
    public void setTextSize(int unit, float size) {
        // Does not touch the stored default, so the next setSelected restores the earlier default
        // size.
        super.setTextSize(unit, size);
    }

    /**
     * Sets the text size for the TextView.
     *
     * @param size          The size of the text
     * @param isDefault     Whether the size is stored as the default for non-selected text.
     */
    protected void setTextSize(float size, boolean isDefault) {
        if(isDefault) {
            mDefaultTextSize = size;
        }
        // super.setTextSize(float) treats size as sp.
        super.setTextSize(size);
    }

    /** Sets whether the view is selected.
     *
     * @param selected Whether the view is selected.
     */
    @Override
    public void setSelected(boolean selected) {
        // super runs first so isSelected() already reports the new state when each update reads
        // it.
        super.setSelected(selected);
        //Individually update each property
        updateTextSize();
        updateTextColor();
        updateTypeface();
        updateShadowLayer();
    }

    /**
     * Sets the text size, in SP, to be used on state-selected change.
     *
     * @param sp The text size with units in SP.
     */
    public void setSelectedStateTextSize(Float sp) {
        // Passing null clears the selected size so the default is used while selected.
        mSelectedStateTextSize = sp;
        updateTextSize();
    }

    /**
     * Sets the text color to be used on state-selected change.
     *
     * @param color The text color.
     */
    public void setSelectedStateTextColor(int color) {
        mSelectedStateTextColor = color;
        updateTextColor();
    }

    /**
     * Set selected state typeface style. Use one of {@link android.graphics.Typeface#NORMAL}, {@link android.graphics.Typeface#BOLD}, {@link android.graphics.Typeface#ITALIC}, or {@link android.graphics.Typeface#BOLD_ITALIC}
     *
     * @param typefaceStyle New style of text. Default, bold, italics, etc. See {@link android.graphics.Typeface}
     */
    public void setSelectedStateTypefaceStyle(int typefaceStyle) {
        mSelectedStateTypefaceStyle = typefaceStyle;
        updateTypeface();
    }

    /**
     * Sets the shadow layer to be used as the selected TextView state shadow.
     *
     * @param selectedShadowHolder  The shadow data to be used.
     */
    public void setSelectedStateShadowLayer(ShadowHolder selectedShadowHolder) {
        mSelectedStateShadowHolder = selectedShadowHolder;
        updateShadowLayer();
    }

    /** Update the text size based on selection **/
    private void updateTextSize() {
        float textSize = (isSelected() && mSelectedStateTextSize != null) ? mSelectedStateTextSize : mDefaultTextSize;
        // false keeps the stored default unchanged while the selected size is shown.
        setTextSize(textSize, false);
    }

    /** Update the text color based on selection **/
    private void updateTextColor() {
        int textColor = (isSelected() && mSelectedStateTextColor != null) ? mSelectedStateTextColor : mDefaultTextColor;
        setTextColor(textColor);
    }

    /** Update the typeface style based on selection **/
    private void updateTypeface() {
        int typefaceStyle = (isSelected() && mSelectedStateTypefaceStyle != null) ? mSelectedStateTypefaceStyle : mDefaultTypefaceStyle;
        // With a null family the platform default family is used in that style, replacing any
        // custom family.
        setTypeface(null, typefaceStyle);
    }

    /** Update the shadow layer based on selection. If nothing is set, then it reverts to the defaults */
    private void updateShadowLayer() {
        if (isSelected() && mSelectedStateShadowHolder != null) {
            setShadowLayer(mSelectedStateShadowHolder.radius, mSelectedStateShadowHolder.dx, mSelectedStateShadowHolder.dy, mSelectedStateShadowHolder.color);
        } else {
            setShadowLayer(mDefaultShadowHolder.radius, mDefaultShadowHolder.dx, mDefaultShadowHolder.dy, mDefaultShadowHolder.color);
        }
    }
}
