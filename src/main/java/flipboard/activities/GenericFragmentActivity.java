/*
 * Hosts one fragment chosen by an integer type passed in the intent, with an optional toolbar and
 * title. The createIntent helpers pack the title, type, nav source and toolbar style into extras.
 * onCreate builds the fragment for that type, picks a layout, and adds the fragment under the tag
 * "generic_fragment_type" unless a restored one already exists. The same type number also selects
 * the analytics page name.
 */
package flipboard.activities;

import app.meldetor.ui.MeldeTorInstanceSelectorFragment;
import app.drawer.ServicesListFragment;
import mastodon.MastodonConnectFragment;
import app.requestlog.RequestLogFragment;

import app.math.CommonUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import flipboard.core.R;
import flipboard.gui.PinEntryFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.MagazineSectionFragment;
import flipboard.gui.section.SuggestedUsersFragment;

import java.util.List;

/**
 * A generic activity to contain fragments
 */

public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Types in this list (here only 16) get the plain container with no toolbar.
     */
    private static final List<Integer> fragmentIdsWithoutToolbar = CommonUtils.listOf(new Integer[]{16});

    private int fragmentType;

    private Fragment fragment;

    public GenericFragmentActivity() {
        super();
    }

    public static Intent createIntent(Context activity, String title, int fragmentType, String nav_from) {
        // Passes toolbar style 0, which selects the default toolbar layout.
        return createIntentWithToolbarStyle(activity, title, fragmentType, nav_from, 0);
    }

    /** As {@link #createIntentWithToolbarStyle}: the toolbar in the given style. */
    public static Intent createIntent(Context activity, String title, int fragmentType, String nav_from, int toolbarStyleId) {
        return createIntentWithToolbarStyle(activity, title, fragmentType, nav_from, toolbarStyleId);
    }

    /**
     * Only the common extras are set here; onCreate also reads extra_section_id, extra_user_id,
     * extra_service_id or extra_url for some types, and callers add those.
     */
    public static Intent createIntentWithToolbarStyle(Context activity, String title, int fragmentType, String nav_from, int toolbarStyleId) {
        Intent intent = new Intent(activity, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", nav_from);
        intent.putExtra("extra_toolbar_style", toolbarStyleId);
        return intent;
    }

    @Override
    public String getAnalyticsPageName() {
        switch (fragmentType) {
            case 2:
                return "accounts";
            case 3:
                return "request_log";
            case 12:
                return "magazine_empty";
            case 10:
                return "magazine_grid";
            case 5:
                return "suggested_users";
            case 15:
                return "licenses";
            case 18:
                return "pin_validator";
            case 16:
                return "magazine_contributors";
            case 28:
                return "mastodon_connect";
            case 29:
                return "activity_pub_instance_selector";
            case 27:
                return "generic_webview";
            // Any type without a case, including 0, reports unnamed_generic.
            default:
                return "unnamed_generic";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // With no extras at all the activity finishes before super.onCreate runs.
        if (extras == null) {
            // If the extra isn't present then do nothing
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // A missing type defaults to 0, which matches no case below, so fragment stays null and
        // nothing is added.
        fragmentType = extras.getInt("generic_fragment_type", 0);
        final String navFrom = extras.getString("extra_nav_from");

        switch (fragmentType) {
            case 3:
                fragment = new RequestLogFragment();
                break;
            case 2:
                fragment = ServicesListFragment.newInstance(false);
                break;
            case 10:
                fragment = MagazineSectionFragment.newInstance(extras.getString("extra_section_id"), navFrom);
                break;
            case 12:
                fragment = new EmptyMagazineFragment();
                break;
            case 5:
                fragment = SuggestedUsersFragment.newInstance(extras.getString("extra_user_id"), navFrom);
                // Type 5 also turns off auto-rotation.
                autoRotate = false;
                break;
            case 15:
                fragment = LicensesFragment.newInstance();
                break;
            case 18:
                fragment = PinEntryFragment.newInstance();
                break;
            case 16:
                fragment = MagazineContributorsFragment.newInstance(extras.getString("extra_section_id"));
                break;
            case 28:
                fragment = new MastodonConnectFragment();
                break;

            case 29:
                fragment = MeldeTorInstanceSelectorFragment.newInstance(extras.getString("extra_service_id"));
                break;

            case 27:
                String url = extras.getString("extra_url");
                fragment = WebPageFragment.newInstance(url, navFrom);
                break;
        }
        String title = extras.getString("fragment_title");

        FLToolbar toolbar = null;

        if (fragmentIdsWithoutToolbar.contains(fragmentType)) {
            setContentView(R.layout.fragment_container);
        } else {
            int toolbarStyleId = extras.getInt("extra_toolbar_style", 0);
            // A style of 0 selects the standard toolbar layout; any other value selects the
            // background_default layout.
            if (toolbarStyleId == 0) {
                setContentView(R.layout.fragment_container_with_toolbar);
            } else {
                setContentView(R.layout.fragment_container_with_toolbar_background_default);
            }
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            setToolbar(toolbar);

            if (fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }

        // The title is applied only when a toolbar exists, so type 16 never shows it.
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }

        // After recreation the fragment manager already holds a fragment under the tag. Reusing it
        // avoids adding a second copy, and the freshly built fragment is discarded.
        Fragment restored = savedInstanceState != null ? getSupportFragmentManager().findFragmentByTag("generic_fragment_type") : null;
        if (restored != null) {
            fragment = restored;
            fragment.setUserVisibleHint(true);
        } else if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "generic_fragment_type").commit();
            fragment.setUserVisibleHint(true);
        }
    }

    /**
     * Overridden to force fragment visibility to false
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stays null when the type matched no case and nothing was restored.
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }
}
