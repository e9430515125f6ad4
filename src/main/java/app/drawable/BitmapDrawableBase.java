/*
 * Draws a bitmap, possibly null, as an Android Drawable. Intrinsic and minimum sizes come from the
 * bitmap given at construction, and alpha and color filter changes go to one shared Paint.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BitmapDrawableBase extends Drawable {

	protected Bitmap bitmap;

	protected Paint paint;

	protected int intrinsicWidth;
	protected int intrinsicHeight;

	/** Creates a drawable from the given bitmap, which may be null. */
	public BitmapDrawableBase(Bitmap bitmap) {
		this.bitmap = bitmap;

		if (bitmap != null) {
			intrinsicWidth = bitmap.getWidth();
			intrinsicHeight = bitmap.getHeight();
		} else {
			// A null bitmap reports zero width and height.
			intrinsicWidth = 0;
			intrinsicHeight = 0;
		}

		paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}

	@Override
	public void draw(Canvas c) {
		Bitmap bitmap = this.bitmap;
		// Draws nothing when there is no bitmap or it has been recycled.
		if(bitmap == null || bitmap.isRecycled()) {
			return;
		}
		Rect bounds = getBounds();
		// With non-empty bounds the whole bitmap is scaled into them; otherwise it is drawn
		// unscaled at the canvas origin.
		if (!bounds.isEmpty()) {
			c.drawBitmap(bitmap, null, bounds, paint);
		} else {
			c.drawBitmap(bitmap, 0, 0, paint);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getMinimumHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getMinimumWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the bitmap's contents.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
