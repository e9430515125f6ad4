/*
 * Injection entry point for MagazineSubscriptionFragment, reached from
 * HiltPreferenceFragment.inject through the generated component.
 */
package app.settings;

public interface ComponentCallback {
    void inject(MagazineSubscriptionFragment magazineSubscriptionFragment);
}
