/*
 * Drawer item for a section that adds service, image, title suffix, unread count and verified flag
 * to the base item's fields.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {

    public String service;
    public String imageURL;
    public String titleSuffix;
    public String userid;
    public Object remoteid;
    /**
     * Maps the JSON key "private", which is a Java keyword and cannot be used as a field name.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean enumerated;
    public boolean verified;
    public String sectionTitle;
    public int unreadCount;

    @Override
    public String getIcon() {
        // A non-null imageURL wins; otherwise the base icon field is returned.
        return this.imageURL == null ? super.getIcon() : this.imageURL;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTitleSuffix() {
        return titleSuffix == null ? super.getTitleSuffix() : titleSuffix;
    }

    @Override
    public int getUnreadCount() {
        return this.unreadCount;
    }

    @Override
    public boolean isVerified() {
        return this.verified;
    }
}
