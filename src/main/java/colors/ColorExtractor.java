/*
 * Callers create an extractor with from, run generate, and then read the colour with
 * getSwatchColor. generate keeps its result in a field, so getSwatchColor returns the colour of
 * the last run.
 */
package colors;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the dominant colour of a bitmap: the bitmap is sampled on a grid of at most 64 x 64
 * points, opaque samples are grouped into buckets of similar colour (4 bits per channel) and the
 * swatch is the average colour of the fullest bucket.
 */
public final class ColorExtractor {
    private static final int MAX_SAMPLES_PER_SIDE = 64;

    private final Bitmap bitmap;
    private Integer swatchColor;

    private ColorExtractor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ColorExtractor from(Bitmap bitmap) {
        return new ColorExtractor(bitmap);
    }

    /** Samples the bitmap; the result is read with {@link #getSwatchColor(int)}. */
    public ColorExtractor generate() {
        // Resets the result first, so a run on a null, recycled or empty bitmap leaves no colour
        // from an earlier run.
        swatchColor = null;
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return this;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Keeps the grid near 64 points per side. For example, width 1000 gives step 15, which
        // samples x = 0, 15, ... 990, or 67 points; bitmaps under 128 pixels wide are read pixel
        // by pixel.
        int stepX = Math.max(1, width / MAX_SAMPLES_PER_SIDE);
        int stepY = Math.max(1, height / MAX_SAMPLES_PER_SIDE);
        // bucket -> {count, red sum, green sum, blue sum}
        Map<Integer, long[]> buckets = new HashMap<>();
        long[] best = null;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                // Samples with alpha under 128, more than half transparent, are skipped.
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // The top four bits of each channel form a 12-bit key; for example, pure red 255,
                // 0, 0 gives 0xF00. Colours in the same 16-value band of every channel share a
                // bucket.
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                long[] bucket = buckets.get(key);
                if (bucket == null) {
                    bucket = new long[4];
                    buckets.put(key, bucket);
                }
                bucket[0]++;
                bucket[1] += r;
                bucket[2] += g;
                bucket[3] += b;
                // The leader is tracked while sampling. The strict comparison keeps the bucket
                // that first reached a tied count.
                if (best == null || bucket[0] > best[0]) {
                    best = bucket;
                }
            }
        }
        if (best != null) {
            // Averages each channel of the leading bucket. Its count is at least 1 here, so there
            // is no division by zero.
            swatchColor = Color.rgb((int) (best[1] / best[0]), (int) (best[2] / best[0]), (int) (best[3] / best[0]));
        }
        return this;
    }

    /** The dominant colour, or defaultColor when the bitmap had no opaque pixels. */
    public int getSwatchColor(int defaultColor) {
        return swatchColor != null ? swatchColor : defaultColor;
    }
}
