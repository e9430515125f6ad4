/*
 * JSON model for a content drawer section that can belong to a subhead group and carries feed,
 * user, author and brick details; it reports drawer item type 4.
 */
package flipboard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ConfigSection extends ContentDrawerListItemSection {
    public static final String SUBHEAD_GROUP_NONE = "";
    public static final String SUBHEAD_GROUP_PUBLISHERS = "Publishers";

    @SubheadGroup
    public String subhead;

    public String feedType;
    public boolean videoIcon;
    public String username;
    public Author author;
    public ConfigBrick brick;

    @Override
    public int getItemType() {
        return 4;
    }

    /**
     * Null-safe: a section with no subhead is in no group, even when null is passed in.
     */
    public boolean isInSubheadGroup(String subhead) {
        return (this.subhead != null && this.subhead.equals(subhead));
    }

    /**
     * Allowed subhead values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SubheadGroup {
    }
}
