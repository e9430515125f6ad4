/*
 * Renders a pagebox as a colored background, a header with a logo or a title and a divider, and a
 * vertical list with one row per pagebox item. setPagebox applies the render hints' colors and
 * images and inflates the rows, and it reads the section stored by bindItem to bold and disable
 * the row for the current section, so bindItem has to come first. onMeasure measures the header
 * and rows top down and gives the first row that overflows a zero size. onLayout stacks them and
 * stops at the first zero-height row.
 */
package flipboard.gui.section.item;

import app.math.ColorUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PageboxList extends ViewGroup implements PageboxView {
    private View backgroundView;
    private ImageView logoView;
    private View dividerView;
    private FeedItem item;
    /**
     * Read by setPagebox to spot the row for the current section, so it has to be set before that
     * call.
     */
    private Section section;
    private View headerView;
    private List<View> rows = new ArrayList<>(10);
    private FLStaticTextView titleView;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isSelectable(int positionInList) {
        return false;
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bindItem(Section originSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        backgroundView = findViewById(AppResources.Id.background);
        headerView = findViewById(AppResources.Id.header);
        titleView = findViewById(AppResources.Id.title);
        logoView = findViewById(AppResources.Id.logo);
        dividerView = findViewById(AppResources.Id.divider);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // l, t, r, b is the x, y of the parent view
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // The background is placed at the same origin as the header, so it sits behind the header
        // and rows.
        backgroundView.layout(x, y, x + backgroundView.getMeasuredWidth(), y + backgroundView.getMeasuredHeight());

        headerView.layout(x, y, x + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
        y += headerView.getMeasuredHeight();

        for (View row: rows) {
            // The first zero-height row is the one onMeasure found overflowing; rows after it
            // weren't measured in that pass, so layout stops here.
            if (row.getMeasuredHeight() <= 0) {
                break;
            }
            row.layout(x, y, x + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            y += row.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int adjusted = height - getPaddingBottom() - getPaddingTop();

        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // The background gets the parent's specs unchanged, and its measured width minus the
        // padding becomes the exact width for the header and every row.
        backgroundView.measure(widthMeasureSpec, heightMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredWidth() -
                getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // The header and rows are measured with no height limit to get their natural heights.
        headerView.measure(widthMeasureSpec, unspecifiedSpec);
        int used = headerView.getMeasuredHeight();
        boolean overflow = false;
        for (int i = 0; i < rows.size() && !overflow; i++) {
            View row = rows.get(i);
            row.measure(widthMeasureSpec, unspecifiedSpec);
            used += row.getMeasuredHeight();
            // E.g. an adjusted height of 400, a header of 80 and rows of 100 give running totals
            // of 180, 280, 380 and then 480, so the fourth row is zeroed and the loop ends.
            overflow = used > adjusted;
            if (overflow) {
                // Out of room: give this row zero size so layout stops before it
                row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        SidebarGroup.RenderHints hints = pagebox.getPageboxHints();
        String color = hints.backgroundColor;
        // Each color hint is parsed and applied only when present, so otherwise the inflated
        // colors stay.
        if (color != null) {
            backgroundView.setBackgroundColor(ColorUtils.parseColor(color));
        }

        Image logoImage = hints.logoImage;
        String logoUrl = logoImage != null ? logoImage.getImage() : null;
        // With a logo URL the logo is shown and the title hidden; without one the title text is
        // set and its visibility isn't changed here.
        if (logoUrl != null) {
            ImageLoader.with(getContext()).loadUrl(logoUrl).into(logoView);
            logoView.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
        } else {
            // No logo, so show the title text instead
            titleView.setText(pagebox.title);
            String textColor = hints.titleColor;
            if (textColor != null) {
                titleView.setTextColor(ColorUtils.parseColor(textColor));
            }
        }
        String dividerColorValue = hints.dividerColor;
        if (dividerColorValue != null) {
            dividerView.setBackgroundColor(ColorUtils.parseColor(dividerColorValue));
        }

        for (FeedItem item : pagebox.items) {
            item.setSidebarType("pageboxList");

            View tileView = View.inflate(getContext(), AppResources.layout.item_pagebox_list_row, null);

            FLMediaView imageView = tileView.findViewById(AppResources.Id.avatar);
            String imageUrl = item.getImageUrl();
            // A row image loads only when the item has a URL and the hints allow images; otherwise
            // the avatar keeps its inflated visibility.
            if (imageUrl != null && hints.showImages) {
                ImageLoader.with(getContext()).loadUrl(imageUrl).intoMediaView(imageView);
                imageView.setVisibility(VISIBLE);
            }

            FLStaticTextView titleView = tileView.findViewById(AppResources.Id.title);
            titleView.setText(item.getTitle());
            String textColor = hints.textColor;
            if (textColor != null) {
                titleView.setTextColor(ColorUtils.parseColor(textColor));
            }
            // A row whose remote id equals the current section's local id is bolded and has its
            // click listener cleared.
            if (item.getRemoteid() != null && item.getRemoteid().equals(section.getLocalId())) {
                // Disable links for the current section and bold it
                titleView.setTypeface(FlipboardManager.getInstance().getFontBoldDefault());
                tileView.setOnClickListener(null);
            }

            View divider = tileView.findViewById(AppResources.Id.divider);
            // Row dividers use the same divider color hint as the header divider.
            String itemDividerColor = hints.dividerColor;
            if (itemDividerColor != null) {
                divider.setBackgroundColor(ColorUtils.parseColor(itemDividerColor));
            }

            // The tag holds the item, and the row is added to both the children and the rows list
            // that measure and layout walk.
            tileView.setTag(item);
            addView(tileView);
            rows.add(tileView);
        }
    }
}
