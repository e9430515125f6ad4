/*
 * Shows a section's magazines in a RecyclerView run by a MelsaRixController; tapping a magazine
 * opens it through Navigation and passes the navFrom value. newInstance stores the section id and
 * navFrom as arguments. onCreate resolves the section from the user's sections by that id, and
 * onCreateView needs that section. A fragment created without arguments leaves section null, and
 * building its view fails.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ads2.Navigation;

import io.reactivex.rxjava3.functions.Consumer;

import flipboard.activities.FlipboardFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import melsarix.MelsaRixController;
import melsarix.MelsaRixItem;

import java.util.List;

public class MagazineSectionFragment extends FlipboardFragment {

    String navFrom;

    private Section section;

    public static MagazineSectionFragment newInstance(String sectionId, String navFrom) {
        MagazineSectionFragment f = new MagazineSectionFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            section = FlipboardManager.getInstance().getUser().getOrCreateSectionByTitle(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MelsaRixController melsaRix = new MelsaRixController(recyclerView, false, false, null);
        melsaRix.setItemActionListener(new MelsaRixController.ItemActionListener() {
            @Override
            public void onItemAction(MelsaRixItem item) {
                // The cast works only for magazine items; any other item type would throw
                // ClassCastException.
                final MelsaRixItem.MagazineItem magazineItem = (MelsaRixItem.MagazineItem) item;
                Navigation.openMagazine(getActivity(), magazineItem.getMagazine(), navFrom);
            }
        });
        // Each emission replaces the controller's magazines with those of the first group that has
        // items and a magazine usage type; a null list, or a list with no such group, leaves the
        // earlier content in place.
        section.getSidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups == null) {
                    return;
                }
                for (SidebarGroup sidebarGroup : sidebarGroups) {
                    if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                        // only the first magazine group is shown
                        melsaRix.setMagazines(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                        break;
                    }
                }
            }
        });
        return recyclerView;
    }
}
