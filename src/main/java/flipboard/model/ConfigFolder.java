/*
 * Config folder of sections shown as a content-drawer list item: it reports item type 3, exposes
 * its sections as drawer children and can be matched against a group id. The GroupId annotation
 * lists the group id constants that groupid is meant to hold.
 */
package flipboard.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ConfigFolder extends ContentDrawerListItemBase {

    public static final String GROUP_ID_EXPLORE_SPOTLIGHT = "exploreSpotlight"; // the spotlight view in the explore section
    public static final String GROUP_ID_PREMIUM = "premium";
    public static final String GROUP_ID_NEW = "new";
    public static final String GROUP_ID_FEATURED = "featured";
    public static final String GROUP_ID_SIMPLIFIED_UI = "simplifiedui";
    public static final String GROUP_ID_TV = "tv";

    public static final String GROUP_ID_FAVORITES = "_favorites_";
    /**
     * SOURCE retention keeps the annotation for compile-time and lint checks only; it is absent at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            GROUP_ID_EXPLORE_SPOTLIGHT,
            GROUP_ID_PREMIUM,
            GROUP_ID_NEW,
            GROUP_ID_FEATURED,
            GROUP_ID_SIMPLIFIED_UI,
            GROUP_ID_TV,
            GROUP_ID_FAVORITES,
    })
    public @interface GroupId {}

    public List<ConfigSection> sections;
    public String remoteid;
    public String categoryTitle;
    public String groupid; // see GroupId

    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Children are built on the first call and cached in the inherited children field, so
        // sections assigned later are not reflected; a null sections list yields an empty cached
        // list.
        if (children == null) {
            children = new ArrayList<ContentDrawerListItem>();
            if (sections != null) {
                children.addAll(sections);
            }
        }
        return children;
    }

    /**
     * False when groupid is null, so a null argument never matches.
     */
    public boolean isGroup(String groupId) {
        return groupid != null && groupid.equals(groupId);
    }
}
