package flipboard.app.flipping;

import android.opengl.GLSurfaceView;

/**
 * Draws the flip animation on the container's GL surface.
 */
public interface FlipRenderer extends GLSurfaceView.Renderer {
}
