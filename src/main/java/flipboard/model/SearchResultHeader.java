/*
 * A drawer row for search headings, always reported as item type 12. The type field tells a Top
 * heading from a Category heading, and the constructor stores every value as given.
 */
package flipboard.model;

/**
 * A heading row of search results in the content drawer: the top heading of a service's results
 * (with the service's icon), or a category heading whose title starts with its category list.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {
        Top,
        Category
    }

    public HeaderType type;
    public String service;
    public String categoryList;

    public SearchResultHeader(HeaderType type, String title, String service, String categoryList) {
        this.type = type;
        this.title = title;
        this.service = service;
        this.categoryList = categoryList;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public int getItemType() {
        // Drawer item type id for a search heading.
        return 12;
    }
}
