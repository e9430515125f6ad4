package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a content drawer list (flap "lists"): its items and the key of the next page.
 */
public class SectionListResult extends JsonObject2 {
    /**
     * Key of the next page; null on the last page.
     */
    public String pageKey;
    public List<SectionListItem> items;

    private transient List<ContentDrawerListItem> flattened;

    /**
     * The items as drawer rows, with inline groups opened up (see addInlineChildren); null when
     * the page has no items.
     */
    public List<ContentDrawerListItem> getItems() {
        if (flattened == null && items != null) {
            flattened = addInlineChildren(items);
        }
        return flattened;
    }

    /**
     * An item marked showInline is shown as a header row with its own items right under it; every
     * other item is one row.
     */
    public static List<ContentDrawerListItem> addInlineChildren(List<SectionListItem> items) {
        List<ContentDrawerListItem> rows = new ArrayList<>(items.size());
        for (SectionListItem item : items) {
            if (item.showInline && item.items != null) {
                rows.add(new ContentDrawerListItemHeader(item.title, item.type));
                rows.addAll(item.items);
            } else {
                rows.add(item);
            }
        }
        return rows;
    }
}
