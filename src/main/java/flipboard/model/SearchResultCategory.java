package flipboard.model;

import java.util.List;

/**
 * One category of a search response (topics, magazines, profiles ...) with the items found in it.
 */
public class SearchResultCategory {
    /**
     * The category's feed type, compared against the SearchResultItem FEED_TYPE_* values.
     */
    public String category;
    /**
     * May be null or empty when nothing was found in this category.
     */
    public List<SearchResultItem> searchResultItems;
}
