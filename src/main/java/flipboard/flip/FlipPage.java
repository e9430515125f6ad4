/*
 * Wraps one view and draws it split into two halves, top and bottom or left and right, each turned
 * in 3D with a Camera around the view's center and overlaid with a shadow and an edge gradient.
 * startAngle drives the first half and endAngle the second; the ObjectAnimator animates endAngle
 * through ANGLE_PROPERTY, and every set also becomes the parentPage's startAngle, chaining pages
 * so one page's end is the next page's start. Crossing ninety degrees notifies the parent
 * FlipView. While mid-flip the wrapped view gets a hardware layer, and at rest with both angles at
 * their defaults the view is drawn plainly.
 */
package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.math.MathUtils;

import flipboard.gui.Activatable;

public class FlipPage extends FrameLayout implements Activatable {

    /**
     * 90 degrees in radians
     */
    private static final float NINETY_DEGREES = (float) Math.PI / 2.0f;

    /**
     * Lets the animator read and write endAngle through the clamping setter, so animated values
     * stay within 0 to pi.
     */
    private static final Property<FlipPage, Float> ANGLE_PROPERTY = new Property<FlipPage, Float>(Float.class, "endAngle") {
        @Override
        public Float get(FlipPage object) {
            return object.getEndAngle();
        }

        @Override
        public void set(FlipPage object, Float value) {
            object.setEndAngle(value);
        }
    };

    /**
     * Halves of the view used as clip areas; rebuilt in onLayout when bounds or axis change.
     */
    private final Rect topRect;
    private final Rect bottomRect;
    private final Camera camera;
    private final Matrix matrix;
    private final Paint shadowTopPaint;
    private final Paint gradientTopPaint;
    private final Paint gradientBottomPaint;
    private final boolean showShadow;
    private ObjectAnimator animator;
    public View page;

    /**
     * In radians: endAngle rests at 0 and startAngle at pi, the state in which isFlipping is
     * false.
     */
    float endAngle;
    float startAngle = (float) Math.PI;

    boolean flipped;
    /**
     * Receives this page's endAngle as its startAngle on every setEndAngle call.
     */
    FlipPage parentPage;
    private boolean vertical = true;
    private boolean elevated = false;
    private boolean axisChanged = false;

    public FlipPage(View page, boolean showShadow) {
        super(page.getContext());
        this.topRect = new Rect();
        this.bottomRect = new Rect();
        this.camera = new Camera();
        this.matrix = new Matrix();
        this.shadowTopPaint = new Paint();
        this.gradientTopPaint = new Paint();
        this.gradientBottomPaint = new Paint();
        this.page = page;
        this.showShadow = showShadow;
        this.addView(page, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The animator's target and property are bound once here; callers only set values and
        // duration through getAnimator.
        this.animator = new ObjectAnimator();
        this.animator.setTarget(this);
        this.animator.setProperty(ANGLE_PROPERTY);
        this.animator.setInterpolator(new DecelerateInterpolator(1.6f));

        Paint.Style style = Paint.Style.FILL;
        this.shadowTopPaint.setStyle(style);
        this.shadowTopPaint.setColor(Color.BLACK);
        this.gradientTopPaint.setStyle(style);
        this.gradientBottomPaint.setStyle(style);
    }

    /**
     * Builds this.matrix for a turn of angle radians: about the X axis when vertical, about the Y
     * axis with the sign flipped when horizontal.
     */
    private void applyRotation(double angle) {
        camera.save();
        if (vertical) {
            camera.rotateX((float) Math.toDegrees(angle));
        } else {
            camera.rotateY((float) Math.toDegrees(-angle));
        }
        camera.getMatrix(this.matrix);
        camera.restore();

        // Rotate around the view's own center
        this.matrix.preScale(1 / 11f, 1 / 11f);
        this.matrix.postScale(11f, 11f);
        // Moving the center to the origin before the rotation and back after makes the turn pivot
        // on the view's middle line.
        this.matrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        this.matrix.postTranslate(getWidth() / 2, getHeight() / 2);
    }

    private void updateLayerType() {
        // Hardware layer only mid-flip and not flat; a resting or flat page drops back to no
        // layer.
        boolean hardware = isFlipping() && !isFlat();
        if (hardware && page.getLayerType() != View.LAYER_TYPE_HARDWARE) {
            page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if (!hardware && page.getLayerType() != View.LAYER_TYPE_NONE) {
            page.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private void setStartAngle(float angle) {
        if (this.startAngle != angle) {
            this.startAngle = angle;
            this.invalidate();
        }
        updateLayerType();
    }

    public ObjectAnimator getAnimator() {
        return animator;
    }

    boolean isFlat() {
        // Equal angles within 0.0001 rad count as flat; flat and flipping together draws nothing,
        // e.g. both at pi.
        return Math.abs(this.endAngle - this.startAngle) < 0.0001f;
    }

    boolean isFlipping() {
        // False only at the resting pair endAngle 0 and startAngle pi.
        return this.endAngle != 0 || this.startAngle < (float) Math.PI;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A resting page skips clipping, rotation and shadows.
        if (!isFlipping()) {
            // If we're not flipping, draw the page directly
            drawChild(canvas, page, this.getDrawingTime());
            return;
        }
        if (!isFlat()) {
            // Draw start page
            if (startAngle > NINETY_DEGREES) {
                canvas.save();
                canvas.clipRect(this.topRect);
                double startAngleDarkenFactor = (this.startAngle - NINETY_DEGREES) / NINETY_DEGREES;
                // Example: startAngle 3pi/4 gives factor 0.5 and alpha 200 * 0.25 = 50; at pi the
                // full 200.
                int alpha = (int) (200 * startAngleDarkenFactor * startAngleDarkenFactor);
                this.shadowTopPaint.setAlpha(alpha);
                if (showShadow) {
                    // Drawn before the page so the rotated half covers it except where the turn
                    // leaves the clip area exposed.
                    canvas.drawRect(this.topRect, this.shadowTopPaint);
                }
                applyRotation(this.startAngle - (float) Math.PI);
                canvas.concat(this.matrix);
                this.drawChild(canvas, page, this.getDrawingTime());
                double gradientFactor = 1.0f - (this.startAngle - NINETY_DEGREES) / NINETY_DEGREES;
                // The edge gradient grows as the half turns: alpha 0 at pi, 40 at ninety degrees.
                this.gradientTopPaint.setAlpha((int) (40 * gradientFactor * gradientFactor));
                canvas.drawRect(this.topRect, this.gradientTopPaint);
                canvas.restore();
            }
            // The second half shows only while endAngle is below ninety degrees; at 0 it is drawn
            // unrotated.
            if (this.endAngle < NINETY_DEGREES) {
                canvas.save();
                canvas.clipRect(this.bottomRect);
                double endAngleDarkenFactor = 1.0f - this.endAngle / NINETY_DEGREES;
                // Example: endAngle pi/4 gives factor 0.5 and alpha 50; at 0 the full 200.
                this.shadowTopPaint.setAlpha((int) (200 * endAngleDarkenFactor * endAngleDarkenFactor));
                if (showShadow) {
                    canvas.drawRect(this.bottomRect, this.shadowTopPaint);
                }
                applyRotation(this.endAngle);
                canvas.concat(this.matrix);
                this.drawChild(canvas, page, this.getDrawingTime());
                // Mirrors the first half: alpha 0 at endAngle 0 rising to 40 near ninety degrees.
                double gradientFactor = (this.endAngle / NINETY_DEGREES);
                this.gradientBottomPaint.setAlpha((int) (40 * gradientFactor * gradientFactor));
                canvas.drawRect(this.bottomRect, this.gradientBottomPaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reach the wrapped view only while the page is not flat, so a fully turned page
        // ignores them.
        return !isFlat() && super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean setElevated(boolean elevated) {
        // Stored and echoed; getZ reads it to lift the page to Z 1.
        this.elevated = elevated;
        return elevated;
    }

    public float getEndAngle() {
        return endAngle;
    }

    @Override
    public float getZ() {
        return elevated ? 1 : super.getZ();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rects and gradient shaders are rebuilt only on a bounds change or after setOrientation
        // flags an axis change.
        if (changed || axisChanged) {
            axisChanged = false;
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float density = getResources().getDisplayMetrics().density;
            if (vertical) {
                this.topRect.set(0, 0, width, height / 2);
                this.bottomRect.set(0, height / 2, width, height);
                // Each gradient runs from opaque black at the split line to transparent 100 dp
                // toward the outer edge of its half.
                this.gradientTopPaint.setShader(new LinearGradient(0, height / 2, 0, height / 2 - 100 * density, 0xFF000000, 0, Shader.TileMode.CLAMP));
                this.gradientBottomPaint.setShader(new LinearGradient(0, height / 2, 0, height / 2 + 100 * density, 0xFF000000, 0, Shader.TileMode.CLAMP));
            } else {
                this.topRect.set(0, 0, width / 2, height);
                this.bottomRect.set(width / 2, 0, width, height);
                this.gradientTopPaint.setShader(new LinearGradient(width / 2, 0, width / 2 - 100 * density, 0, 0xFF000000, 0, Shader.TileMode.CLAMP));
                this.gradientBottomPaint.setShader(new LinearGradient(width / 2, 0, width / 2 + 100 * density, 0, 0xFF000000, 0, Shader.TileMode.CLAMP));
            }
        }
    }

    public void setEndAngle(float endAngle) {
        // Out-of-range values are clamped, e.g. 4.0 becomes pi and -0.2 becomes 0.
        endAngle = MathUtils.clamp(endAngle, 0.0f, (float) Math.PI);
        float oldAngle = this.endAngle;
        if (this.endAngle != endAngle) {
            this.endAngle = endAngle;
            this.invalidate();
        }
        // The parent page starts where this page ends
        FlipPage p = this.parentPage;
        if (p != null) {
            p.setStartAngle(endAngle);
        }

        updateLayerType();

        // Fires when old and new lie on opposite sides of ninety degrees or either equals it, so
        // repeated sets at exactly ninety degrees fire each time.
        if (endAngle <= NINETY_DEGREES && oldAngle >= NINETY_DEGREES ||
                endAngle >= NINETY_DEGREES && oldAngle <= NINETY_DEGREES) {
            // The parent must be a FlipView or this cast throws; with no parent nothing is
            // notified.
            FlipView container = (FlipView) getParent();
            if (container != null)
                container.onFlipHalfway();
        }
    }

    public void setOrientation(FlipView.Orientation orientation) {
        boolean newVertical = orientation == FlipView.Orientation.VERTICAL;
        if (this.vertical != newVertical) {
            this.vertical = newVertical;
            // Changing the split axis needs a relayout, since onLayout rebuilds the half rects and
            // gradients only when the bounds or the axis change.
            this.axisChanged = true;
            requestLayout();
        }
    }
}
