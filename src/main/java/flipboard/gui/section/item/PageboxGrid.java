/*
 * Shows a pagebox as an optional header with a title and description, above a grid with one tile
 * per pagebox item, each tile showing a title, a cover image and a sponsored marker. setPagebox
 * fills in the header texts and inflates and adds the tiles. onMeasure takes column and row counts
 * from the nominal tile size and margin, stretches the tiles to fill the area, hides tiles beyond
 * columns times rows, and stores the column count that onLayout uses to wrap rows. bindItem only
 * stores the item.
 */
package flipboard.gui.section.item;

import app.feed.text.UiUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.core.AppResources;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PageboxGrid extends ViewGroup implements PageboxView {
    private FeedItem item;
    /**
     * Tiles in insertion order, matching the order they are added as children.
     */
    private List<View> tiles = new ArrayList<>(10);
    private FLTextView titleView;
    private FLTextView descriptionView;
    private View headerView;
    private int tileHeight;
    /**
     * The nominal tile size and margin decide only how many columns and rows fit, since the real
     * tile size is stretched in onMeasure.
     */
    private final int tileWidth = getResources().getDimensionPixelSize(AppResources.dimen.section_pagebox_grid_tile_width);
    private final int margin = getResources().getDimensionPixelSize(AppResources.dimen.section_pagebox_grid_margin);
    /**
     * Set in onMeasure and read by onLayout to know when to start a new row.
     */
    private int columns;

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        tileHeight = getResources().getDimensionPixelSize(AppResources.dimen.section_pagebox_grid_tile_height);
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
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        descriptionView = findViewById(AppResources.Id.pagebox_grid_description);
        titleView = findViewById(AppResources.Id.pagebox_grid_title);
        headerView = findViewById(AppResources.Id.header);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // l, t, r, b is the x, y of the parent view
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // The header is placed only when measurement gave it height.
        if (headerView.getMeasuredHeight() != 0) {
            headerView.layout(x, y, x + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
            y += headerView.getMeasuredHeight();
        }

        for (int i = 0; i < tiles.size(); i++) {
            View tile = tiles.get(i);
            if (tile.getVisibility() == VISIBLE) {
                // Increase the x coordinate each time, letting the width decide the space in between
                tile.layout(x, y, x + tile.getMeasuredWidth(), y + tile.getMeasuredHeight());
                // Wrapping uses the tile index; onMeasure shows only the first visibleCount tiles,
                // so visible tiles run without gaps from index 0 and the index matches their grid
                // position.
                if ((i + 1) % columns == 0) {
                    y += tile.getMeasuredHeight() + margin;
                    x = getPaddingLeft();
                } else {
                    x += tile.getMeasuredWidth() + margin;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int adjustedWidth = width - getPaddingLeft() - getPaddingRight();
        int adjustedHeight = height - getPaddingTop() - getPaddingBottom();
        int gridAreaHeight = adjustedHeight;
        // The header is measured at its natural height only when the title or description is
        // visible; otherwise the grid gets the full padded height.
        if (titleView.getVisibility() == VISIBLE || descriptionView.getVisibility() == VISIBLE) {
            // Need to measure the header to see how much room is left
            headerView.measure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            gridAreaHeight -= headerView.getMeasuredHeight();
        }
        // E.g. an adjusted width of 700 with nominal tile width 150 and margin 10 fits 700 / 160 =
        // 4 columns, and at least one is always used.
        columns = Math.max(1, adjustedWidth / (tileWidth + margin));
        int rows = Math.max(1, gridAreaHeight / (tileHeight + margin));
        // Stretch the tiles to fill the entire space
        int tileWidth = (adjustedWidth - (columns - 1) * margin) / columns;
        int tileHeight = (gridAreaHeight - (rows - 1) * margin) / rows;
        int widthSpec = MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY);
        // Tiles past the number of grid cells are set GONE, so layout skips them.
        int visibleCount = Math.min(columns * rows, tiles.size());
        for (int i = 0; i < tiles.size(); i++) {
            View tile = tiles.get(i);
            if (i < visibleCount) {
                tile.setVisibility(VISIBLE);
                tile.measure(widthSpec, heightSpec);
            } else {
                tile.setVisibility(GONE);
            }
        }
        // The header is measured again to exactly the height the grid leaves over, so it takes up
        // the rounding remainder from the stretched tiles.
        if (headerView.getMeasuredHeight() > 0) {
            int gridHeight = rows * tileHeight + (rows - 1) * margin;
            headerView.measure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adjustedHeight - gridHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        // The visibility of these two views decides whether onMeasure gives the header room.
        UiUtils.setTextOrHide(titleView, pagebox.title);
        UiUtils.setTextOrHide(descriptionView, pagebox.description);
        for (FeedItem i : pagebox.items) {
            ItemFromServer item = i;
            item.setSidebarType("pageboxGrid");

            // Each tile layout needs title, image and sponsoredView ids for the lookups below.
            View tileView = View.inflate(getContext(), AppResources.layout.item_pagebox_grid_tile, null);
            TextView title = tileView.findViewById(AppResources.Id.title);
            FLMediaView image = tileView.findViewById(AppResources.Id.image);
            title.setText(item.getTitle());

            Image coverImage = item.getCoverImage();
            // The cover image loads only when it has a usable URL; otherwise the media view keeps
            // its inflated state.
            if (coverImage != null && coverImage.hasValidUrl()) {
                ImageLoader.with(getContext()).load(coverImage).intoMediaView(image);
            }

            tileView.setTag(item);
            if (item.getSponsored()) {
                tileView.findViewById(AppResources.Id.sponsoredView).setVisibility(VISIBLE);
            }
            // Each tile is appended to both the tiles list and the children.
            tiles.add(tileView);
            addView(tileView);
        }
    }
}
