/*
 * A holder class that cannot be instantiated and has no other members.
 */
package flipboard.flip;

final class FlipUtils {

    private FlipUtils() {
        // Private constructor
    }

}
