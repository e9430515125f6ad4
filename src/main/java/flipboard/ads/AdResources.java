/*
 * Groups integer resource ids into nested raw and color holders. The fields are public static and
 * not final, so any code can reassign them. The private constructors prevent instantiation.
 */
package flipboard.ads;

public final class AdResources {

    private AdResources() {
    }

    /**
     * Holder for raw resource ids; its fields are read by name, never through an instance.
     */
    public final static class raw {
        public static int omsdk_v1 = 2131886082;

        private raw() {
        }
    }

    /**
     * Holder for color resource ids used by ad views.
     */
    public final static class color {
        public static int gray_light = 2131099818;
        public static int gray_medium = 2131099821;
        public static int rich_item_grey_pressed_color = 2131100532;
        public static int rich_item_white_pressed_color = 2131100533;
        public static int white = 2131100601;

        private color() {
        }
    }
}
