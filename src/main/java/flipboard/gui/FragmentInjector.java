/*
 * Single-method contract through which a MagazineInfoDialog receives its dependencies.
 */
package flipboard.gui;

/**
 * Implemented by the fragment component to inject a MagazineInfoDialog; called from
 * InjectableFragment.inject.
 */
public interface FragmentInjector {
    void inject(MagazineInfoDialog magazineInfoDialog);
}
