/*
 * Text view that paints its text in fillColor inside a horizontal pixel band and in baseColor
 * outside it, with the band set through setColorRange. onDraw draws the text three times, clipped
 * to the left, middle and right parts, and switches the text color before each pass.
 */
package flipboard.gui;

import app.math.CommonUtils;

import android.content.Context;
import android.graphics.Canvas;

public class SplitColorTextView extends FLTextView {
    private int baseColor;
    private int fillColor;
    private int rangeStart;
    private int rangeEnd;

    public SplitColorTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is split only when the band is partial and non-empty. A band covering the full
        // width draws once in fillColor, and an empty band (start equals end) draws once in
        // baseColor.
        if ((rangeStart > 0 || rangeEnd < getWidth()) && rangeStart != rangeEnd) {
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, rangeStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(fillColor);
            canvas.clipRect(rangeStart, 0, rangeEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(rangeEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();

        } else {
            if (rangeStart == 0 && rangeEnd == getWidth()) {
                setTextColor(fillColor);

            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        }
    }

    public void setColorRange(int baseColor, int fillColor, int rangeStart, int rangeEnd) {
        this.baseColor = baseColor;
        this.fillColor = fillColor;
        // Both ends are clamped to the current width: before layout (width 0) they pin to 0, and
        // for a width of 300 a range of -20..350 becomes 0..300.
        rangeStart = CommonUtils.clamp(rangeStart, 0, getWidth());
        rangeEnd = CommonUtils.clamp(rangeEnd, 0, getWidth());
        // Redraws only when the band moves. A color change with the same band does not call
        // invalidate.
        if (rangeStart != this.rangeStart || rangeEnd != this.rangeEnd) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            invalidate();
        }
    }
}
