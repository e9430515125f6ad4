/*
 * Drawer entry (item type 10) that opens the content guide flow, titled with the current edition's
 * display name.
 */
package flipboard.model;

import flipboard.core.R;
import flipboard.service.ContentGuideRepository;
import flipboard.service.FlipboardManager;

/**
 * Content Drawer entry that allows user to open the content guide flow
 */
public class GuideSwitch extends ContentDrawerListItemBase {
    public GuideSwitch() {
        ConfigEdition currentEdition = ContentGuideRepository.getCurrentEdition();
        // The title stays null when there is no current edition.
        title = currentEdition != null ? currentEdition.displayName : null;
        description = String.valueOf(FlipboardManager.getInstance().getContext().getString(R.string.choose_your_content_guide_edition));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
