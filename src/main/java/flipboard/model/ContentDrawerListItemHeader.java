package flipboard.model;

/**
 * A heading row of the content drawer lists; {@link #category} names the list it heads (the
 * "add more favorites" heading shows the user's name instead of the title).
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        // Drawer item type id for a heading.
        return 1;
    }
}
