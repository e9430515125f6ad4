/*
 * The switch's title is copied once, in the constructor, so the row's title does not follow later
 * changes to the switch; item type 13 marks this row for the adapter.
 */
package flipboard.model;

/**
 * A header row that shows the current content guide edition and lets the user switch it.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public final GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
        this.title = guideSwitcherItem.getTitle();
    }

    @Override
    public int getItemType() {
        return 13;
    }
}
