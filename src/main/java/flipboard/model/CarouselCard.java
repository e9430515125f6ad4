/*
 * Carries the carousel's sections for the drawer adapter, which tells this row apart from others
 * only by its item type.
 */
package flipboard.model;

import java.util.List;

/**
 * The spotlight carousel at the top of the explore list: the content guide sections that have a
 * brick image, shown one card at a time.
 */
public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        // Drawer item type id for the carousel.
        return 14;
    }
}
