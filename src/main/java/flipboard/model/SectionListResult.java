/*
 * Holds one page of a service's lists and turns it into drawer rows. The rows are built afresh by
 * getItems on every call, and pageKey is kept for fetching the next page.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a service's lists (the answer to a service's subsection method): the entries and
 * the page key of the next page, null on the last page.
 */
public class SectionListResult extends JsonObject2 {
    public List<SectionListItem> items;
    public String pageKey;

    /** The page's entries as drawer rows, with the children of inline entries spliced in. */
    public List<ContentDrawerListItem> getItems() {
        // Null when the page had no items list at all; otherwise a new list of rows is built on
        // every call.
        return items != null ? addInlineChildren(items) : null;
    }

    /**
     * Turns entries into drawer rows. An entry marked showInline is not a row of its own: its
     * title becomes a header and its children follow it directly; the others stay as they are.
     */
    public static List<ContentDrawerListItem> addInlineChildren(List<SectionListItem> items) {
        List<ContentDrawerListItem> rows = new ArrayList<>(items.size());
        for (SectionListItem item : items) {
            // The method calls itself, so an inline entry's children may be inline too, each level
            // adding its own header. An inline entry with a null items list stays an ordinary row.
            // Example: [A, B(inline: C, D)] becomes [A, header "B", C, D].
            if (item.showInline && item.items != null) {
                rows.add(new ContentDrawerListItemHeader(item.getTitle(), null));
                rows.addAll(addInlineChildren(item.items));
            } else {
                rows.add(item);
            }
        }
        return rows;
    }
}
