/*
 * Image with size variants: picks an alternate near a requested size, the largest alternate with a
 * URL, or a focus point as fractions.
 */
package flipboard.model;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.google.gson.annotations.Expose;

public class BoxerImage {

    @Expose
    public boolean graphic;

    @Expose
    public long width;

    @Expose
    public long height;

    @Expose
    public List<BoxerImage> alternates = Collections.emptyList();

    @Expose
    public String url;

    @Expose
    public long refWidth, refHeight;

    @Expose
    public Point focus;

    public String bestUrlForSize(int w, int h) {
        BoxerImage bestImage = this;
        for (BoxerImage alternate : alternates) {
            // An alternate wins only if it is smaller than the current pick in both dimensions yet
            // above three quarters of the request; for 400x300, 320x240 qualifies but 300x240 does
            // not, since 300 is not above 300.
            if (alternate.width < bestImage.width && alternate.height < bestImage.height && (alternate.width > w * 0.75) && (alternate.height > h * 0.75)) {
                bestImage = alternate;
            }
        }
        return bestImage.url;
    }

    public BoxerImage biggest() {
        BoxerImage biggest = this;
        for (BoxerImage img : alternates) {
            if (img.url != null && img.width > biggest.width && img.height > biggest.height) {
                biggest = img;
            }
        }
        return biggest;
    }

    public PointF getRelativeFocus() {
        // Null without a focus or a positive reference size; focus (50,25) on 200x100 gives
        // (0.25,0.25).
        if (focus != null && refHeight > 0 && refWidth > 0) {
            return new PointF((float) focus.x / (float) refWidth, (float) focus.y / (float) refHeight);
        }
        return null;
    }

}
