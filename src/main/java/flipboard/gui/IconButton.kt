/*
 * A button-like view group that shows an optional icon beside a label, plus a loading state that
 * hides both and shows centered text with a spinner. The constructor inflates the child layout and
 * then reads XML attributes for margins, icon size, text, font, color and size, building the
 * background last. The caller's background is kept unwrapped in backgroundDrawable.
 * applyBackground installs a tinted, ripple-wrapped copy, and getBackground returns the unwrapped
 * one. onMeasure and onLayout place the icon either at the left with the text centered, or with
 * icon and text centered as one group. The loading group is always centered over them. showLoading
 * and showContent switch visibility and clickability.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import graphics.DrawableUtil
import app.feed.text.UiUtils

class IconButton : MarginViewGroup {
    private val textView by bindView<TextView>(R.id.icon_button_text)
    private val iconImageView by bindView<ImageView>(R.id.icon_button_icon)
    private val loadingViewGroup by bindView<View>(R.id.icon_button_loading_viewgroup)
    private val loadingTextView by bindView<TextView>(R.id.icon_button_loading_text)
    private val loadingIndicatorView by bindView<ProgressBar>(R.id.icon_button_loading_indicator)
    /**
     * 0 means no tint. applyBackground and setIcon skip tinting at 0, so a fully transparent color
     * cannot be used as a tint.
     */
    private var backgroundTintColor = 0
    private var iconTintColor = 0
    /**
     * The undecorated drawable from XML or the caller. The view's real background is the ripple
     * wrapper built from it.
     */
    private var backgroundDrawable: Drawable? = null
    private var touchFeedbackColor: Int
    private var centerIconAndTextTogether = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Set before readAttributes, which uses it as the default for the touchFeedbackColor
        // attribute.
        touchFeedbackColor = UiUtils.getColorRes(context, R.color.rich_item_white_pressed_color)
        // Inflated before readAttributes because that method edits the child views' layout params
        // and text.
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        UiUtils.tintDrawable(
            loadingIndicatorView.indeterminateDrawable,
            UiUtils.getColorRes(context, R.color.white)
        )
        readAttributes(attrs)
    }

    private fun applyBackground() {
        val background = backgroundDrawable
        if (background == null) {
            // super is called directly so that the overridden setBackground, which would overwrite
            // backgroundDrawable, is bypassed.
            super.setBackground(null)
            return
        }
        var drawableToSet: Drawable = background
        if (backgroundTintColor != 0) {
            drawableToSet = UiUtils.tintDrawable(background, backgroundTintColor)
        }
        super.setBackground(DrawableUtil.rippleDrawable(drawableToSet, touchFeedbackColor))
    }

    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)
        backgroundTintColor = a.getColor(R.styleable.IconButton_backgroundTint, backgroundTintColor)
        iconTintColor = a.getColor(R.styleable.IconButton_iconTint, iconTintColor)
        touchFeedbackColor = a.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
        centerIconAndTextTogether = a.getBoolean(
            R.styleable.IconButton_centerIconAndTextTogether,
            centerIconAndTextTogether
        )
        // removeSidePadding zeroes the icon's left margin and the text's right margin. The icon
        // params are read again below, so the zero left margin survives.
        if (a.getBoolean(R.styleable.IconButton_removeSidePadding, false)) {
            val iconIconButctionLayoutParams = iconImageView.getLayoutParams() as MarginLayoutParams
            iconIconButctionLayoutParams.leftMargin = 0
            iconImageView.setLayoutParams(iconIconButctionLayoutParams)
            val textIconButctionLayoutParams = textView.getLayoutParams() as MarginLayoutParams
            textIconButctionLayoutParams.rightMargin = 0
            textView.setLayoutParams(textIconButctionLayoutParams)
        }

        val iconIconButctionLayoutParams = iconImageView.getLayoutParams() as MarginLayoutParams
        // Each dimension falls back to the value already in the inflated layout when the attribute
        // is absent.
        iconIconButctionLayoutParams.rightMargin =
            (a.getDimensionPixelSize(
                R.styleable.IconButton_android_drawablePadding,
                iconIconButctionLayoutParams.rightMargin
            ))
        iconIconButctionLayoutParams.width =
            (a.getDimensionPixelSize(R.styleable.IconButton_iconWidth, iconIconButctionLayoutParams.width))
        iconIconButctionLayoutParams.height =
            (a.getDimensionPixelSize(R.styleable.IconButton_iconHeight, iconIconButctionLayoutParams.height))
        iconImageView.setLayoutParams(iconIconButctionLayoutParams)

        textView.setAllCaps(a.getBoolean(R.styleable.IconButton_android_textAllCaps, false))
        // This runs after iconTintColor is read, so the XML tint also applies to the XML icon.
        setIcon(a.getDrawable(R.styleable.IconButton_android_src))
        textView.setText(a.getString(R.styleable.IconButton_android_text))
        // In the layout editor the font lookup is skipped and the inflated typeface is kept. A
        // missing fontweight means "normal".
        if (!isInEditMode()) {
            textView.setTypeface(
                FlipboardManager.instance.getFont(
                    a.getString(R.styleable.IconButton_fontweight) ?: "normal"
                )
            )
        }
        // setTextColor also re-tints the spinner, replacing the white tint applied in the
        // constructor.
        setTextColor(a.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))
        // One size drives both labels and the spinner. For example, a 42px text size gives a 42x42
        // spinner.
        val textSize = a.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingIndicatorView.getLayoutParams().width = textSize.toInt()
        loadingIndicatorView.getLayoutParams().height = textSize.toInt()

        // The array is recycled once every attribute is read. applyBackground then uses the final
        // tint and feedback colors.
        a.recycle()
        applyBackground()
    }

    /**
     * Returns the unwrapped drawable, so passing it back to setBackground is a no-op thanks to the
     * identity check there.
     */
    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = getPaddingLeft()
        val r = right - left - getPaddingRight()
        val t = getPaddingTop()
        val b = bottom - top - getPaddingBottom()
        if (centerIconAndTextTogether) {
            // Here contentWidth is the leftover space, and half of it goes to the left. For
            // example, an inner width of 200, an icon outer width of 24 and a text outer width of
            // 76 leave 100, so the icon starts at l + 50. layoutLeft's return value advances
            // startLeft so the text follows the icon.
            val contentWidth = r - l - (helper.getOuterWidth(iconImageView) + helper.getOuterWidth(textView))
            var startLeft = l + (contentWidth) / 2
            startLeft += helper.layoutLeft(iconImageView, startLeft, t, b, Gravity.CENTER_VERTICAL)
            helper.layoutLeft(textView, startLeft, t, b, Gravity.CENTER_VERTICAL)
        } else {
            // The icon is pinned left while the text is centered across the full inner width,
            // independent of the icon.
            helper.layoutLeft(iconImageView, l, t, b, Gravity.CENTER_VERTICAL)
            helper.layoutCentered(textView, l, t, r, b)
        }
        helper.layoutCentered(loadingViewGroup, l, t, r, b)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        measureWithMargins(iconImageView, widthSpec, heightSpec)
        // The offset reserves the icon's width. When the two are not centered together it is
        // doubled, so centered text has equal room on both sides. For example, a 24px icon leaves
        // the text the width minus 48.
        var offset = helper.getOuterWidth(iconImageView)
        if (!centerIconAndTextTogether) {
            offset *= 2
        }
        measureChildWithMargins(textView, widthSpec, offset, heightSpec, 0)
        measureWithMargins(loadingViewGroup, widthSpec, heightSpec)
        // While loading, the size follows the loading group alone. Otherwise it is the text width
        // plus the offset, and the taller of icon and text.
        val contentWidth = (if (loadingViewGroup.getVisibility() == VISIBLE) helper.getOuterWidth(
            loadingViewGroup
        ) else helper.getOuterWidth(textView) + offset)
        val contentHeight = (if (loadingViewGroup.getVisibility() == VISIBLE) helper.getOuterHeight(
            loadingViewGroup
        ) else Math.max(helper.getOuterHeight(iconImageView), helper.getOuterHeight(textView)))
        val paddingWidth = getPaddingLeft() + getPaddingRight()
        val paddingHeight = getPaddingTop() + getPaddingBottom()
        setMeasuredDimension(
            View.resolveSize(contentWidth + paddingWidth, widthSpec),
            View.resolveSize(contentHeight + paddingHeight, heightSpec)
        )
    }

    override fun setBackground(background: Drawable?) {
        // Compares by identity, so setting the same instance again does not rebuild the ripple.
        if (backgroundDrawable !== background) {
            backgroundDrawable = background
            applyBackground()
        }
    }

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTintColor != color) {
            backgroundTintColor = color
            applyBackground()
        }
    }

    /**
     * Layout is requested because the flag changes both the text's measured width and child
     * positions.
     */
    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setIcon(iconDrawable: Drawable?) {
        iconImageView.setImageDrawable(iconDrawable)
        if (iconTintColor != 0) {
            iconImageView.setColorFilter(DrawableUtil.colorFilter(iconTintColor))
        }
        // A null icon is GONE, and showContent applies the same rule on restore.
        iconImageView.setVisibility(if (iconDrawable == null) View.GONE else View.VISIBLE)
    }

    fun setText(stringResId: Int) {
        textView.setText(stringResId)
    }

    fun setText(text: CharSequence?) {
        textView.setText(text)
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        // The spinner follows the label color.
        UiUtils.tintDrawable(loadingIndicatorView.indeterminateDrawable, color)
    }

    fun showContent() {
        loadingViewGroup.setVisibility(View.GONE)
        // The icon's visibility is recomputed from whether it has a drawable, matching setIcon.
        iconImageView.setVisibility(if (iconImageView.getDrawable() == null) View.GONE else View.VISIBLE)
        textView.setVisibility(View.VISIBLE)
        // Clickability comes back here; showLoading disables it so taps are ignored while loading.
        setClickable(true)
    }

    /** As [showLoading]. */
    fun startLoading(loadingText: CharSequence?) = showLoading(loadingText)

    /** Same as [showLoading]. */
    fun showProgress(loadingText: CharSequence?) = showLoading(loadingText)

    /** Same as [showContent]. */
    fun hideProgress() = showContent()

    /** Same as [showContent]. */
    fun hideLoading() = showContent()

    /** As [showContent]. */
    fun stopLoading() = showContent()

    fun showLoading(loadingText: CharSequence?) {
        setClickable(false)
        iconImageView.setVisibility(View.GONE)
        textView.setVisibility(View.GONE)
        loadingViewGroup.setVisibility(View.VISIBLE)
        // loadingText may be null; it is handed to UiUtils.setTextOrHide for the loading label.
        UiUtils.setTextOrHide(loadingTextView, loadingText)
    }
}
