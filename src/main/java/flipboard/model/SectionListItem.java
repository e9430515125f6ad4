/*
 * A content-drawer section entry that can hold nested entries of the same type. Its children are
 * either built once by the FeedItem constructor, which copies the whole FeedItem tree, or built on
 * first access by passing the items list to SectionListResult.addInlineChildren.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class SectionListItem extends ContentDrawerListItemSection {
    public String pageKey;
    public String type;
    public List<SectionListItem> items;
    public Image image;
    public boolean _default;
    public boolean disabled;
    public boolean imageURLHiddenInList;
    public boolean showInline;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The children list is built only while it is still null, and the result is reused
        // afterwards. Later changes to items are not picked up once children exists.
        if (children == null && items != null) {
            children = SectionListResult.addInlineChildren(items);
        }
        return children;
    }

    @Override
    public String getIcon() {
        // The largest available image URL is preferred, and the superclass icon is used only when
        // there is no image or it yields no URL.
        String iconURL = image != null ? image.getLargestAvailableUrl() : null;
        if (iconURL != null) {
            return iconURL;
        }
        return super.getIcon();
    }

    @Override
    public int getItemType() {
        return 8;
    }

    @Override
    public boolean hideImageURL() {
        return imageURLHiddenInList;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean isFolder() {
        // An entry with a pageKey counts as a folder even when the superclass says it is not one.
        return super.isFolder() || pageKey != null;
    }

    public SectionListItem() {

    }

    /**
     * Copies title, remoteid and pageKey, then wraps each child FeedItem recursively in the same
     * order. When the item has no children, children stays null.
     */
    public SectionListItem(FeedItem item) {
        title = item.getTitle();
        remoteid = item.getRemoteid();
        pageKey = item.getPageKey();
        List<FeedItem> children = item.getItems();
        if (children != null) {
            this.children = new ArrayList<>(children.size());
            for (int i = 0, size = children.size(); i < size; i++) {
                this.children.add(new SectionListItem(children.get(i)));
            }
        }
    }
}
