package flipboard.model;

/**
 * A heading row that names the current content guide edition and opens the edition picker.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public final GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitcherItem) {
        this.guideSwitcherItem = guideSwitcherItem;
        this.title = guideSwitcherItem.getTitle();
    }

    @Override
    public int getItemType() {
        // Drawer item type id for the heading with the edition switcher.
        return 13;
    }
}
