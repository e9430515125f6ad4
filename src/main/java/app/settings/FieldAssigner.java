/*
 * Static helper that stores a DataSource in a PushNotificationsFragment's magazineRepository
 * field, replacing any earlier value.
 */
package app.settings;

import app.magazine.DataSource;

public final class FieldAssigner {
    public static void setComponentField(PushNotificationsFragment pushNotificationsFragment, DataSource dataSource) {
        pushNotificationsFragment.magazineRepository = dataSource;
    }
}
