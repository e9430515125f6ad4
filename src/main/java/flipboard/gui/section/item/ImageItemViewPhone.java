/*
 * Lays out a phone feed cell for one item with an image, an action bar anchored at the bottom, an
 * attribution line just above the bar, optional topic and pinned tags, and a centred video button
 * for video items. bind must run after onFinishInflate has looked up the children, and before the
 * first measure or window attach, since both read the bound item and section. onMeasure decides
 * whether the image fills the cell (showFullBleed) and switches the colours to inverted when it
 * does; onLayout then takes one of two placement paths from that flag. Clicks and long clicks on
 * the image or the video button are forwarded to this view's own performClick and
 * performLongClick.
 */
package flipboard.gui.section.item;

import app.feed.text.UiUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ads2.AutoSizeText;

import com.flipboard.ui.core.tag.PinnedItemTag;

import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.FeedItemAttribution;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import app.math.DisplayUtils;

import java.util.Collections;
import java.util.List;

/**
 * An {@link ChildViewHolder} that renders an item's image together with its attribution and action bar.
 */
public class ImageItemViewPhone extends ViewGroup implements ChildViewHolder, View.OnClickListener, View.OnLongClickListener {
    /**
     * Horizontal inset for the topic and pinned tags. Set while the view is being constructed, so
     * it follows the resources of the construction context.
     */
    private final int itemSpaceMini = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);
    private FLMediaView imageView;
    private ItemActionBar actionBar;
    private PinnedItemTag pinnedTag;
    private int actionBarHeight;
    /**
     * Result of the last onMeasure: whether the image covers the whole content box. isFullBleed
     * reports it, and onLayout chooses its placement path from it.
     */
    private boolean showFullBleed;
    private int itemSpace;
    private ImageButton videoButton;
    /**
     * Requested dark styling, set from outside. onMeasure ORs it with showFullBleed to choose
     * white text and an inverted action bar.
     */
    private boolean inverted;
    /**
     * Full-bleed request set from outside. When an image exists, it forces showFullBleed on in
     * onMeasure whatever the aspect ratio.
     */
    private boolean fullBleed;
    private View gradientBottom;
    private FeedItem item;
    private Section section;
    private TopicTagView topicTag;
    private LinearLayout attributionWrapper;
    private FLMediaView serviceIcon;
    private FLTextView attributionText;


    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns whether the aspect ratio of the item's image is close to the aspect ratio of the given
     * fractions of the screen.
     */
    public static boolean matchesAspectRatio(FeedItem item, float parentWidth, float parentHeight) {
        boolean result = false;
        Image image = item.getAvailableImage();
        if (image != null) {
            float density = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            float viewportWidth = parentWidth * DisplayUtils.getScreenWidth() / density;
            float viewportHeight = parentHeight * DisplayUtils.getScreenHeight() / density;
            // Density cancels out, so the ratio is (parentWidth × screen width) / (parentHeight ×
            // screen height). Example: fractions 1 and 0.5 on a 1080×1920 screen give 1080 / 960 =
            // 1.125, so a 1.5 image differs by 0.375 and matches. A zero parentHeight makes the
            // ratio infinite or NaN, so the test below fails.
            float viewportRatio = viewportWidth / viewportHeight;

            if (Math.abs(image.aspectRatio() - viewportRatio) < 0.40f) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Whether the item's image may fill an area of the given screen fractions edge to edge: its
     * aspect ratio is close to the area's (see {@link #matchesAspectRatio}) and its hints allow
     * cropping.
     */
    public static boolean canShowFullBleed(FeedItem item, float parentWidth, float parentHeight) {
        Image image = item.getAvailableImage();
        // Checks the image for null first, so matchesAspectRatio is only reached when an image
        // exists.
        return image != null && image.canShowFullBleed() && matchesAspectRatio(item, parentWidth, parentHeight);
    }

    @Override
    public boolean isFullBleedAllowed(int pageIndex) {
        // Allowed on every page. Whether the image really fills the cell is still decided per
        // measure through isFullBleed.
        return true;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bind(Section sidebarSection, Section section, FeedItem item) {
        // item and section are kept for onMeasure, onAttachedToWindow and buildAttribution, which
        // all dereference them.
        this.item = item;
        this.section = section;
        setTag(item);
        // The video button is created in code rather than inflated. onMeasure and onLayout only
        // size and place it when this field is non-null.
        if (item.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackground(null);
            videoButton.setImageResource(AppResources.drawable.ic_video_indicator);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        Image image = item.getAvailableImage();

        if (image != null) {
            // FIT_CENTER letterboxes the image inside the view instead of cropping it, matching
            // the fitCenter request passed to the loader.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.with(getContext())
                    .placeholder(AppResources.color.gray_dark)
                    .load(image)
                    .fitCenter()
                    .into(imageView);
            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                imageView.setImageSize(1280, 720); // Default to 720p when no aspect ratio information is available.
            }
        } else {
            // Without an image the view shows only the flat placeholder colour. onMeasure then
            // also turns full bleed off.
            imageView.setImageResource(AppResources.color.gray_dark);
        }

        // The action bar gets this view as well as the item and section.
        actionBar.bind(section, item, this);

        // For retweet text the original's plain text becomes the action bar caption, and
        // attributionText is left untouched here. Its visibility from an earlier state then
        // decides the service icon check below.
        if (item.getPrimaryItem().isRetweetText()) {
            FeedItem original = item.getPrimaryItem().findOriginal();
            String captionText = original.getPlainText();

            if (!TextUtils.isEmpty(captionText)) {
                actionBar.setCaption(original, captionText);
            }
        } else {
            // setTextOrHide hides attributionText when the built attribution is empty, which later
            // suppresses the service icon.
            CharSequence attributionString = buildAttribution(item);
            UiUtils.setTextOrHide(attributionText, attributionString);
        }

        // The topic tag is shown only for a topic link that has a non-empty title. Otherwise it is
        // GONE, so layout skips it and stacks the pinned tag lower.
        FeedSectionLink topic = item.getTopicSectionLink();
        if (topic != null && !TextUtils.isEmpty(topic.title)) {
            topicTag.bindTopic(section, item, topic);
            topicTag.setVisibility(VISIBLE);
        } else {
            topicTag.setVisibility(GONE);
        }
        topicTag.setSelected(true);

        // Sets the initial pinned state from the item. onAttachedToWindow keeps it current through
        // setPinnedVisible.
        if (item.getPinned()) {
            pinnedTag.setVisibility(VISIBLE);
        } else {
            pinnedTag.setVisibility(GONE);
        }
        // This must run after the attribution text is set, because the icon is shown only when
        // that text is visible, the original is not from a third-party service or "googlereader",
        // and the service config has an icon URL.
        FeedItem original = item.getPrimaryItem().findOriginal();
        ConfigService ad = FlipboardManager.getInstance().getConfigService(original.socialServiceName());
        if (attributionText.getVisibility() == VISIBLE && !original.isFromThirdPartyService() && !"googlereader".equals(original.getService()) && ad.getIcon() != null) {
            ImageLoader.with(getContext()).loadUrl(ad.getIcon()).into(serviceIcon);
            serviceIcon.setVisibility(VISIBLE);
        } else {
            serviceIcon.setVisibility(GONE);
        }
    }

    private CharSequence buildAttribution(FeedItem item) {
        // Builds "title, separator, author, separator, source". The title is the stripped title,
        // or FeedItemAttribution's title when that is null. Each part is appended only when
        // non-empty.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String source = item.getStrippedTitle();
        if (source == null) {
            source = FeedItemAttribution.getTitle(item);
        }
        if (!TextUtils.isEmpty(source)) {
            sb.append(source);
        }
        if (!TextUtils.isEmpty(sb)) {
            sb.append(getResources().getText(AppResources.string.attribution_inline_activity_separator));
        }
        FeedSectionLink authorLink = item.getAuthorSectionLink();
        CharSequence name;
        // The author name becomes a link only when the author's remote id does not contain the
        // current section's id, so an author is not linked from inside their own section.
        if (authorLink != null && !authorLink.remoteid.contains(section.getSectionId())) {
            List<FeedSectionLink> links = Collections.singletonList(authorLink);
            int linkColor = UiUtils.getColorRes(getContext(), AppResources.color.gray40);
            name = AutoSizeText.createLinkedText(item.getAuthorDisplayName(), links, section, null, "detail", linkColor, false, null);
        } else {
            name = item.getAuthorDisplayName();
        }
        // Any author name that contains the given literal text is left out of the attribution.
        if (name != null && !name.toString().contains("cdn.example")) {
            sb.append(name);
        }
        // The separator is added before the source name only if something already precedes it, so
        // a lone source name carries no leading separator.
        source = FeedItemAttribution.getSourceName(item);
        if (!TextUtils.isEmpty(source)) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(getResources().getText(AppResources.string.attribution_inline_activity_separator));
            }
            sb.append(source);
        }
        return sb;
    }

    @Override
    public boolean isFullBleed() {
        // Only meaningful after onMeasure, which computes showFullBleed.
        return showFullBleed;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Assumes bind has already set section and item. Each later pinned change for this item id
        // toggles the tag through setPinnedVisible.
        section.observeItemPinned(this, item.getId()).subscribe(this::setPinnedVisible);
    }

    private void setPinnedVisible(Boolean isPinned) {
        // Auto-unboxes the emitted Boolean, so a null emission would throw here.
        if (isPinned) {
            pinnedTag.setVisibility(VISIBLE);
        } else {
            pinnedTag.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the image or the video button count as a tap on the whole cell.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);

        // The getContext cast above needs an Activity context. The lookups here must finish before
        // bind, measure or layout touch these children.
        imageView = (FLMediaView) findViewById(AppResources.Id.image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        itemSpace = getResources().getDimensionPixelSize(AppResources.dimen.item_space);
        gradientBottom = findViewById(AppResources.Id.gradient_bottom);

        actionBar = (ItemActionBar) findViewById(AppResources.Id.item_action_bar);
        pinnedTag = (PinnedItemTag) findViewById(AppResources.Id.item_image_phone_pinned_tag);
        topicTag = (TopicTagView) findViewById(AppResources.Id.item_image_phone_topic_tag);
        attributionWrapper = (LinearLayout) findViewById(AppResources.Id.item_image_phone_attribution_wrapper);
        serviceIcon = (FLMediaView) findViewById(AppResources.Id.item_image_phone_service_icon);
        attributionText = (FLTextView) findViewById(AppResources.Id.item_image_phone_attribution_text);
        // The action bar height is added to the top padding in the no-image case of onLayout.
        actionBarHeight = getResources().getDimensionPixelSize(AppResources.dimen.action_bar_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content height, counted from zero. The action bar is therefore anchored to this height
        // rather than to the view's padded bottom edge.
        int imageHeight = b - t - getPaddingTop() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // layout action bar
        int topBarTop = imageHeight - actionBar.getMeasuredHeight();
        // The action bar spans from x=0 at its measured width, and its bottom edge sits at the
        // content height.
        actionBar.layout(
                0,
                topBarTop,
                actionBar.getMeasuredWidth(),
                topBarTop + actionBar.getMeasuredHeight()
        );
        // The attribution wrapper sits directly on top of the action bar, and its top edge becomes
        // bottomBound below.
        attributionWrapper.layout(
                0,
                topBarTop - attributionWrapper.getMeasuredHeight(),
                attributionWrapper.getMeasuredWidth(),
                topBarTop
        );

        // Everything else must stay above this line: the top of the attribution wrapper.
        int bottomBound = topBarTop - attributionWrapper.getMeasuredHeight();
        if (!showFullBleed) {
            // fullBleed can be true while showFullBleed is false only when the item has no image,
            // since onMeasure forces showFullBleed on from fullBleed whenever an image exists. The
            // image is then pushed down by one action bar height.
            if (fullBleed) {
                paddingTop += actionBarHeight;
            }
            int availableHeight = bottomBound - itemSpace - paddingTop;
            // Centres the image in the space above the attribution, but never above the top
            // padding. Example: paddingTop 0, bottomBound 800 and itemSpace 16 give
            // availableHeight 784; a 500 px image gets top 392 - 250 = 142, and a 900 px image is
            // clamped to 0.
            int imageTop = Math.max(paddingTop + (availableHeight / 2) - (imageView.getMeasuredHeight() / 2), paddingTop);
            imageView.layout(
                    paddingLeft,
                    imageTop,
                    paddingLeft + imageView.getMeasuredWidth(),
                    imageTop + imageView.getMeasuredHeight()
            );
            if (topicTag.getVisibility() != GONE) {
                // In this mode the topic tag sits inside the image, itemSpace above the image's
                // bottom edge.
                int topicTagBottomBound = imageTop + imageView.getMeasuredHeight() - itemSpace;
                topicTag.layout(
                        itemSpaceMini,
                        topicTagBottomBound - topicTag.getMeasuredHeight(),
                        itemSpaceMini + topicTag.getMeasuredWidth(),
                        topicTagBottomBound
                );
            }
            if (pinnedTag.getVisibility() != GONE) {
                // The pinned tag is anchored above the attribution rather than to the image. When
                // the topic tag is visible, it is lifted by the tag's height plus one itemSpace.
                int pinnedTagBottomBound = bottomBound - itemSpace;
                if (topicTag.getVisibility() != GONE) {
                    pinnedTagBottomBound -= topicTag.getMeasuredHeight() + itemSpace;
                }
                pinnedTag.layout(
                        itemSpaceMini,
                        pinnedTagBottomBound - pinnedTag.getMeasuredHeight(),
                        itemSpaceMini + pinnedTag.getMeasuredWidth(),
                        pinnedTagBottomBound
                );
            }
        } else {
            // In full bleed the image starts at the top-left padding corner and fills the exact
            // content size measured in onMeasure.
            imageView.layout(
                    paddingLeft,
                    paddingTop,
                    paddingLeft + imageView.getMeasuredWidth(),
                    paddingTop + imageView.getMeasuredHeight()
            );
            if (topicTag.getVisibility() != GONE) {
                // With the image filling the cell, the topic tag sits itemSpace above the
                // attribution, and the pinned tag stacks above it using the same rule as the other
                // path.
                int topicTagBottomBound = bottomBound - itemSpace;
                topicTag.layout(
                        itemSpaceMini,
                        topicTagBottomBound - topicTag.getMeasuredHeight(),
                        itemSpaceMini + topicTag.getMeasuredWidth(),
                        topicTagBottomBound
                );
            }
            if (pinnedTag.getVisibility() != GONE) {
                int pinnedTagBottomBound = bottomBound - itemSpace;
                if (topicTag.getVisibility() != GONE) {
                    pinnedTagBottomBound -= topicTag.getMeasuredHeight() + itemSpace;
                }
                pinnedTag.layout(
                        itemSpaceMini,
                        pinnedTagBottomBound - pinnedTag.getMeasuredHeight(),
                        itemSpaceMini + pinnedTag.getMeasuredWidth(),
                        pinnedTagBottomBound
                );
            }
        }

        // The gradient is visible only in full bleed, as set in onMeasure. It ends at the image's
        // bottom edge so the white overlay text reads against it.
        if (gradientBottom.getVisibility() == VISIBLE) {
            gradientBottom.layout(
                    0,
                    imageView.getBottom() - gradientBottom.getMeasuredHeight(),
                    gradientBottom.getMeasuredWidth(),
                    imageView.getBottom()
            );
        }

        if (videoButton != null) {
            // Centred on the image's measured width from x=0 and on the image's vertical centre,
            // using the image position just set above.
            int videoLeft = imageView.getMeasuredWidth() / 2 - videoButton.getMeasuredWidth() / 2;
            int videoTop = imageView.getTop() + imageView.getMeasuredHeight() / 2 - videoButton.getMeasuredHeight() / 2;
            videoButton.layout(
                    videoLeft,
                    videoTop,
                    videoLeft + videoButton.getMeasuredWidth(),
                    videoTop + videoButton.getMeasuredHeight()
            );
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses on the image propagate to this view, which is registered for a context menu
        // in onFinishInflate.
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Uses the spec sizes whatever their mode and reports them as its own size. item must
        // already be bound, because its image is read below.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int imageWidth = width - pleft - pright;
        int imageHeight = height - ptop - pbottom;

        // measure and save action bar dimensions
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        // measureChild subtracts this view's padding from the parent specs, unlike the action bar,
        // which gets the full width exactly.
        this.measureChild(attributionWrapper, widthSpec, heightSpec);

        // A height spec of zero gives an infinite or NaN cell aspect, which disables the ratio
        // match. Only the fullBleed request can then turn full bleed on.
        float cellAspect = (float) width / (float) height;
        Image image = item.getAvailableImage();
        if (image != null) {
            // A zero original height gives an infinite or NaN aspect. Any image whose aspect is
            // within 0.4 of the cell's, wider or taller, is shown full
            // bleed. Example: in a 1.0 cell a 1.3 image is full bleed and a 1.5 image is not.
            float imageAspect = (float) image.getOriginal_width() / (float) image.getOriginal_height();
            showFullBleed = fullBleed || Math.abs(imageAspect - cellAspect) < .4f;
        } else {
            showFullBleed = false; // Turn off full bleed when no image is available.
        }
        // In full bleed the text lies over the image, so the action bar and the attribution switch
        // to inverted colours. updateSpanColors keeps link spans consistent with the white or
        // theme text colour.
        boolean invertedColors = showFullBleed || inverted;
        actionBar.setInverted(invertedColors);
        attributionText.updateSpanColors(invertedColors);
        attributionText.setTextColor(invertedColors ? Color.WHITE : UiUtils.resolveThemeColor(getContext(), AppResources.attr.textPrimary));
        if (showFullBleed) {
            // measure and save image dimensions as constant width and full height of parent
            imageView.measure(
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
            );
            // measure bottom gradient
            gradientBottom.setVisibility(VISIBLE);
            // The gradient is 1.5 times the measured action bar height. For example, a 96 px bar
            // gives a 144 px gradient.
            gradientBottom.measure(
                    widthSpec,
                    MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY)
            );
        } else {
            // Leaves room for the bar, the attribution and one itemSpace. Example: 1000 px
            // content, a 96 px bar, 48 px of attribution and itemSpace 16 give 840 px at most.
            int adjustedImageHeight = imageHeight - actionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight() - itemSpace;
            imageView.measure(
                    widthSpec,
                    MeasureSpec.makeMeasureSpec(adjustedImageHeight, MeasureSpec.AT_MOST)
            );
            // If the image view reports zero height under AT_MOST, it is measured again to fill
            // the whole slot exactly, so it is never collapsed.
            if (imageView.getMeasuredHeight() == 0) {
                imageView.measure(
                        widthSpec,
                        MeasureSpec.makeMeasureSpec(adjustedImageHeight, MeasureSpec.EXACTLY)
                );
            }
            gradientBottom.setVisibility(GONE);
        }
        // Tags that are not VISIBLE keep whatever size they were last measured at. onLayout skips
        // only the GONE ones.
        if (pinnedTag.getVisibility() == VISIBLE) {
            pinnedTag.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
            );
        }
        if (topicTag.getVisibility() == VISIBLE) {
            topicTag.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
            );
        }
        // The button may be at most the image content size, so onLayout can always centre it on
        // the image.
        if (videoButton != null) {
            videoButton.measure(
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST)
            );
        }

        // The view always takes exactly the size offered by the specs.
        setMeasuredDimension(width, height);
    }

    public void setInverted(boolean inverted) {
        // Takes effect only on the next measure, because no relayout is requested here.
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        // Read only in onMeasure and onLayout, so a change is visible only after a new layout
        // pass.
        this.fullBleed = fullBleed;
    }
}
