/*
 * Static helper that stores a DataSource in a MagazineSubscriptionFragment's magazineRepository
 * field, overwriting any earlier value.
 */
package app.settings;

import app.magazine.DataSource;

public final class ComponentFieldSetter {

    public static void setComponentField(MagazineSubscriptionFragment magazineSubscriptionFragment, DataSource dataSource) {
        magazineSubscriptionFragment.magazineRepository = dataSource;
    }
}
