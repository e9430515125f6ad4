/*
 * Sets the title straight into the base class's title field; the drawer adapter tells a header row
 * apart from other rows by item type 1.
 */
package flipboard.model;

/**
 * A header row of the content drawer. category, when set, names the block the header starts.
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
