/*
 * Holds one process-wide pool of screen-sized page canvases and produces screenshot canvases of
 * views. The lazily created instance records the display size, allocates two ARGB_8888 canvases up
 * front, and listens for configuration changes, which clear and refill the pool at the new size.
 * recycle puts a canvas back when there is room and it fits the current screen; snapshot draws a
 * view into a newly allocated canvas, and captureAsync copies the view's window region into a new
 * bitmap through PixelCopy. fillPool and recycle add to the list inside its own monitor, and
 * getInstance is synchronized on the class.
 */
package flipboard.app.flipping;

import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;

import java.util.LinkedList;

import kotlin.Unit;

/**
 * Singleton implementation of a pool of {@link BitmapPageCanvas}.
 * Remembers screen dimensions and recreates the pool automatically when they change
 */
public final class BitmapPool {
    /**
     * Created lazily by getInstance; until then recycle does nothing.
     */
    private static BitmapPool instance;
    /**
     * Receives the error when a bitmap allocation in fillPool fails, before the single retry; may
     * be null.
     */
    public static Function1<OutOfMemoryError, Unit> oomCallback;

    /**
     * Display size in pixels; a value of zero or less makes fillPool return without allocating.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Passed unchanged to every BitmapPageCanvas this pool creates.
     */
    private final int mode;
    private final LinkedList<BitmapPageCanvas> pool;

    private BitmapPool(Context context, int mode) {
        super();
        this.mode = mode;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.pool = new LinkedList<BitmapPageCanvas>();
        // Two canvases are preallocated; the same count is refilled after a size change and is the
        // cap recycle checks.
        fillPool(2);

        // The receiver rereads display metrics on every configuration change, but
        // onScreenSizeChanged returns early unless the width or height differs.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                onScreenSizeChanged(metrics.widthPixels, metrics.heightPixels);
            }
        }, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    private void fillPool(int size) {
        if (screenWidth <= 0 || screenHeight <= 0) {
            // Wait for screen size to be updated
            return;
        }
        synchronized (pool) {
            for (int i = 0; i < size; i++) {
                // Round the dimensions up to even numbers
                int width = screenWidth, height = screenHeight;
                // Odd sizes are padded by one pixel, e.g. 1081x2339 becomes 1082x2340; recycle
                // later compares canvases against the unpadded screen size.
                if (width % 2 != 0) {
                    width++;
                }
                if (height % 2 != 0) {
                    height++;
                }
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pool.add(new BitmapPageCanvas(bitmap, mode));
                } catch (OutOfMemoryError error) {
                    // Notify the callback, then retry once
                    if (oomCallback != null) {
                        // The callback runs before the retry; if the retry also fails, the error
                        // leaves fillPool with the monitor released.
                        oomCallback.invoke(error);
                    }
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pool.add(new BitmapPageCanvas(bitmap, mode));
                }
            }
        }
    }

    public static synchronized BitmapPool getInstance(Context context, int mode) {
        if (BitmapPool.instance == null) {
            // The application context keeps the registered receiver from tying the pool to an
            // Activity; mode only takes effect on the first call, later calls return the existing
            // instance whatever mode they pass.
            BitmapPool.instance = new BitmapPool(context.getApplicationContext(), mode);
        }
        return BitmapPool.instance;
    }

    /**
     * Recycle the BitmapPageCanvas if it fits the pool size, does nothing otherwise.
     *
     * @param canvas screenshot canvas
     */
    public static void recycle(BitmapPageCanvas canvas) {
        // A canvas is kept only while the pool holds fewer than two and it fits the current screen
        // size; otherwise it is not added.
        if (BitmapPool.instance != null
                && BitmapPool.instance.pool.size() < 2
                && canvas.fitsSize(BitmapPool.instance.screenWidth, BitmapPool.instance.screenHeight)) {
            synchronized (BitmapPool.instance.pool) {
                BitmapPool.instance.pool.add(canvas);
            }
        }
    }

    /**
     * Create a new {@link BitmapPageCanvas} holding a screenshot of the view.
     *
     * @param view view to take a screenshot of
     * @return screenshot canvas
     */
    public BitmapPageCanvas snapshot(View view) {
        // A view with zero width or height is measured and laid out at full screen size so the
        // bitmap below gets nonzero dimensions.
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Creating a screenshot from a view width no height or width. Shouldn't happen. Doing a layout myself to fix it");
            view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screenWidth, screenHeight);
        }

        // Odd view sizes round up to even, e.g. a 1079 px wide view gives a 1080 px bitmap;
        // drawView receives the rounded size.
        int width = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;

        // Each snapshot allocates its own bitmap instead of taking one from the pool.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapPageCanvas pageCanvas = new BitmapPageCanvas(bitmap, mode);
        pageCanvas.drawView(view, width, height);
        return pageCanvas;
    }

    /**
     * Reads pixels already rendered in the activity's window rather than redrawing the view, and
     * calls back on the main thread with the bitmap or with null when the copy fails.
     */
    public void captureAsync(Activity activity, final View view, final androidx.core.util.Consumer<Bitmap> callback) {
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Creating a screenshot from a view width no height or width. Shouldn't happen. Doing a layout myself to fix it");
            view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screenWidth, screenHeight);
        }

        int width = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The source rect starts at the view's position in the window; with the even rounding it
        // can extend one pixel past the view.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        PixelCopy.request(activity.getWindow(), new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height), bitmap, result -> {
            if (result == PixelCopy.SUCCESS) {
                callback.accept(bitmap);
            } else {
                callback.accept(null);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Applies only when the size actually changes: discards pooled canvases and allocates two at
     * the new size, or none if a dimension is not positive.
     */
    void onScreenSizeChanged(int screenWidth, int screenHeight) {
        if (this.screenWidth == screenWidth && this.screenHeight == screenHeight) {
            return;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.pool.clear();
        fillPool(2);
    }
}
