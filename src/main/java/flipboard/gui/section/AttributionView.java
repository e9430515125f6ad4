package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that names where an item comes from (its author, publisher or service), shown on an
 * item cell. Over a full-bleed image it is drawn inverted, in white.
 */
public interface AttributionView {

    /** Shows the attribution of the item of the section. */
    void bind(Section section, FeedItem item);

    /** Whether the view sits over an image and is drawn in white. */
    void setInverted(boolean inverted);
}
