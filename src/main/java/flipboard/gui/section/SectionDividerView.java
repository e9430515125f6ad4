package flipboard.gui.section;

import app.feed.text.UiUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.core.R;
import flipboard.gui.section.item.ChildViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * A view which draws horizontal and vertical lines between items.
 *
 * It is put on top of the item views of a section page and draws the separators
 * from the areas of the page's template.
 */
public class SectionDividerView extends View {

    private SectionPageTemplate template;

    private List<ChildViewHolder> itemViews;
    private List<FeedItem> items;
    private Paint paint;
    private boolean vertical;
    private boolean mediaHidden;

    public SectionDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Example: d = 0.99951 with 3 places gives round(999.51) / 1000 = 1.0.
     */
    private float roundToDecimals(float d, int decimalPlace) {
        int factor = (int) Math.pow(10, decimalPlace);
        float rounded = d * factor;
        return Math.round(rounded)/(float)factor;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(UiUtils.resolveThemeColor(getContext(), R.attr.dividerDefault));
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of zero draws a hairline, one pixel wide whatever the canvas scale.
        paint.setStrokeWidth(0.0f);
    }

    public void setPageData(SectionPageTemplate template, List<FeedItem> items, List<ChildViewHolder> itemViews, boolean mediaHidden) {
        this.template = template;
        this.items = items;
        this.itemViews = itemViews;
        this.mediaHidden = mediaHidden;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Don't draw anything if views aren't set yet
        if (itemViews == null) {
            return;
        }

        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_space);
        // iterate all template areas looking for non-full width / height cells.
        for (int i = 0; i < itemViews.size(); i++) {
            // Areas are looked up by view index, so the template needs at least as many areas as
            // there are item views.
            SectionPageTemplate.Area area = template.getAreas(vertical).get(i);
            View item = itemViews.get(i).getView();

            // On phones, skip the lines when there are several items and the first one is media or media is hidden
            if (items != null && items.size() > 1) {
                FeedItem firstItem = items.get(0);
                // This condition depends only on the first item, so when it holds no lines are
                // drawn at all.
                if (FlipboardManager.getInstance().isPhone() && (mediaHidden || firstItem.isImage() || firstItem.isVideo())) {
                    continue;
                }
            }

            float yPct = area.getY(vertical);
            float xPct = area.getX(vertical);
            float widthPct = area.getWidth(vertical);
            float heightPct = area.getHeight(vertical);

            // round the edges to 3 decimal places before comparing them with the page bounds
            float rightFactor = roundToDecimals(xPct + widthPct, 3);
            float bottomFactor = roundToDecimals(yPct + heightPct, 3);
            int itemLeft = item.getLeft();
            int itemRight = item.getRight();
            int itemTop = item.getTop();
            int itemBottom = item.getBottom();
            // A left inset is applied only in the first column (x = 0). Inner columns start the
            // line at the item edge.
            final int leftSpacingPx = xPct > 0 ? 0 : spacingPx; // item in first column doesn't have left spacing
            // Because of the check below, bottom lines are drawn only when rightFactor < 1, so
            // this inset is always 0 there.
            final int rightSpacingPx = rightFactor < 1 ? 0 : spacingPx; // item in last column doesn't have right spacing
            // Draw vertical right edge separator line if it's not in the last column
            if (rightFactor < 1) {
                canvas.drawLine(itemRight, itemTop, itemRight, itemBottom, paint);
            }

            // Draw bottom edge separator line if it's not in the last row
            if (bottomFactor < 1) {
                canvas.drawLine(itemLeft + leftSpacingPx, itemBottom, itemRight - rightSpacingPx, itemBottom, paint);
            }
        }
    }

    /**
     * Selects which orientation of the template's area geometry onDraw uses. It takes effect on
     * the next draw.
     */
    protected void setSubViewsOrientation(boolean vertical) {
        this.vertical = vertical;
    }
}
