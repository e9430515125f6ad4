/*
 * Lays out a tablet feed cell in which the image fills the whole content box. The attribution,
 * site name and title are stacked bottom-up over it, with a gradient behind the text and a centred
 * video button for video items. bind fills the children found in onFinishInflate. onMeasure may
 * replace the attribution child with a compact one on narrow cells, once per view, and sizes
 * everything before onLayout stacks the text from the bottom edge upwards. Never reports full
 * bleed and never allows it.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.AttributionView;
import flipboard.gui.section.FeedItemAttribution;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * An {@link ChildViewHolder} that renders the image over the whole cell with title and attribution on top of it.
 */
public class ImageItemViewTablet extends ViewGroup implements ChildViewHolder, View.OnClickListener, View.OnLongClickListener {
    /**
     * The inset used for the text stack: one step for the attribution and two steps for the title
     * and site name.
     */
    private final int itemSpace = getResources().getDimensionPixelSize(AppResources.dimen.item_space_mini);
    private FLMediaView imageView;
    private FLStaticTextView titleView;
    private FLTextView siteAttributionView;
    private AttributionView attributionView;
    private ImageButton videoButton;
    private View gradient;
    private FeedItem item;
    private Section section;
    /**
     * Set once the compact attribution has replaced the inflated one, so the swap in onMeasure
     * happens at most once per view.
     */
    private boolean attributionSwapped;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFullBleedAllowed(int pageIndex) {
        // Full bleed is never allowed, and isFullBleed always returns false, even though the image
        // covers the whole cell.
        return false;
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
        // A null section or item leaves the view unbound, so item stays null; onMeasure then defers
        // the compact attribution swap until an item is bound.
        if (section == null || item == null) {
            return;
        }

        // Stored for onMeasure, which needs both to bind the compact attribution, and for the
        // site-name click handler.
        this.item = item;
        this.section = section;
        setTag(item);
        // The video button forwards taps to this view's click, just like the image.
        if (item.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackground(null);
            videoButton.setImageResource(AppResources.drawable.ic_video_indicator);
            videoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
            addView(videoButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            ImageLoader.with(getContext())
                    .placeholder(AppResources.color.gray_dark)
                    .load(image)
                    .into(imageView);
        } else {
            imageView.setImageResource(AppResources.color.gray_dark);
        }

        // Title fallback: the stripped title, then FeedItemAttribution's title. With neither, the
        // title is GONE, so layout and the gradient skip it.
        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            title = FeedItemAttribution.getTitle(item);

            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(GONE);
            }
        }

        // The site name is shown only when a source name exists. Tapping it opens the item's
        // source URL with ACTION_VIEW in whatever app handles it.
        String source = FeedItemAttribution.getSourceName(item);
        if (source != null) {
            siteAttributionView.setVisibility(VISIBLE);
            siteAttributionView.setText(source);
            siteAttributionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL()));
                    getContext().startActivity(i);
                }
            });
        } else {
            siteAttributionView.setVisibility(GONE);
        }
        // Binds the inflated attribution view. If onMeasure later swaps in the compact one, that
        // one is bound to the primary item instead.
        attributionView.bind(section, item);
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        imageView = (FLMediaView) findViewById(AppResources.Id.image);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        titleView = (FLStaticTextView) findViewById(AppResources.Id.title);
        siteAttributionView = (FLTextView) findViewById(AppResources.Id.item_image_tablet_site_attribution);
        attributionView = (AttributionView) findViewById(AppResources.Id.attribution);
        gradient = findViewById(AppResources.Id.gradient);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dpl = getPaddingLeft();
        int dpt = getPaddingTop();
        int dpb = getPaddingBottom();

        // bottom relative to this view
        b -= t;
        l = dpl;
        t = dpt;

        // Layout image
        imageView.layout(l, t, l + imageView.getMeasuredWidth(), t + imageView.getMeasuredHeight());

        // Layout attribution
        l += itemSpace;
        // Example: height 600, paddingBottom 10 and itemSpace 8 put the attribution's bottom at
        // 582. A 40 px attribution then leaves b = 542 for the next line.
        b -= dpb + itemSpace;
        ((View) attributionView).layout(l, b - ((View) attributionView).getMeasuredHeight(), l + ((View) attributionView).getMeasuredWidth(), b);

        // Layout title
        l += itemSpace;
        // The text lines are stacked upward from the attribution's top, each also indented one
        // more itemSpace than the attribution.
        b -= ((View) attributionView).getMeasuredHeight();

        // The site name sits directly above the attribution, and the title above the site name. A
        // GONE line takes no space.
        if (siteAttributionView.getVisibility() == VISIBLE) {
            siteAttributionView.layout(l, b - siteAttributionView.getMeasuredHeight(), l + siteAttributionView.getMeasuredWidth(), b);
            b -= siteAttributionView.getMeasuredHeight();
        }
        if (titleView.getVisibility() == VISIBLE) {
            titleView.layout(l, b - titleView.getMeasuredHeight(), l + titleView.getMeasuredWidth(), b);
        }

        // The gradient ends at the image's bottom edge, behind the text stack.
        if (gradient.getVisibility() == VISIBLE) {
            gradient.layout(0, imageView.getBottom() - gradient.getMeasuredHeight(), gradient.getMeasuredWidth(), imageView.getBottom());
        }

        if (videoButton != null) {
            // Reuses l and t to centre the button on the image's width from x=0 and on its
            // vertical centre.
            l = imageView.getMeasuredWidth() / 2 - videoButton.getMeasuredWidth() / 2;
            t = imageView.getTop() + imageView.getMeasuredHeight() / 2 - videoButton.getMeasuredHeight() / 2;
            videoButton.layout(l, t, l + videoButton.getMeasuredWidth(), t + videoButton.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Pixel width converted to dp, truncated. At density 2.0, a 600 px cell is 300 dp and
        // keeps the big attribution, while 598 px is 299 dp and swaps.
        int dpWidth = (int) (width / getResources().getDisplayMetrics().density);
        if (dpWidth < 300 && !attributionSwapped && item != null) {
            // The swap needs a bound item, so an unbound view keeps the inflated attribution. The
            // compact replacement reuses the same id and is bound to the primary item.
            removeView((View) attributionView);
            //Switch the big attribution for a smaller one
            attributionView = new AttributionSmall(getContext());
            ((View) attributionView).setId(AppResources.Id.attribution);
            attributionView.bind(section, item.getPrimaryItem());
            addView((View) attributionView);
            attributionSwapped = true;
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int imageWidth = width - pleft - pright;
        int imageHeight = height - ptop - pbottom;

        int textWidth = imageWidth - itemSpace * 2;
        // The text budget height removes the bottom padding twice from the content height. The
        // site name's height is then deducted before the title is measured.
        int textHeight = imageHeight - pbottom * 2;

        // The attribution always uses inverted styling because it is drawn over the image.
        attributionView.setInverted(true);
        // Image is the same size as the cell
        imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        ((View) attributionView).measure(MeasureSpec.makeMeasureSpec(imageWidth - itemSpace * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight - itemSpace * 2, MeasureSpec.AT_MOST));
        if (siteAttributionView.getVisibility() == VISIBLE) {
            siteAttributionView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            textHeight -= siteAttributionView.getMeasuredHeight();
        }

        if (titleView.getVisibility() == VISIBLE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));

            // The gradient is 1.5 times the combined height of the attribution, site name and
            // title. It is measured only when the title is visible.
            int gradientHeight = ((View) attributionView).getMeasuredHeight() + siteAttributionView.getMeasuredHeight() + titleView.getMeasuredHeight();
            gradient.measure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) (gradientHeight * 1.5), MeasureSpec.EXACTLY)
            );
        }

        // The button may be at most the image size so it can be centred on it.
        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(width, height);
    }
}
