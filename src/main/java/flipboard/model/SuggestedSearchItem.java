/*
 * An immutable row of the suggestions list. A header and the queries under it share the same type,
 * so rows can be grouped into their recent or trending block.
 */
package flipboard.model;

/**
 * One row of the search suggestions list: a header ("Recent searches", "Trending searches") or a
 * query that the user can run again.
 */
public class SuggestedSearchItem {
    public static final int TYPE_RECENT = 0;
    public static final int TYPE_TRENDING = 1;

    /**
     * The header's title when isHeaderTitle is true; otherwise the query to run again.
     */
    public final String itemText;
    public final boolean isHeaderTitle;
    /**
     * TYPE_RECENT or TYPE_TRENDING: the block this row belongs to.
     */
    public final int type;

    public SuggestedSearchItem(String itemText, boolean isHeaderTitle, int type) {
        this.itemText = itemText;
        this.isHeaderTitle = isHeaderTitle;
        this.type = type;
    }
}
