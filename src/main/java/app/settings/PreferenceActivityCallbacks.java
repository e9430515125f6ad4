/*
 * Listens for back-stack changes on behalf of an FLPreferenceActivity. Only onBackStackChanged
 * does work: it passes the stored activity to the static FLPreferenceActivity.updateTitle.
 */
package app.settings;

import androidx.activity.BackEventCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import flipboard.preference.FLPreferenceActivity;

public final class PreferenceActivityCallbacks implements FragmentManager.OnBackStackChangedListener {
    /**
     * The activity handed to updateTitle on each change. The listener keeps a strong reference to
     * it for as long as the listener is registered.
     */
    public final FLPreferenceActivity activity;

    public PreferenceActivityCallbacks(FLPreferenceActivity fLPreferenceActivity) {
        this.activity = fLPreferenceActivity;
    }

    // The remaining listener callbacks keep their default behavior.
    @Override
    public void onBackStackChangeProgressed(BackEventCompat event) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeProgressed(event);
    }

    @Override
    public void onBackStackChangeCommitted(Fragment fragment, boolean flag) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCommitted(fragment, flag);
    }

    @Override
    public void onBackStackChangeStarted(Fragment fragment, boolean flag) {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeStarted(fragment, flag);
    }

    @Override
    public void onBackStackChangeCancelled() {
        FragmentManager.OnBackStackChangedListener.super.onBackStackChangeCancelled();
    }

    /**
     * Runs after a back-stack change has been applied, not while a predictive back gesture is
     * still in progress, so updateTitle sees the settled stack.
     */
    @Override // androidx.fragment.app.FragmentManager.OnBackStackChangedListener
    public final void onBackStackChanged() {
        FLPreferenceActivity.updateTitle(this.activity);
    }
}
