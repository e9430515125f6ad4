/*
 * Builds a fixed grid of category tiles whose row and column counts are chosen once in the
 * constructor from the screen's smallest width and orientation. addTile inflates a tile, fills in
 * its title and image, and appends it in reading order. applyTileState switches a tile between a
 * subscribed look (checkmark, full color) and an unsubscribed look (grayscale, faded) and can be
 * called again when the choice changes. onMeasure gives every tile the same exact size and stores
 * the margin that onLayout then uses to center the whole block.
 */
package flipboard.gui.firstrun;

import app.feed.text.UiUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageLoader;

/**
 * A grid of tiles for the topic category chooser.
 */
public class SelectCategoriesGrid extends ViewGroup {

    /**
     * Only the constructor sets these, so they reflect the configuration at the time the view was
     * created.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Read from resources in onMeasure and stays 0 until the first measure pass.
     */
    private int tileMargin;

    /**
     * Static so the static applyTileState can use it; it is assigned in the constructor, so it is
     * null until a grid has been constructed.
     */
    private static ColorMatrixColorFilter grayscaleFilter;

    /**
     * True only for the phone layout; addTile then hides each tile's checkmark overlay.
     */
    private boolean compactLayout;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Saturation 0 removes all color, then the scale matrix keeps RGB and multiplies alpha by
        // 0.4, so unsubscribed images look gray and faded.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);

        ColorMatrix scaleMatrix = new ColorMatrix();
        scaleMatrix.setScale(1f, 1f, 1f, 0.4f);
        colorMatrix.postConcat(scaleMatrix);

        grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);

        compactLayout = false;
        // Example: a screen 400dp wide gets 6x3 in either orientation; a 720dp tablet gets 3x6 in
        // landscape and 5x4 in portrait.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // Phone layout: 6 rows x 3 columns
            rowCount = 6;
            columnCount = 3;
            compactLayout = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Tablet landscape layout: 3 rows x 6 columns
            rowCount = 3;
            columnCount = 6;
        } else {
            // Tablet portrait layout: 5 rows x 4 columns
            rowCount = 5;
            columnCount = 4;
        }
    }

    /**
     * The overlay and title color always follow the state; the image tint, gradient and image load
     * are touched only when the section has an image name.
     */
    public static void applyTileState(Context context, View tileView, FLStaticTextView tileTitleView, FirstRunSection section, boolean subscribed) {
        ImageView overlayImageView = tileView.findViewById(R.id.first_run_tile_overlay);
        if (subscribed) {
            overlayImageView.setImageResource(R.drawable.cat_checkmark);
            tileTitleView.setTextColor(UiUtils.getColorRes(context, R.color.text_white));
        } else {
            overlayImageView.setImageDrawable(null);
            tileTitleView.setTextColor(UiUtils.resolveThemeColor(context, R.attr.textPrimary));
        }

        ImageView imageView = tileView.findViewById(R.id.first_run_tile_image);
        String imageUrl = null;
        // Dashes become underscores, which keeps the length, so the original length still works
        // for cutting the last four characters: "ab-cd.xyz" becomes "ab_cd".
        if (section.selectedImageName != null) {
            imageUrl = section.selectedImageName
                    .replaceAll("-", "_")
                    .substring(0, section.selectedImageName.length() - 4);
        }
        if (imageUrl != null) {
            View gradiant = tileView.findViewById(R.id.tile_gradient);
            if (subscribed) {
                imageView.setColorFilter(null);
                gradiant.setBackgroundResource(R.drawable.gradient_top_half);
            } else {
                imageView.setColorFilter(grayscaleFilter);
                gradiant.setBackgroundResource(R.drawable.gradient_top_half_white);
            }

            ImageLoader.with(context)
                    .placeholder(R.color.gray_medium)
                    .loadUrl("https://cdn.example/android_assets/" + imageUrl + ".webp")
                    .into(imageView);
        }
    }

    public void addTile(FirstRunSection section, boolean subscribed, View.OnClickListener onClickListener) {
        // The section is stored as the tag so the click listener can read it back from the tapped
        // view; addView below attaches the parentless view.
        View v = View.inflate(getContext(), R.layout.first_run_category_tile, null);
        v.setTag(section);
        v.setOnClickListener(onClickListener);

        // This writes to the section itself: "x-mask.png" becomes "x-active.png", and later calls
        // see the derived name.
        if (section.selectedImageName == null && section.maskImageName != null) {
            section.selectedImageName = section.maskImageName.replace("mask", "active");
        }
        FLStaticTextView tileTitleView = v.findViewById(R.id.first_run_tile_title);
        tileTitleView.setText(section.title);
        addView(v);
        // On phones the subscribed checkmark is never seen; the title color, tint and gradient
        // still show the state.
        if (compactLayout) {
            ImageView overlayImageView = v.findViewById(R.id.first_run_tile_overlay);
            overlayImageView.setVisibility(GONE);
        }
        applyTileState(getContext(), v, tileTitleView, section, subscribed);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int numViews = getChildCount();

        // Centering assumes a full grid sized from the first child, so fewer tiles fill the
        // top-left of a centered block. Example: width 400, tile 100, margin 10, 3 columns gives a
        // total of 320 and an xOffset of 40.
        int totalLayoutWidth = columnCount * getChildAt(0).getMeasuredWidth() + (columnCount - 1) * tileMargin;
        int xOffset = (r - l - totalLayoutWidth) / 2;

        int totalLayoutHeight = rowCount * getChildAt(0).getMeasuredHeight() + (rowCount - 1) * tileMargin;
        int yOffset = (b - t - totalLayoutHeight) / 2;
        for (int i = 0; i < numViews; i++) {
            // Tiles fill rows left to right: with 3 columns, index 4 is column 1, row 1, so its
            // left edge is 1*(100+10)+40 = 150.
            int column = i % columnCount;
            int row = i / columnCount;
            int childLeft = column * (getChildAt(i).getMeasuredWidth() + tileMargin) + xOffset;
            int childTop = row * (getChildAt(i).getMeasuredHeight() + tileMargin) + yOffset;
            int childRight = childLeft + getChildAt(i).getMeasuredWidth();
            int childBottom = childTop + getChildAt(i).getMeasuredHeight();
            getChildAt(i).layout(childLeft, childTop, childRight, childBottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        tileMargin = getResources().getDimensionPixelSize(R.dimen.category_chooser_tile_margin);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int numViews = getChildCount();
        // The space left after the gaps is split evenly and the remainder is dropped: width 330, 3
        // columns and margin 15 give (330-30)/3 = 100 px per tile.
        int childWidth = (parentWidth - (columnCount - 1) * tileMargin) / columnCount;
        int childHeight = (parentHeight - (rowCount - 1) * tileMargin) / rowCount;
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < numViews; i++) {
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }
}
