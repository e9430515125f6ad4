/*
 * JSON render hints for a feed item: an optional header image, a subtitle, and a preferred layout
 * style string, with constants naming the layout style values.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class FeedItemRenderHints extends JsonObject2 {
    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFFERED_LAYOUT_STYLE_EQUAL_STACK = "equalStack";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";
    public static final String PREFFERED_LAYOUT_STYLE_DISCO_MOD = "discoveryModule";

    public Image headerImage;
    public String subtitle;


    public String preferredLayoutStyle;

}
