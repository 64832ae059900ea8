package com.valrevel.swiss;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class styleable {
        /**
         * <p>Attributes that can be used with a Swiss component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_base_animationShort}
         * attribute's value can be found in the {@link #Swiss} array.
         *
         * @attr ref R.styleable#Swiss_swiss_base_animationShort
         */
        public static final int Swiss_swiss_base_animationShort = 4;
        /**
         * <p>Attributes that can be used with a Swiss component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_base_colorAccent}
         * attribute's value can be found in the {@link #Swiss} array.
         *
         * @attr ref R.styleable#Swiss_swiss_base_colorAccent
         */
        public static final int Swiss_swiss_base_colorAccent = 0;
        /**
         * <p>Attributes that can be used with a Swiss component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_base_paddingLarge}
         * attribute's value can be found in the {@link #Swiss} array.
         *
         * @attr ref R.styleable#Swiss_swiss_base_paddingLarge
         */
        public static final int Swiss_swiss_base_paddingLarge = 3;
        /**
         * <p>Attributes that can be used with a Swiss component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_base_paddingMedium}
         * attribute's value can be found in the {@link #Swiss} array.
         *
         * @attr ref R.styleable#Swiss_swiss_base_paddingMedium
         */
        public static final int Swiss_swiss_base_paddingMedium = 2;
        /**
         * <p>Attributes that can be used with a Swiss component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_base_paddingSmall}
         * attribute's value can be found in the {@link #Swiss} array.
         *
         * @attr ref R.styleable#Swiss_swiss_base_paddingSmall
         */
        public static final int Swiss_swiss_base_paddingSmall = 1;
        /**
         * <p>Attributes that can be used with a SwissButton component.</p>
         * <p>This symbol is the offset where the {@link R.attr#buttonTintColor}
         * attribute's value can be found in the {@link #SwissButton} array.
         *
         * @attr ref R.styleable#SwissButton_buttonTintColor
         */
        public static final int SwissButton_buttonTintColor = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#drawableLeftTintColor}
         * attribute's value can be found in the {@link #SwissButton} array.
         *
         * @attr ref R.styleable#SwissButton_drawableLeftTintColor
         */
        public static final int SwissButton_drawableLeftTintColor = 1;
        /**
         * <p>Attributes that can be used with a SwissEmptyView component.</p>
         * <p>This symbol is the offset where the {@link R.attr#textNoItems}
         * attribute's value can be found in the {@link #SwissEmptyView} array.
         *
         * @attr ref R.styleable#SwissEmptyView_textNoItems
         */
        public static final int SwissEmptyView_textNoItems = 0;
        /**
         * <p>Attributes that can be used with a SwissEmptyViews component.</p>
         * <p>This symbol is the offset where the {@link R.attr#swiss_empty_noConnectionDrawable}
         * attribute's value can be found in the {@link #SwissEmptyViews} array.
         *
         * @attr ref R.styleable#SwissEmptyViews_swiss_empty_noConnectionDrawable
         */
        public static final int SwissEmptyViews_swiss_empty_noConnectionDrawable = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#swiss_empty_noConnectionText}
         * attribute's value can be found in the {@link #SwissEmptyViews} array.
         *
         * @attr ref R.styleable#SwissEmptyViews_swiss_empty_noConnectionText
         */
        public static final int SwissEmptyViews_swiss_empty_noConnectionText = 0;
        /**
         * <p>Attributes that can be used with a SwissImageView component.</p>
         * <p>This symbol is the offset where the {@link R.attr#imageTintColor}
         * attribute's value can be found in the {@link #SwissImageView} array.
         *
         * @attr ref R.styleable#SwissImageView_imageTintColor
         */
        public static final int SwissImageView_imageTintColor = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#pressedStateImageTintColor}
         * attribute's value can be found in the {@link #SwissImageView} array.
         *
         * @attr ref R.styleable#SwissImageView_pressedStateImageTintColor
         */
        public static final int SwissImageView_pressedStateImageTintColor = 1;
        /**
         * <p>Attributes that can be used with a SwissProgressButton component.</p>
         * <p>This symbol is the offset where the {@link R.attr#progressButtonText}
         * attribute's value can be found in the {@link #SwissProgressButton} array.
         *
         * @attr ref R.styleable#SwissProgressButton_progressButtonText
         */
        public static final int SwissProgressButton_progressButtonText = 0;
        /**
         * <p>Attributes that can be used with a SwissRelativeLayout component.</p>
         * <p>This symbol is the offset where the {@link R.attr#aspectRatio}
         * attribute's value can be found in the {@link #SwissRelativeLayout} array.
         *
         * @attr ref R.styleable#SwissRelativeLayout_aspectRatio
         */
        public static final int SwissRelativeLayout_aspectRatio = 0;
        /**
         * <p>Attributes that can be used with a SwissTextView component.</p>
         * <p>This symbol is the offset where the {@link R.attr#selectedStateTextColor}
         * attribute's value can be found in the {@link #SwissTextView} array.
         *
         * @attr ref R.styleable#SwissTextView_selectedStateTextColor
         */
        public static final int SwissTextView_selectedStateTextColor = 2;
        /**
         * <p>This symbol is the offset where the {@link R.attr#selectedStateTextSize}
         * attribute's value can be found in the {@link #SwissTextView} array.
         *
         * @attr ref R.styleable#SwissTextView_selectedStateTextSize
         */
        public static final int SwissTextView_selectedStateTextSize = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#widthMeasureText}
         * attribute's value can be found in the {@link #SwissTextView} array.
         *
         * @attr ref R.styleable#SwissTextView_widthMeasureText
         */
        public static final int SwissTextView_widthMeasureText = 0;
        /**
         * Attributes that can be used with a Swiss component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #Swiss_swiss_base_animationShort com.valrevel.swiss:swiss_base_animationShort}</code></td><td></td></tr>
         * <tr><td><code>{@link #Swiss_swiss_base_colorAccent com.valrevel.swiss:swiss_base_colorAccent}</code></td><td></td></tr>
         * <tr><td><code>{@link #Swiss_swiss_base_paddingLarge com.valrevel.swiss:swiss_base_paddingLarge}</code></td><td></td></tr>
         * <tr><td><code>{@link #Swiss_swiss_base_paddingMedium com.valrevel.swiss:swiss_base_paddingMedium}</code></td><td></td></tr>
         * <tr><td><code>{@link #Swiss_swiss_base_paddingSmall com.valrevel.swiss:swiss_base_paddingSmall}</code></td><td></td></tr>
         * </table>
         * @see #Swiss_swiss_base_animationShort
         * @see #Swiss_swiss_base_colorAccent
         * @see #Swiss_swiss_base_paddingLarge
         * @see #Swiss_swiss_base_paddingMedium
         * @see #Swiss_swiss_base_paddingSmall
         */
        public static final int[] Swiss = {
            0x7f01006d, 0x7f01006e, 0x7f01006f, 0x7f010070, 
            0x7f010071
        };
        /**
         * Attributes that can be used with a SwissButton component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissButton_buttonTintColor com.valrevel.swiss:buttonTintColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwissButton_drawableLeftTintColor com.valrevel.swiss:drawableLeftTintColor}</code></td><td></td></tr>
         * </table>
         * @see #SwissButton_buttonTintColor
         * @see #SwissButton_drawableLeftTintColor
         */
        public static final int[] SwissButton = {
            0x7f010072, 0x7f010073
        };
        /**
         * Attributes that can be used with a SwissEmptyView component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissEmptyView_textNoItems com.valrevel.swiss:textNoItems}</code></td><td></td></tr>
         * </table>
         * @see #SwissEmptyView_textNoItems
         */
        public static final int[] SwissEmptyView = {
            0x7f010074
        };
        /**
         * Attributes that can be used with a SwissEmptyViews component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissEmptyViews_swiss_empty_noConnectionDrawable com.valrevel.swiss:swiss_empty_noConnectionDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwissEmptyViews_swiss_empty_noConnectionText com.valrevel.swiss:swiss_empty_noConnectionText}</code></td><td></td></tr>
         * </table>
         * @see #SwissEmptyViews_swiss_empty_noConnectionDrawable
         * @see #SwissEmptyViews_swiss_empty_noConnectionText
         */
        public static final int[] SwissEmptyViews = {
            0x7f010075, 0x7f010076
        };
        /**
         * Attributes that can be used with a SwissImageView component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissImageView_imageTintColor com.valrevel.swiss:imageTintColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwissImageView_pressedStateImageTintColor com.valrevel.swiss:pressedStateImageTintColor}</code></td><td></td></tr>
         * </table>
         * @see #SwissImageView_imageTintColor
         * @see #SwissImageView_pressedStateImageTintColor
         */
        public static final int[] SwissImageView = {
            0x7f010077, 0x7f010078
        };
        /**
         * Attributes that can be used with a SwissProgressButton component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissProgressButton_progressButtonText com.valrevel.swiss:progressButtonText}</code></td><td></td></tr>
         * </table>
         * @see #SwissProgressButton_progressButtonText
         */
        public static final int[] SwissProgressButton = {
            0x7f010079
        };
        /**
         * Attributes that can be used with a SwissRelativeLayout component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissRelativeLayout_aspectRatio com.valrevel.swiss:aspectRatio}</code></td><td></td></tr>
         * </table>
         * @see #SwissRelativeLayout_aspectRatio
         */
        public static final int[] SwissRelativeLayout = {
            0x7f01007a
        };
        /**
         * Attributes that can be used with a SwissTextView component.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #SwissTextView_selectedStateTextColor com.valrevel.swiss:selectedStateTextColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwissTextView_selectedStateTextSize com.valrevel.swiss:selectedStateTextSize}</code></td><td></td></tr>
         * <tr><td><code>{@link #SwissTextView_widthMeasureText com.valrevel.swiss:widthMeasureText}</code></td><td></td></tr>
         * </table>
         * @see #SwissTextView_selectedStateTextColor
         * @see #SwissTextView_selectedStateTextSize
         * @see #SwissTextView_widthMeasureText
         */
        public static final int[] SwissTextView = {
            0x7f01007b, 0x7f01007c, 0x7f01007d
        };
    }
}
