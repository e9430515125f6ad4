/*
 * Shows a single-line, centered, bold topic label that opens the topic's section when tapped, with
 * its text and background colors set by two flags, selected and inverted. Construction reads the
 * text size and the color resources from layout attributes, then paints the starting state. After
 * that, setSelected and setInverted repaint only when a flag changes. bindTopic sets the label and
 * installs a click listener that passes the section link, the item's flintAd and the current
 * section to SectionLauncher.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import flipboard.core.AppResources
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.text.UiUtils
import app.ads2.PressScaleHelper
import app.ads2.buildTopicHeader

class TopicTagView(context: Context, attrs: AttributeSet) : FLTextView(context, attrs, 0) {
    private val defaultTextSize = 12f
    private val pressScaler = PressScaleHelper(this, 0.95f, 100L)

    /**
     * These defaults are used unless loadAttributes finds the matching attribute on the view.
     */
    private var selectedBackground = AppResources.drawable.topic_tag_solid_red_selector
    private var unselectedBackground = AppResources.drawable.topic_tag_border_gray_selector
    private var invertedBackground = AppResources.drawable.topic_tag_border_white_selector
    private var unselectedTextColor = AppResources.color.gray45

    private var selected = false
    private var inverted = false
    var touchScalingEnabled = false

    /**
     * Selected wins over inverted, so a tag that is both uses selectedBackground with white text;
     * the gray text and border apply only when neither flag is set.
     */
    private fun applyColors(inverted: Boolean, selected: Boolean) {
        val colorId: Int
        val backgroundId: Int
        when {
            selected -> {
                colorId = AppResources.color.white
                backgroundId = selectedBackground
            }
            inverted -> {
                colorId = AppResources.color.white
                backgroundId = invertedBackground
            }
            else -> {
                colorId = unselectedTextColor
                backgroundId = unselectedBackground
            }
        }
        setTextColor(UiUtils.getColorRes(context, colorId))
        setBackgroundResource(backgroundId)
    }

    /**
     * Returns this class's own flag, which setSelected below maintains, instead of the selection
     * state View tracks.
     */
    override fun isSelected(): Boolean {
        return this.selected
    }

    /**
     * The scaler only observes the event; super still receives it, so clicks work whether or not
     * scaling is enabled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            pressScaler.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            applyColors(inverted, this.selected)
        }
    }

    /**
     * Stores the flag and recolors without calling super, and does nothing when the value is
     * unchanged.
     */
    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            applyColors(this.inverted, selected)
        }
    }

    fun setTopicText(topicDisplayName: String) {
        text = buildTopicHeader(topicDisplayName.uppercase(textLocale))
    }

    /**
     * Replaces any earlier listener, so a reused view that is bound again opens only the most
     * recent link.
     */
    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        setOnClickListener {
            openTopicSection(topicSectionLink, item, section, this, it)
        }
    }

    private fun openTopicSection(link: FeedSectionLink, item: FeedItem, section: Section?, view: View, clickedView: View) {
        val launcher = SectionLauncher.fromFeedLinkWithReferrer(link, item.flintAd, section)
        launcher.startSectionActivity(view.context, "topic_tag")
    }

    private fun loadAttributes(attrs: AttributeSet, defStyleAttr: Int) {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, AppResources.styleable.TopicTagView, defStyleAttr, 0)

        // The -1 default means the attribute is absent, which falls back to 12 dip; a supplied
        // size is already in pixels, so it is applied as px.
        val textSize = typedArray.getDimensionPixelSize(AppResources.styleable.TopicTagView_android_textSize, -1)
        if (textSize == -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        } else {
            setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        selectedBackground =
            typedArray.getResourceId(AppResources.styleable.TopicTagView_selectedBackground, selectedBackground)
        unselectedBackground =
            typedArray.getResourceId(AppResources.styleable.TopicTagView_unselectedBackground, unselectedBackground)
        invertedBackground =
            typedArray.getResourceId(AppResources.styleable.TopicTagView_invertedBackground, invertedBackground)
        unselectedTextColor =
            typedArray.getResourceId(AppResources.styleable.TopicTagView_unselectedTextColor, unselectedTextColor)

        // Both flags are still false here, so this paints the unselected colors from the resources
        // just read.
        applyColors(inverted, selected)

        typedArray.recycle()
    }

    /**
     * This runs after the property initializers above, so the default resource ids already exist
     * when loadAttributes overwrites them; declared above them, the defaults would overwrite the
     * attribute values instead.
     */
    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setLetterSpacing(0.05f)
        typeface = FlipboardManager.getInstance().fontNormalBold
        loadAttributes(attrs, 0)
    }

}
