/*
 * Implementations give a flip layer its live view, its current page index, and any page drawn onto
 * a canvas.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * Supplies the pages of a flip layer: the view it shows and a drawing of any one page.
 */
public interface FlipPager {
    View getView();

    int getCurrentPage();

    void drawPage(Canvas canvas, int page);
}
