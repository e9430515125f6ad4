/*
 * Magazine model built three ways: empty, as a placeholder with a title, visibility and default
 * drawable, or from a section link. Only public visibility counts as visible.
 */
package flipboard.model;

import flipboard.json.JsonObject2;
import flipboard.service.MagazineVisibility;

public class Magazine extends JsonObject2 {

    public static final int MAX_TITLE_CHARS = 140;

    public String title;
    public String description;
    public String feedType;

    public Author author;
    public String magazineCategory;

    public String magazineTarget;
    public boolean magazineContributorsCanInviteOthers;
    public String remoteid;

    public boolean exchange;
    public String service;
    public Image image;
    public String imageURL;

    // dummy magazine placeholder
    public boolean isDummyMagazine;

    public MagazineVisibility magazineVisibility;
    public int defaultMagazineDrawableId;
    public boolean magazineIsDefault;
    public long magazineDateCreated;

    public Magazine() {
    }

    public boolean isMagazineVisible() {
        // Enum identity check; a null visibility counts as not visible.
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    public Magazine(String title, MagazineVisibility magazineVisibility, int defaultMagazineDrawable) {
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawable;
        // Only this constructor marks the magazine as a placeholder.
        this.isDummyMagazine = true;
    }

    /**
     * Copies only the title, description, remoteid and image; every other field keeps its default.
     */
    public Magazine(FeedSectionLink section) {
        title = section.title;
        description = section.description;
        remoteid = section.remoteid;
        image = section.image;
    }
}
