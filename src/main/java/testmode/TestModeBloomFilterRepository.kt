/*
 * Serves bloom filter data from a single filter file that ships in the app's assets, with no
 * network sync. downloadBloomFilters copies that asset into the provider's filter directory. Every
 * other method then checks whether that file exists, or reads it back, to pick its answer. So
 * until a copy succeeds, hasChangedDeals returns true, the cached list is empty and both statuses
 * are PARTIAL.
 */
package testmode

import app.ats.bloom.BloomFilterDownloader
import app.ats.bloom.BloomFilterProvider
import app.ats.bloom.BloomFilterRepository
import app.consent2.copyStreamToFile
import app.consent2.logFine
import app.storage2.ConfigurationStorage
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import java.io.File
import java.io.InputStream

internal class TestModeBloomFilterRepository(
    bloomFilterNetworkProvider: BloomFilterDownloader?,
    bloomFilterCache: BloomFilterRepository,
    configurationStorage: ConfigurationStorage?
) :
    BloomFilterProvider(bloomFilterNetworkProvider, bloomFilterCache, configurationStorage) {

    /**
     * Builds the same directory-plus-file-name path that downloadBloomFilters writes to and
     * getCachedBloomFilters reads, so all three agree on one location.
     */
    private fun hasFilterFile() = File(
        "${networkProvider?.getFilterDirectory()}${File.separator}1000-hashed-binary.filter"
    ).exists()

    /**
     * activeDeals is ignored: a change is reported exactly while the copied file is absent, so the
     * caller keeps asking for a download until one succeeds.
     */
    override suspend fun hasChangedDeals(activeDeals: List<BloomFilterResponse?>?) = !hasFilterFile()

    override suspend fun downloadBloomFilters() {
        var inputStream: InputStream? = null
        try {
            // The asset comes from the configuration storage's context; if any link in that chain
            // is null, inputStream stays null.
            inputStream = configurationStorage?.context?.assets?.open("1000-hashed-binary.filter")
            val file = File(networkProvider?.getFilterDirectory(), "1000-hashed-binary.filter")

            // The directory is created only when it is known to be missing; mkdir creates just the
            // last path level.
            if (networkProvider?.getFilterDirectory()?.exists() == false) {
                networkProvider?.getFilterDirectory()?.mkdir()
            }

            file.copyStreamToFile(inputStream)

        } catch (e: Exception) {
            // Any failure is logged and swallowed, so the caller gets no error and the file may
            // simply remain absent.
            logFine(this, "Error while reading file in test mode: ${e.message}")
        } finally {
            // Closes the asset stream on success and on failure alike.
            inputStream?.close()
        }
    }

    override suspend fun getActiveDealIds(): List<String> {
        // Fixed deal id, the same one used in the entry built by getCachedBloomFilters.
        return listOf("11111")
    }

    override suspend fun getCachedBloomFilters(): List<BloomFilterData> {
        val path =
            "${networkProvider?.getFilterDirectory()}${File.separator}1000-hashed-binary.filter"
        val file = File(path)
        // Returns one entry with fixed metadata pointing at the copied file, or an empty list
        // before any copy exists.
        return if (file.exists()) listOf(
            BloomFilterData(
                "11111",
                file.path,
                "1000-hashed-binary.filter",
                "active",
                1,
                3726935034000,
                "110cced9-926f-4368-b298-824d10bb6277",
                1000,
                780,
                1675712634000,
                0.95,
                "ExampleCo"
            )
        ) else listOf()
    }

    override suspend fun getSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
        return if (hasFilterFile()) BloomFilterSyncStatus.FULL else BloomFilterSyncStatus.PARTIAL
    }

    override suspend fun getDealIdStatus(isOffline: Boolean): DealIDStatus {
        return if (hasFilterFile()) DealIDStatus.FULL else DealIDStatus.PARTIAL
    }
}
