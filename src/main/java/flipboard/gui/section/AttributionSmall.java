/*
 * Shows one short line under a feed item: a price if the item has one, otherwise an author line in
 * the default "author" mode or a topic tag in any other mode. An overflow button appears for
 * shareable items on phones, and a redbolt icon marks high-quality items. bind fills these from a
 * section and item and resets each piece, so a reused view does not keep the previous item's
 * state. setInverted switches colors and background for dark backgrounds. Touch feedback must be
 * disabled before setInverted is called for the background to stay unchanged.
 */
package flipboard.gui.section;

import app.feed.text.UiUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.ads2.UiHelper;
import app.ads2.ViewKt;
import app.math.CommonUtils;
import app.math.DisplayUtils;

import flipboard.core.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * A widget that compactly shows a FeedItem attribution, price or topic tag, and a redbolt for high quality items.
 */
public class AttributionSmall extends LinearLayout implements AttributionView {

    private boolean showTimestamp = false;
    /**
     * Any value other than "author" selects the topic-tag branch in bind.
     */
    String displayMode = "author";
    private boolean inverted;
    /**
     * Read only in setInverted, so setting it afterwards does not remove a selector that was
     * already applied.
     */
    private boolean touchFeedbackDisabled;
    private FLTextView title;
    private TopicTagView topicTag;
    private FLChameleonImageView overflowButton;

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Start padding comes from the item_space dimension, with 2dp top and bottom; the items are
     * then centered vertically in the row.
     */
    private void init(final Context context, AttributeSet attrs, int defStyle) {
        int verticalPadding = DisplayUtils.dpToPx(getContext(), 2.0f);
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.item_space), verticalPadding, 0, verticalPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        
        LayoutInflater.from(context).inflate(R.layout.attribution_item_small, this);
        title = (FLTextView) findViewById(R.id.attribution_title);
        topicTag = (TopicTagView) findViewById(R.id.attribution_topic_tag);
        overflowButton = (FLChameleonImageView) findViewById(R.id.item_action_bar_overflow);

        // showTimestamp defaults to false and is passed to the author line builder in bind; with
        // null attrs from the one-argument constructor it keeps that default.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AttributionSmall);
        showTimestamp = a.getBoolean(R.styleable.AttributionSmall_showTimeStamp, showTimestamp);
        a.recycle();
    }

    /**
     * Forwards the inverted flag as the visibility argument to UiHelper.updateLikeButton; both
     * bind and setInverted call it.
     */
    private void setOverflowVisible(boolean visible) {
        UiHelper.updateLikeButton(overflowButton, visible, false);
    }

    /** Whether anything of the attribution (title, topic tag, overflow button) is shown. */
    public boolean hasAttribution() {
        return hasVisibleAccessories();
    }

    public boolean hasVisibleAccessories() {
        return title.getVisibility() == View.VISIBLE
                || topicTag.getVisibility() == View.VISIBLE
                || overflowButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        setTag(item);

        // A non-empty price takes precedence over both modes and always hides the topic tag.
        String itemPrice = item.getItemPrice();
        if (!TextUtils.isEmpty(itemPrice)) {
            title.setVisibility(VISIBLE);
            title.setText(itemPrice);
            topicTag.setVisibility(GONE);
        } else if (displayMode.equals("author")) {
            CharSequence authorHeader = FeedItemAttribution.buildSectionAttribution(getContext(), section, item, 0, showTimestamp, false, false);

            if (!CommonUtils.isEmpty(authorHeader)) {
                title.setVisibility(VISIBLE);
                title.setText(authorHeader);
            } else {
                // INVISIBLE rather than GONE keeps the title's layout space when there is no
                // author text.
                title.setVisibility(INVISIBLE);
            }

            topicTag.setVisibility(GONE);
        } else {
            title.setVisibility(View.INVISIBLE);
            FeedSectionLink refersTo = item.getTopicSectionLink();
            // The tag shows only when the linked topic has a non-empty title; otherwise both the
            // tag and the title are hidden.
            if (refersTo != null && !TextUtils.isEmpty(refersTo.title)) {
                topicTag.setVisibility(View.VISIBLE);
                topicTag.bindTopic(section, item, refersTo);
            } else {
                topicTag.setVisibility(GONE);
            }
        }

        // The overflow button is shown for shareable items and hidden otherwise, so a recycled view
        // does not keep it from a previous item.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getInstance().isPhone()) {
            overflowButton.setVisibility(View.VISIBLE);
            setOverflowVisible(inverted);
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedActionsHandler.openSection(new SectionNavParams(ViewKt.getFlipboardActivity(v), section, "layout"), new ActionBarConfig.FeedItemActionBarConfig(item, v, true, true, true));
                }
            });
        } else {
            overflowButton.setVisibility(View.GONE);
            overflowButton.setOnClickListener(null);
        }

        // When the item is not "high" quality, passing null clears a redbolt left over from a
        // previously bound item.
        Drawable redbolt = null;
        if ("high".equals(item.getContentQuality())) {
            redbolt = UiUtils.getDrawableRes(getContext(), R.drawable.ic_redbolt);
        }

        title.setCompoundDrawablesRelativeWithIntrinsicBounds(
                redbolt,
                null,
                null,
                null);
    }

    /** Whether the attribution is drawn for a dark background. */
    public boolean getInverted() {
        return inverted;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        topicTag.setInverted(inverted);
        setOverflowVisible(inverted);

        Context context = getContext();
        // White when inverted, the theme's secondary text color otherwise.
        int titleTextColor = inverted ? UiUtils.getColorRes(context, R.color.white) : UiUtils.resolveThemeColor(context, R.attr.textSecondary);

        title.setTextColor(titleTextColor);

        // When feedback is disabled, the existing background is left as it is.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
        }
    }

    public void setTouchFeedbackDisabled(boolean touchFeedbackDisabled) {
        this.touchFeedbackDisabled = touchFeedbackDisabled;
    }
}
