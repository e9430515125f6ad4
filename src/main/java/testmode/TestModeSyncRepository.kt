/*
 * Configuration state that passes its dependencies to the base class unchanged and reports sync as
 * off.
 */
package testmode

import ats.helper.AtsConfigState
import app.consent.ConsentStorage
import app.network.BaseUrl
import app.storage2.ConfigurationStorage

internal class TestModeSyncRepository(
    retrofitClient: BaseUrl,
    configurationStorage: ConfigurationStorage?,
    sharedPrefs: ConsentStorage?
) :
    AtsConfigState(retrofitClient, configurationStorage, sharedPrefs) {
    /**
     * Always false, whatever the stored configuration.
     */
    override suspend fun isSyncEnabled(): Boolean {
        return false
    }
}
