/*
 * Injection entry point for PushNotificationsFragment, reached from
 * HiltPreferenceFragmentAlt.inject through the generated component.
 */
package app.settings;

public interface ComponentInjector {
    void inject(PushNotificationsFragment pushNotificationsFragment);
}
