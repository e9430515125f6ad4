/*
 * Carousel page indicator that draws either a row of dots or, when the style string matches the
 * line resource, a thin progress bar with one highlighted segment. The owner supplies the page
 * count through setIndicatorCount and the scroll position through setPositionOffset. onMeasure
 * sizes the view from the count, and onDraw picks the mode. In line mode, colors come from the
 * carousel's hasLightIndicator for the current and next page, snapping or blending as the offset
 * changes; dot mode always uses the light colors.
 */
package flipboard.gui;

import app.feed.text.UiUtils;

import app.math.DisplayUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.core.R;

public class PageIndicatorView extends View {
    /**
     * Top padding in dp, converted to rowHeight in init. Line mode sets it to zero before init
     * runs.
     */
    private static float rowSizeDp = 14.0F;
    private int count = 0;
    private int selectedIndex = 0;
    private Paint paint;
    private int rowHeight;
    private int gap;
    private int dotRadius;
    private int lineHeight;
    private float offset = 0.0F;
    private boolean lineMode = false;
    private CarouselView carousel;

    public PageIndicatorView(Context context, String indicatorStyle, CarouselView carousel) {
        super(context);
        if (context.getString(R.string.line).equals(indicatorStyle)) {
            rowSizeDp = 0;
            lineMode = true;
        }
        this.carousel = carousel;
        init();
    }

    private void drawDots(Canvas canvas) {
        // The local named y is the horizontal center: it advances by one diameter plus gap per
        // dot. x is the fixed vertical center, rowHeight + dotRadius, matching the drawCircle(cx,
        // cy) argument order.
        int x = rowHeight + dotRadius;
        int y = dotRadius;
        // Rounds the fractional scroll position: index 2 with offset 0.6 gives (int) 3.1 = 3, so
        // the highlight jumps to the next dot once a swipe passes halfway.
        int indicatedPosition = (int) (selectedIndex + offset + 0.5f);
        for (int i = 0; i < count; i++) {
            paint.setColor(indicatedPosition == i ? getSelectedColor() : getUnselectedColor());
            canvas.drawCircle(y, x, dotRadius, paint);
            y += dotRadius + gap + dotRadius;
        }
    }

    private void drawProgressLine(Canvas canvas) {
        // Integer division splits the inner width evenly: a width of 1000 px, a gap of 48 px and 5
        // pages give (1000 - 96) / 5 = 180 px per segment.
        int barWidth = Math.round((getWidth() - 2 * gap) / count);
        int bottomEdge = rowHeight + lineHeight;
        // The highlighted segment slides with the scroll: index 1 with offset 0.5 puts its left
        // edge at 48 + 1.5 * 180 = 318 px, with unselected fill drawn on both sides.
        float midX = gap + (selectedIndex + offset) * barWidth;

        paint.setColor(getUnselectedColor());
        canvas.drawRect(gap, rowHeight, midX, bottomEdge, paint);
        paint.setColor(getSelectedColor());
        canvas.drawRect(midX, rowHeight, midX + barWidth, bottomEdge, paint);
        paint.setColor(getUnselectedColor());
        canvas.drawRect(midX + barWidth, rowHeight, getWidth() - gap, bottomEdge, paint);
    }

    private void init() {
        rowHeight = DisplayUtils.dpToPx(rowSizeDp, getContext());
        gap = DisplayUtils.dpToPx(16f, getContext());
        lineHeight = DisplayUtils.dpToPx(2f, getContext());
        dotRadius = DisplayUtils.dpToPx(3f, getContext());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(UiUtils.getColorRes(getContext(), R.color.white_50));
    }

    private boolean isNextPageSelected() {
        // Returns the light-indicator flag of the current page when at rest, and of the following
        // page once any scroll offset exists.
        if (offset == 0) {
            return carousel.hasLightIndicator(selectedIndex);

        } else {
            return carousel.hasLightIndicator(selectedIndex + 1);
        }
    }

    private boolean isMidTransition() {
        // True while scrolling between two pages whose indicator styles differ
        return offset > 0 && carousel.hasLightIndicator(selectedIndex) != carousel.hasLightIndicator(selectedIndex + 1);
    }

    private int getSelectedColor() {
        int lightColor = UiUtils.getColorRes(getContext(), R.color.white);
        int brandRedColor = UiUtils.getColorRes(getContext(), R.color.brand_red);
        if (lineMode) {
            // At rest, or between pages of the same style, the selected color snaps to white for
            // light pages and to brand red otherwise.
            if (!isMidTransition()) {
                if (isNextPageSelected()) {
                    return lightColor;
                } else {
                    return brandRedColor;
                }

            } else {
                if (isNextPageSelected()) {
                    // Mid-transition, blendColors gets the current page's color first and the next
                    // page's color second, with offset as the ratio.
                    return DisplayUtils.blendColors(brandRedColor, lightColor, offset);

                } else {
                    return DisplayUtils.blendColors(lightColor, brandRedColor, offset);
                }
            }
        }
        return lightColor;
    }

    private int getUnselectedColor() {
        int lightColor = UiUtils.getColorRes(getContext(), R.color.white_50);
        int darkColor = UiUtils.getColorRes(getContext(), R.color.separator_light);
        if (lineMode) {
            if (!isMidTransition()) {
                if (isNextPageSelected()) {
                    return lightColor;
                } else {
                    return darkColor;
                }

            } else {
                if (isNextPageSelected()) {
                    return DisplayUtils.blendColors(darkColor, lightColor, offset);

                } else {
                    return DisplayUtils.blendColors(lightColor, darkColor, offset);
                }
            }
        }
        return lightColor;
    }

    /**
     * Stores the scrolled page and fraction, then redraws. Nothing here bounds the offset, and the
     * line-mode color helpers read selectedIndex + 1 whenever the offset is nonzero.
     */
    public void setPositionOffset(int position, float positionOffset) {
        this.selectedIndex = position;
        this.offset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineMode) {
            drawProgressLine(canvas);

        } else {
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no pages, the view takes no space.
        if (count == 0) {
            setMeasuredDimension(0, 0);

        } else if (lineMode) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), rowHeight + lineHeight);
        } else {
            // Dot mode wraps the row exactly: 5 dots of 3 dp radius with 16 dp gaps measure 5*6 +
            // 4*16 = 94 dp wide and 2*14 + 6 = 34 dp tall, with rowHeight above and below the
            // dots.
            int indicatorDiameter = dotRadius + dotRadius;
            int indicatorRowWidth = ((indicatorDiameter * count) + (gap * (count - 1)));
            int measuredHeight = (rowHeight * 2 + indicatorDiameter);
            setMeasuredDimension(indicatorRowWidth, measuredHeight);
        }
    }

    public void setIndicatorCount(int count) {
        // Lays out again only on an actual change, since the measured size depends on count.
        if (this.count != count) {
            this.count = count;
            requestLayout();
            invalidate();
        }
    }
}
