/*
 * Config model for a tile linking to a section, with image URLs at several sizes and display
 * flags.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class ConfigBrick extends JsonObject2 {
    public ConfigSection section;
    @Deprecated
    public String imageURL;
    public String smallURL, mediumURL, largeURL;
    public int perRow;
    public boolean showTitle;
    public boolean showAuthor;
    public boolean showAddButton;
    public boolean videoIcon;
    public int width;
    public int height;

    /**
     * Prefers the largest URL present, falling back through medium and small to the deprecated
     * imageURL, which may itself be null.
     */
    public String getImageURL() {
        if (largeURL != null) {
            return largeURL;
        }
        if (mediumURL != null) {
            return mediumURL;
        }
        if (smallURL != null) {
            return smallURL;
        }
        return imageURL;
    }

    /**
     * Both brick-width checks return false whatever the fields hold.
     */
    public boolean isDualBrick() {
        return false;

    }

    public boolean isTripleBrick() {
        return false;
    }
}
