/*
 * Writes the given AdsRepository into a DetailActivity's adsRepository field, replacing the
 * previous value.
 */
package flipboard.activities;

import app.ads.AdsRepository;

public final class DetailActivityFields {
    public static void setGlobalState(DetailActivity instance, AdsRepository globalState) {
        instance.adsRepository = globalState;
    }
}
