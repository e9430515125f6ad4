/*
 * Shows an album feed item as a grid of images plus a header, footer or action bar, depending on
 * tablet mode and on whether the item is a gallery. onFinishInflate looks up the child views.
 * bindItem must then run before the first measure, because onMeasure reads item and section; it
 * fills in the text and decides the gallery flag. On its first pass, onMeasure builds a Group from
 * either per-item frames or the best-scoring page template, and creates one media view per grouped
 * item. It then sizes each view to its template area. onLayout places the controls for the current
 * mode, then calls layoutGalleryImages, which repeats the area-to-pixel math to position the
 * images.
 */
package flipboard.gui.section.item;

import app.math.CommonUtils;
import app.math.StringFormatter;
import app.math.UrlUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionTablet;
import flipboard.gui.section.CarouselPageListener;
import flipboard.gui.section.FeedActionsHandler;
import flipboard.gui.section.FlipInfo;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.NavTarget;
import flipboard.gui.section.SectionNavParams;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.GalleryCustomizations;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SectionPageTemplate.Area;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the images of an album item, laid out by a section page template.
 */
public class AlbumItemView extends ViewGroup implements ChildViewHolder, CarouselPageListener {
    /**
     * Set by bindItem; read later by onMeasure, the share and footer click listeners and the
     * action bar.
     */
    Section section;
    FeedItem item;

    private ItemActionBar actionBar;
    private FLStaticTextView titleView;
    private FLStaticTextView hostView;
    private TextView sectionButton;
    private View shareButton, flipItButton;
    private AttributionTablet attribution;
    private View.OnClickListener clickListener;
    /**
     * Set to true in bindItem when the first child carries gallery customizations; onMeasure and
     * onLayout then skip the title, buttons and attribution.
     */
    private boolean isGalleryLayout = false;
    private View galleryFooter;
    /**
     * Stays zero unless bindItem finds a gallery description; it is reserved below the images and
     * also added to the height in the narrow test.
     */
    private int galleryFooterHeight = 0;
    // Padding between photos in the album:
    private final int albumPhotoMargin = getResources().getDimensionPixelSize(
            AppResources.dimen.section_item_album_photo_margin);
    /**
     * General spacing, used as the outer inset, the gap between header buttons and the gap above
     * and below the title.
     */
    private final int itemSpace = getResources().getDimensionPixelSize(AppResources.dimen.item_space);
    private TopicTagView topicTagView;
    /**
     * The actual images in the album
     */
    private ArrayList<FLMediaView> mediaViews;
    /**
     * Built lazily on the first onMeasure and reused afterwards; area i of its template positions
     * mediaViews entry i.
     */
    private Group group;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canSwipe(int steps) {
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

    /**
     * Returns early when the section or item is null, leaving any earlier binding in place.
     */
    @Override
    public void bindItem(Section sectionBeforeLayouting, Section sectionAfterLayouting, FeedItem item) {
        if (sectionAfterLayouting == null || item == null) {
            return;
        }

        this.section = sectionAfterLayouting;
        this.item = item;

        // The first child decides the mode: if it has gallery customizations, every header control
        // is hidden and only the images and an optional footer remain.
        if (item.getItems().size() > 0 && item.getItems().get(0).getGalleryCustomizations() != null) {
            titleView.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            hostView.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);
            isGalleryLayout = true;
            CustomizationsRenderHints itemRenderHints = item.getItems().get(0).getItemRenderHints();
            // The footer and its reserved height exist only when the render hints carry a gallery
            // description.
            if (itemRenderHints != null && itemRenderHints.getGalleryDescription() != null) {
                galleryFooterHeight = getResources().getDimensionPixelSize(AppResources.dimen.storyboard_album_footer_height);
                setGalleryFooter(itemRenderHints);
            }
        } else {
            flipItButton.setTag(item);
            attribution.bind(sectionAfterLayouting, item);
        }

        titleView.setText(item.getTitle());
        setTag(item);

        // When the primary item is a status with no detail section link, each child without
        // referrers gets the primary item as its only referrer. Children that already have
        // referrers keep them.
        if (item.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem.isStatus()) {
                for (FeedItem i : item.getItems()) {
                    if (i != null && i.getReferredByItems() == null) {
                        i.setReferredByItems(Collections.singletonList(primaryItem));
                    }
                }
            }
        }

        // Uses the larger of the server total and the loaded children, so an album reporting 12
        // with 5 loaded reads 12, and one reporting 0 with 3 loaded reads 3. If both are zero, the
        // label is hidden.
        int count = Math.max(item.getTotalCount(), item.getItems().size());
        if (count > 0) {
            sectionButton.setText(StringFormatter.format(getContext().getString(AppResources.string.n_pictures_format), count));
        } else {
            sectionButton.setVisibility(View.GONE);
        }

        // Assumes the hosting context is the app's activity subclass; the flip listener below
        // captures it.
        final FlipboardActivity activity = (FlipboardActivity) getContext();

        if (FlipboardManager.getInstance().isTabletMode()) {
            String domain = null;
            // For the host label, the original item's display name wins; otherwise the host is
            // taken from its source URL. If neither exists, the label keeps its previous
            // visibility.
            ItemFromServer itemFromServer = item.getPrimaryItem().findOriginal();
            if (itemFromServer.getHostDisplayName() != null) {
                domain = itemFromServer.getHostDisplayName();
            } else if (itemFromServer.getSourceURL() != null) {
                domain = UrlUtils.extractHost(itemFromServer.getSourceURL());
            } else if (itemFromServer.getSourceURL() != null) {
                domain = UrlUtils.extractHost(itemFromServer.getSourceURL());
            }

            if (domain != null) {
                hostView.setVisibility(View.VISIBLE);
                hostView.setText(domain);
            }

            flipItButton.setOnClickListener(v -> FeedActionsHandler.openFlip(new SectionNavParams(activity, sectionAfterLayouting, "layout"), new FlipInfo.FeedItemInfo(item, null, item.getTopicName())));
        } else {
            // On phones, the action bar replaces the separate share, flip and count controls.
            actionBar.bind(section, item, this);
        }

        FeedSectionLink topic = item.getTopicSectionLink();
        // The topic tag is shown only for a topic link with a non-empty title.
        if (topic != null && !TextUtils.isEmpty(topic.title)) {
            topicTagView.bindTopic(section, item, topic);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }

        // The selected state is set whether or not the tag is visible.
        topicTagView.setSelected(true);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        // Registers the whole album view for the activity's context menu.
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);
        // Padding is cleared because the layout math places children from the view's own edges.
        setPadding(0, 0, 0, 0);

        attribution = (AttributionTablet) findViewById(AppResources.Id.attribution);
        hostView = (FLStaticTextView) findViewById(AppResources.Id.host);
        sectionButton = (TextView) findViewById(AppResources.Id.section_button);
        shareButton = findViewById(AppResources.Id.share);
        flipItButton = findViewById(AppResources.Id.flip_it_button);
        titleView = (FLStaticTextView) findViewById(AppResources.Id.title);
        actionBar = (ItemActionBar) findViewById(AppResources.Id.album_item_action_bar);
        topicTagView = (TopicTagView) findViewById(AppResources.Id.item_album_topic_tag);

        // On phones the tablet-only header controls are hidden and no share listener is attached.
        // On tablets it is the action bar that is hidden instead.
        if (!FlipboardManager.getInstance().isTabletMode()) {
            shareButton.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            hostView.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);
            return;
        }
        actionBar.setVisibility(View.GONE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads section and item when clicked, so the share uses whatever bindItem set
                // last.
                FeedActionsHandler.share(new SectionNavParams((FlipboardActivity) getContext(), section, "layout"), new NavTarget.ItemNavTarget(item));
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // w and h are the view's own size; all child positions are relative to it.
        int w = r - l;
        int h = b - t;

        int space = itemSpace;

        // Tablet, non-gallery: title and host stack from the top-left, buttons run right to left
        // along the top, attribution follows, and the images fill the rest.
        if (FlipboardManager.getInstance().isTabletMode() && !isGalleryLayout) {
            int y = space;
            titleView.layout(space, y, space + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
            y += titleView.getMeasuredHeight();

            if (hostView.getVisibility() != View.GONE) {
                hostView.layout(space, y, space + hostView.getMeasuredWidth(), y + hostView.getMeasuredHeight());
            }
            y += hostView.getMeasuredHeight();

            // Buttons are placed from the right edge leftward. With w=1000 and space=10, a 40px
            // share button spans 950..990, and x drops to 940 for the flip button.
            int x = w - space;
            int maxHeight = CommonUtils.maxOf(shareButton.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight()) + space;
            View[] views = new View[]{shareButton, flipItButton, sectionButton};
            for (View v : views) {
                // Each button is centered vertically in a row of height maxHeight. With a tallest
                // button of 40 and space of 10, maxHeight is 50, so a 30px button spans 20..50.
                v.layout(x - v.getMeasuredWidth(), space + maxHeight / 2 - v.getMeasuredHeight() / 2, x, space + maxHeight / 2 + v.getMeasuredHeight() / 2);
                x -= v.getMeasuredWidth() + itemSpace;
            }

            // Attribution starts below whichever is lower: the title-and-host stack or the button
            // row.
            y = Math.max(maxHeight, y);

            attribution.layout(itemSpace, y, itemSpace + attribution.getMeasuredWidth(), y + attribution.getMeasuredHeight());
            y += attribution.getMeasuredHeight() + itemSpace;

            layoutGalleryImages(y, w, h - y);

        } else if (isGalleryLayout && galleryFooter != null) {
            // Gallery with footer: the footer is pinned to the bottom, and the images get the
            // height above it.
            int y = h - galleryFooter.getMeasuredHeight();
            layoutGalleryImages(0, w, y);
            galleryFooter.layout(0, y, galleryFooter.getMeasuredWidth(), y + galleryFooter.getMeasuredHeight());

        } else if (isGalleryLayout) {
            layoutGalleryImages(0, w, h);

        } else {
            // Phone: the action bar, attribution and title stack upward from the bottom, and the
            // images fill everything above the title minus one space.
            int y = h - actionBar.getMeasuredHeight();
            actionBar.layout(0, y, actionBar.getMeasuredWidth(), y + actionBar.getMeasuredHeight());
            y -= attribution.getMeasuredHeight();
            attribution.layout(0, y, w, y + attribution.getMeasuredHeight());

            y -= titleView.getMeasuredHeight();
            titleView.layout(space, y, space + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());

            layoutGalleryImages(0, w, y - space);

            // The topic tag ends two spaces above the title, so it overlaps the bottom of the
            // image area. It is drawn on top because onMeasure brought it to the front.
            y = y - 2 * space;
            topicTagView.layout(space, y - topicTagView.getMeasuredHeight(), space + topicTagView.getMeasuredWidth(), y);
        }

    }

    /**
     * Positions each image from its template area, scaling the fractional x and y by w and h and
     * offsetting by y. The area list chosen must hold at least as many entries as there are media
     * views.
     */
    private void layoutGalleryImages(int y, int w, int h) {
        // Narrow chooses between the template's two area sets. The footer height is added so a
        // gallery with a footer compares the full height.
        boolean narrow = w < (h + galleryFooterHeight);

        for (int i = 0, n = mediaViews.size(); i < n; i++) {
            View albumImage = mediaViews.get(i);
            Area area = group.getTemplate().getAreas(narrow).get(i);
            int x = (int) (area.getX(narrow) * w);
            // Areas not on the left or top edge are pushed in by the margin. onMeasure shrinks
            // those same areas by the margin, so the gap sits between neighbours. For x=0.5 on
            // w=800 with a 4px margin, the image starts at 404.
            if (area.getX(narrow) > 0) {
                x += albumPhotoMargin;
            }
            int curY = (int) (area.getY(narrow) * h);
            if (area.getY(narrow) > 0) {
                curY += albumPhotoMargin;
            }
            curY = curY + y;
            albumImage.layout(x, curY, x + albumImage.getMeasuredWidth(),
                    curY + albumImage.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size offered by the specs; children are measured against
        // that size with AT_MOST.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        if (FlipboardManager.getInstance().isTabletMode()) {
            shareButton.measure(widthMeasureSpec, heightMeasureSpec);
            flipItButton.measure(widthMeasureSpec, heightMeasureSpec);
            sectionButton.measure(widthMeasureSpec, widthMeasureSpec);
        }

        topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // The title gets the width left after the three header buttons and four spacings. The host
        // label is given the same width.
        int titleWidth = width - shareButton.getMeasuredWidth() - flipItButton.getMeasuredWidth() - sectionButton.getMeasuredWidth() - 4 * itemSpace;
        int titleNumChars = 0;
        if (item.getTitle() != null) {
            titleNumChars = item.getTitle().length();
        }


        // On phones, titles of 80 characters or more switch to the smaller text size; shorter
        // titles use the normal size.
        if (!FlipboardManager.getInstance().isTabletMode()) {
            if (titleNumChars >= 80) {
                titleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(AppResources.dimen.section_post_title_small_phone));
            } else {
                titleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(AppResources.dimen.section_post_title_normal_phone));
            }
        }

        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightMeasureSpec);

        if (FlipboardManager.getInstance().isTabletMode()) {
            hostView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        }


        // The header height is the title plus the host label. The button row height is taken
        // separately, and the taller of the two is used on tablets.
        int topHeight = titleView.getMeasuredHeight() + hostView.getMeasuredHeight();
        int topMaxHeight = CommonUtils.maxOf(shareButton.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight());
        int bottomHeight = 0;
        if (isGalleryLayout) {
            if (galleryFooter != null) {
                bottomHeight = galleryFooterHeight;
            }
        } else if (FlipboardManager.getInstance().isTabletMode()) {
            attribution.measure(MeasureSpec.makeMeasureSpec(width - itemSpace * 2, MeasureSpec.EXACTLY), heightMeasureSpec);
            int h1 = height;
            h1 -= Math.max(topHeight, topMaxHeight);
            h1 -= attribution.getMeasuredHeight();
            h1 -= itemSpace * 2;
            height = h1;
        } else {
            actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // Phone: the images leave room for the title and host, the action bar and one spacing.
            bottomHeight = topHeight + actionBar.getMeasuredHeight() + itemSpace;
        }
        // Reserve room below the images for the footer or the title and action bar:
        if (bottomHeight > 0) {
            height = height - bottomHeight;
        }

        // Uses the reduced height, so the same offered size can count as narrow or wide depending
        // on what was reserved.
        boolean narrow = width < height + galleryFooterHeight;
        if (group == null) {
            if (isGalleryLayout) {
                // Gallery: an area is made from the first customization's frame for each child
                // whose frame has exactly four values, passed to the Area constructor in order.
                // The template is built for the current width and height.
                List<Area> areaList = new ArrayList<>();
                List<FeedItem> framedItems = new ArrayList<>();
                for (int i = 0; i < item.getItems().size(); i++) {
                    FeedItem feedItem = item.getItems().get(i);
                    if (feedItem.getGalleryCustomizations() != null
                            && !feedItem.getGalleryCustomizations().isEmpty()) {
                        List<Float> frame = feedItem.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            // Items without a four-value frame are skipped, so each area stays
                            // paired by position with the item it came from.
                            areaList.add(new Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false));
                            framedItems.add(feedItem);
                        }
                    }
                }
                SectionPageTemplate template = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), 0, 0, width, height, 0, areaList, null, true, true, false, false);
                group = new Group(section, template, framedItems, null, narrow, width, height, true);
            } else {
                // Non-gallery: each known template is scored, skipping single-area templates when
                // the album has several items. The strictly highest score wins, so ties keep the
                // earlier template. The starting value is the minimum int, so the first qualifying
                // score always wins over it.
                int controlDimen = Integer.MIN_VALUE;
                for (SectionPageTemplate template : SectionPageTemplates.templates) {
                    if (template.getAreas().size() > 1 || item.getItems().size() <= 1) {
                        Group g = new Group(section, template, item.getItems(), null, narrow, width, height, false);
                        // Choose the group with the highest score
                        if (g.getScore() > controlDimen) {
                            controlDimen = g.getScore();
                            group = g;
                        }
                    }
                }
            }
            // One media view is inflated per grouped item, tagged with that item, and its image is
            // loaded asynchronously. Clicks reach clickListener only if it was set before this
            // first measure.
            mediaViews = new ArrayList<>(group.getItems().size());
            for (int i = 0, n = group.getItems().size(); i < n; i++) {
                FLMediaView albumImage = (FLMediaView) View.inflate(getContext(),
                        AppResources.layout.item_album_image_tablet, null);
                mediaViews.add(albumImage);
                if (clickListener != null) {
                    albumImage.setTag(group.getItems().get(i));
                    albumImage.setOnClickListener(clickListener);
                }
                FeedItem singleItem = group.getItems().get(i);
                ImageLoader.with(getContext())
                        .load(singleItem.getAvailableImage())
                        .into(albumImage);
                albumImage.setTag(singleItem);
                addView(albumImage);
            }
            // The topic tag is raised above the newly added images so it stays visible where it
            // overlaps them.
            bringChildToFront(topicTagView);
        }

        // Each image is measured exactly to its area. An area that ends at the bottom or right
        // edge takes all remaining pixels so rounding leaves no strip.
        for (int i = 0, n = mediaViews.size(); i < n; i++) {
            View albumImage = mediaViews.get(i);
            Area area = group.getTemplate().getAreas(narrow).get(i);
            int x = (int) (area.getX(narrow) * width);
            int y = (int) (area.getY(narrow) * height);

            int imageWidth;
            int imageHeight;
            if (Float.compare(area.getY(narrow) + area.getHeight(narrow), 1.0f) == 0) {
                imageHeight = height - y;
            } else {
                // Otherwise the size is proportional, capped at what remains, and reduced by the
                // margin when the area is not on the top edge. With height 1000, y 0.5 and height
                // 0.25, that gives 250 minus 4, so 246.
                imageHeight = Math.min(height - y, (int) (area.getHeight(narrow) * height));
                // Apply margin
                if (area.getY(narrow) > 0) {
                    imageHeight -= albumPhotoMargin;
                }
            }

            if (Float.compare(area.getX(narrow) + area.getWidth(narrow), 1.0f) == 0) {
                imageWidth = width - x;
            } else {
                imageWidth = Math.min(width - x, (int) (area.getWidth(narrow) * width));
                // Apply margin
                if (area.getX(narrow) > 0) {
                    imageWidth -= albumPhotoMargin;
                }
            }

            albumImage.measure(
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        }

        if (galleryFooter != null) {
            // The footer is always exactly the full width by galleryFooterHeight, matching the
            // height reserved above.
            galleryFooter.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        // Forwards the carousel active state to every image view.
        for (FLMediaView x : mediaViews) {
            x.setActive(active);
        }
    }

    /**
     * Also stored so that image views created later, in onMeasure, get the same listener.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    private void setGalleryFooter(CustomizationsRenderHints renderHints) {
        // Inflated and added once, then reused and refilled on each bind.
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(AppResources.layout.storyboard_album_footer, this, false);
            // Setting a null listener still makes the footer clickable, so taps on it are consumed
            // instead of reaching the album's own click listener.
            galleryFooter.setOnClickListener(null);
            addView(galleryFooter);
        }

        FLTextView title = (FLTextView) galleryFooter.findViewById(AppResources.Id.storyboard_album_title);
        FLTextView subtitle = (FLTextView) galleryFooter.findViewById(AppResources.Id.storyboard_album_subtitle);
        Button button = (Button) galleryFooter.findViewById(AppResources.Id.storyboard_album_button);

        CharSequence subtitleText = renderHints.getGalleryDescription();
        // An empty subtitle or title is hidden rather than shown as a blank line.
        if (TextUtils.isEmpty(subtitleText)) {
            subtitle.setVisibility(GONE);
        } else {
            subtitle.setText(subtitleText);
        }

        CharSequence titleText = renderHints.getGalleryTitle();
        if (TextUtils.isEmpty(titleText)) {
            title.setVisibility(GONE);
        } else {
            title.setText(titleText);
        }

        final String clickOutUrl;
        CharSequence buttonText = renderHints.getGalleryClickOutButtonText();
        clickOutUrl = renderHints.getGalleryClickOutButtonURL();
        // The button is hidden when either its text or its link is empty.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(clickOutUrl)) {
            button.setVisibility(GONE);
        } else {
            button.setText(buttonText);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an attached ad, the click goes through the ad manager and its tracking
                    // URLs are logged. Otherwise the app's URL handler is tried first, and if it
                    // declines, an ACTION_VIEW intent opens the link.
                    Ad flintAd = item.getFlintAd();
                    if (flintAd != null) {
                        AdManager.handleAdClick((FlipboardActivity) getContext(), section, flintAd, clickOutUrl);
                        AdManager.logAdClick(flintAd.click_tracking_urls, flintAd);
                    } else {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null, null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
                        }
                    }
                }
            });
        }
    }
}
