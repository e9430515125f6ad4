package app.settings;

import androidx.activity.b_2;
import androidx.fragment.app.L_2;
import androidx.fragment.app.M_2;
import androidx.fragment.app.q_2;

import flipboard.preference.FLPreferenceActivity;

/**
 * Listener that refreshes the activity title; every other callback delegates to the interface
 * defaults.
 */
public final class PreferenceActivityCallbacks implements L_2.p_2 {
    public final FLPreferenceActivity activity;

    public PreferenceActivityCallbacks(FLPreferenceActivity fLPreferenceActivity) {
        this.activity = fLPreferenceActivity;
    }

    // The remaining listener callbacks keep their default behavior.
    @Override
    public void a(b_2 event) {
        M_2.c(this, event);
    }

    @Override
    public void b(q_2 fragment, boolean flag) {
        M_2.b(this, fragment, flag);
    }

    @Override
    public void c(q_2 fragment, boolean flag) {
        M_2.d(this, fragment, flag);
    }

    @Override
    public void d() {
        M_2.a(this);
    }

    /**
     * This is the only callback with custom behavior.
     */
    @Override // androidx.fragment.app.L_2.p_2
    public final void e() {
        // Refreshes the title of the held activity whenever this callback fires.
        FLPreferenceActivity.updateTitle(this.activity);
    }
}
