/*
 * Groups integer resource IDs for two slide animations, the close and clear icons and one spacing
 * dimension into nested holder classes.
 */
package flipboard.mraid;

/**
 * A helper class to access resources from this library.
 */
public final class MraidResources {
    /**
     * The private constructor keeps this holder from being instantiated from outside, and each
     * nested class repeats the pattern.
     */
    private MraidResources() {
    }

    public static final class anim {
        private anim() {
        }

        public static int mraid_slide_down = 2130772014;
        public static int mraid_slide_up = 2130772015;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int mraid_close = 2131231341;
        public static int mraid_icon_clear = 2131231342;
        public static int mraid_icon_clear_down = 2131231343;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int item_space = 2131165485;
    }
}
