/*
 * Holds no members and cannot be instantiated.
 */
package flipboard.opengl.flip;

public final class FlipResourceIds {
    private FlipResourceIds() {}
}
