/*
 * Renders a view into a fixed bitmap through its own Canvas and keeps a byte array of the
 * resulting pixels. A static initializer looks up Bitmap's "mBuffer" field by reflection. When
 * that succeeds, pixelBytes is the bitmap's own backing array and needs no copying. When it fails,
 * the constructor allocates a ByteBuffer of the bitmap's byte count, and every drawView ends by
 * copying the pixels into it. drawView clears the bitmap when needed, applies the view's scroll
 * offset, and draws a FlipLayer through drawPage or any other view through draw.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class BitmapPageCanvas {
    /**
     * Shared by all instances; null selects the copy-into-ByteBuffer path in both the constructor
     * and syncPixelBuffer.
     */
    private static Field bufferField = null;
    private int viewLeft;
    private int viewTop;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private int backgroundColor;
    /**
     * Either the bitmap's own backing array (reflection path) or the ByteBuffer's backing array
     * (copy path).
     */
    private byte[] pixelBytes;
    private ByteBuffer byteBuffer;

    private void syncPixelBuffer() {
        if (bufferField == null) {
            // Each copyPixelsToBuffer advances the buffer position, so without this rewind the
            // second copy would find no room left and throw.
            this.byteBuffer.rewind();
            this.bitmap.copyPixelsToBuffer(this.byteBuffer);
            this.pixelBytes = this.byteBuffer.array();
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * The bitmap may be larger than requested: a 1080x1920 bitmap fits 1080x1800 but not
     * 1200x1800.
     */
    public boolean fitsSize(int width, int height) {
        return this.bitmap.getWidth() >= width && this.bitmap.getHeight() >= height;
    }

    void drawView(View view, int x, int y) {
        // Records the requested offset; drawing itself always starts at the canvas origin.
        this.viewLeft = x;
        this.viewTop = y;
        // A view with no background of its own would leave the previous page's pixels showing, so
        // the bitmap is cleared to the stored color first.
        if (view.getBackground() == null) {
            this.bitmap.eraseColor(this.backgroundColor);
        }
        Canvas canvas = this.canvas;
        int saveCount = canvas.save();
        // The bitwise OR is nonzero whenever either scroll value is; with scrollY 40 the canvas
        // shifts up 40 pixels so the visible part lands at the top.
        if ((view.getScrollX() | view.getScrollY()) != 0) {
            canvas.translate((float) (-view.getScrollX()), (float) (-view.getScrollY()));
        }
        if (view instanceof FlipLayer) {
            FlipLayer layer = (FlipLayer) view;
            // A ready layer is re-measured exactly at its current measured size and laid out at
            // the origin before drawPage, so it draws at full size.
            if (layer.isReady()) {
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), 1073741824));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            layer.drawPage(canvas);
        } else {
            view.draw(canvas);
        }
        // Drops the scroll translation so the next drawView starts from an unshifted canvas.
        canvas.restoreToCount(saveCount);
        syncPixelBuffer();
    }

    BitmapPageCanvas(Bitmap b, int bgcolor) {
        this.bitmap = b;
        this.canvas = new Canvas(this.bitmap);
        this.backgroundColor = bgcolor;
        // Reads the bitmap's backing array directly; if access is refused, reflection is switched
        // off for every later instance and this one falls back to copying.
        if (bufferField != null) {
            try {
                this.pixelBytes = (byte[]) bufferField.get(b);
            } catch (IllegalAccessException e) {
                bufferField = null;
                this.byteBuffer = ByteBuffer.allocate(b.getByteCount());
            }
        } else {
            this.byteBuffer = ByteBuffer.allocate(b.getByteCount());
        }
    }

    static {
        // If the field is missing, bufferField stays null and every instance uses the ByteBuffer
        // copy path.
        try {
            bufferField = Bitmap.class.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
    }
}
