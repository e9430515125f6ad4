/*
 * Base content drawer item holding a title, description and icon, with neutral defaults for every
 * other drawer property that subclasses can override. Folder status follows from getChildren, so a
 * subclass becomes a folder just by returning a non-null list.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

abstract public class ContentDrawerListItemBase extends JsonObject2 implements ContentDrawerListItem {

    public String title;
    public String description;
    public String icon;
    /**
     * Transient, so default Java and Gson serialization leave these view-state fields out.
     */
    public transient List<ContentDrawerListItem> children;
    public transient boolean invisible;
    public transient boolean clipRound = false;

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return getTitle();
    }


    @Override
    public String getService() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }


    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isFolder() {
        // True only when a subclass returns a list, even an empty one; the base method returns
        // null.
        return getChildren() != null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf turns a null title into the four-character text "null" rather than
        // storing null.
        this.title = String.valueOf(title);
    }

}
