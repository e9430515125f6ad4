/*
 * Builds a space header from code, in a vertical layout with 16dp padding. bindSpace clears the
 * view and adds the title, the optional description, an optional info link and one row per action,
 * so binding again replaces the content. The info link calls the fragment callback, and the action
 * rows call the Kotlin function.
 */
package spaces;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipboard.data.models.ValidSectionLink;

import java.util.List;

import flipboard.core.R;
import flipboard.service.Section;
import flipboard.space.SectionFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The header of a space (a section shown as a space): its title and description, a link to the
 * space's info section, and one button for each of the space's actions.
 */
public class SpaceHeaderView extends LinearLayout {

    public SpaceHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int space = dp(16);
        setPadding(space, space, space, space);
    }

    /**
     * The cast drops any fraction, so a value such as 10.5 pixels becomes 10.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Shows the space. infoSection, when there is one, opens through the callback; an action opens
     * through onActionCallback.
     */
    public void bindSpace(Section section, final Section infoSection, String description, List<ValidSectionLink> actions,
                          final SectionFragment.Callback callback, final Function1<ValidSectionLink, Unit> onActionCallback) {
        // Clears views from any earlier bind, so calling this again does not stack rows.
        removeAllViews();
        Context context = getContext();

        TextView titleView = new TextView(context);
        titleView.setText(section.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addView(titleView);

        // A null or empty description adds no row.
        if (!TextUtils.isEmpty(description)) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setPadding(0, dp(8), 0, 0);
            addView(descriptionView);
        }

        // The info link needs both a section and a callback. Without either, no link is shown.
        if (infoSection != null && callback != null) {
            TextView infoView = new TextView(context);
            infoView.setText(R.string.about_vc_title);
            infoView.setPadding(0, dp(8), 0, dp(8));
            infoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.openSection(infoSection);
                }
            });
            addView(infoView);
        }

        if (actions != null && onActionCallback != null) {
            // Rows follow the order of the list. A null list or a null callback adds none.
            for (final ValidSectionLink action : actions) {
                TextView actionView = new TextView(context);
                actionView.setText(action.getTitle());
                actionView.setPadding(0, dp(8), 0, dp(8));
                actionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionCallback.invoke(action);
                    }
                });
                addView(actionView);
            }
        }
    }
}
