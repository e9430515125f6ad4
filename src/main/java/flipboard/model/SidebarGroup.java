/*
 * Models a sidebar group of feed items, with usage-type and impression data for tracking and
 * optional render hints that control how the group is drawn. getPageboxHints picks the first hint
 * whose type is a known pagebox layout. samePage uses that hint's pageIndex to decide whether two
 * groups belong on the same page.
 */
package flipboard.model;

import app.math.CommonUtils;

import flipboard.json.JsonObject2;

import java.util.ArrayList;
import java.util.List;

public class SidebarGroup extends JsonObject2 {
    public static final String USAGE_TYPE_DISCO_REC = "discovery_module";
    public static final String USAGE_TYPE_RECOMMENDED_TOPICS = "recommended_topics";
    public static final String USAGE_TYPE_RECOMMENDED_PROFILES = "recommended_profiles";
    public static final String USAGE_TYPE_RECOMMENDED_MAGAZINES = "recommended_topic_magazines";
    private static final String USAGE_TYPE_MAGAZINE = "magazines";
    public String title;
    public String description;
    /**
     * Starts as an empty list, so addItems and clearItems work without a null check unless the
     * field is later replaced with null.
     */
    public List<FeedItem> items = new ArrayList<>(10);
    public String usageType;
    public String groupId;
    public String impressionValue;
    public boolean showInline;
    public List<Metric> metrics;
    public List<RenderHints> renderHints;

    /**
     * Appends every element of the given list in order; duplicates are kept.
     */
    public void addItems(List<FeedItem> item) {
        items.addAll(item);
    }

    public void clearItems() {
        items.clear();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Builds the nav-from tag by prefixing the type, for example "grid" becomes "pagebox_grid".
     */
    public static String getPageboxNavFrom(String type) {
        return "pagebox_" + type;
    }

    /**
     * Scans the hints in list order and returns the first one whose type matches one of the ten
     * pagebox constants. Hints with a null type are skipped, and TYPE_TABS is not in the switch,
     * so a tabs hint is never returned.
     */
    public RenderHints getPageboxHints() {
        if (renderHints == null)
            return null;
        for (RenderHints hints : renderHints) {
            String type = hints.type;
            if (type == null) {
                continue;
            }
            switch (type) {
                case RenderHints.PAGEBOX_FIND_FRIENDS:
                case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                case RenderHints.PAGEBOX_ADD_SERVICE:
                case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                case RenderHints.PAGEBOX_EXPANDABLE:
                case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                case RenderHints.PAGEBOX_CAROUSEL:
                case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                case RenderHints.PAGEBOX_GRID:
                case RenderHints.PAGEBOX_LIST:
                    return hints;
            }
        }
        return null;
    }

    public boolean hasItems() {
        // Null-safe, unlike getItems, which may return null if items was replaced.
        return items != null && !items.isEmpty();
    }

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    /**
     * If both groups have pagebox hints, they match when the pageIndex values are equal; for
     * example, 2 and 2 match. If only one group has hints, the final reference comparison is
     * false. If neither has hints, both are null and the result is true.
     */
    public boolean samePage(SidebarGroup other) {
        if (other == null) {
            return false;
        }

        RenderHints hints1 = this.getPageboxHints();
        RenderHints hints2 = other.getPageboxHints();
        if (hints1 != null && hints2 != null) {
            return this.getPageboxHints().pageIndex == other.getPageboxHints().pageIndex;
        }

        return hints1 == hints2;
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }

    /**
     * Display hints for a group: colors, style, images and, for pagebox types, the page the group
     * sits on.
     */
    public static class RenderHints extends JsonObject2 {
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String TYPE_TABS = "tabs";

        /**
         * A subset of four of the pagebox types, which getPageboxHints also accepts.
         */
        public static final List<String> EDU_MODULES = CommonUtils.listOf(new String[]{PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT, PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE});

        public String type;
        public String textColor;
        public String dividerColor;
        public String backgroundColor;
        public String titleColor;
        public String style;
        public boolean showImages;
        public Image backgroundImage;
        /**
         * Primitive int, so a hint without a page index compares as 0 in samePage.
         */
        public int pageIndex;
        public Image logoImage;
    }
}
