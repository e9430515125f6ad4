/*
 * Shows a fixed empty-magazine layout. The view is inflated with the container for layout
 * parameters but is not attached to it, so the fragment framework attaches it.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.core.R;

public class EmptyMagazineFragment extends FlipboardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_magazine, container, false);
    }
}
