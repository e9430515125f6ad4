/*
 * Builds lookups of services from services.json, keyed by id and by content domain. It parses once
 * at first use, then again each time the fetcher reports ready. Services with an excluded id, or
 * failing the minimum-version check, are left out of both maps.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import flipboard.json.Json
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import utils.VersionUtil

object ServiceConfigRegistry {

    /**
     * Both maps stay null until a parse succeeds, and the public getters return empty maps
     * meanwhile.
     */
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByContentDomain: Map<String, ConfigService>? = null
    private val excludedServiceIds = listOf("apple", "facebook", "googleplus")

    // Empty until services.json has been parsed.
    @JvmStatic
    val servicesByIdMap: Map<String, ConfigService> get() = servicesById ?: mapOf()

    @JvmStatic
    val servicesByContentDomainMap: Map<String, ConfigService> get() = servicesByContentDomain ?: mapOf()

    init {
        val fileCache = FlipboardManager.instance.getOrCreateFetcher("services.json")

        parseServices(fileCache)

        // The subscription runs after the first parse, so each later update replaces the maps.
        fileCache.observeReady().doOnNext(ServicesLoadCallback).subscribe()
    }

    private fun parseServices(fileCache: RemoteFileCache) {
        fileCache.readBytes()?.let { bytes ->
            Json.fromBytesAs(bytes, ConfigServices::class.java)?.let {
                val newServicesById = mutableMapOf<String, ConfigService>()
                val newServicesByContentDomain = mutableMapOf<String, ConfigService>()

                it.services.forEach { service ->
                    if (isServiceAllowed(service)) {
                        newServicesById[service.id] = service
                        // When two services share a content domain, the later one in the file
                        // wins.
                        service.contentDomainURLs?.forEach { newServicesByContentDomain[it] = service }
                    }
                }

                // Each map is replaced whole. An unreadable file or failed parse leaves the
                // previous maps in place.
                servicesById = newServicesById
                servicesByContentDomain = newServicesByContentDomain
            }
        }
    }

    @JvmStatic
    fun isServiceAllowed(configService: ConfigService): Boolean {
        val minAndroidVersion = configService.minAndroidVersion

        if (excludedServiceIds.contains(configService.id)) {
            return false
        }

        if (minAndroidVersion != null) {
            // Services declaring a minimum version are allowed only if the check against the fixed
            // version string passes. Those without one are allowed.
            return VersionUtil.isVersionAtLeast("4.3.37", minAndroidVersion)
        }
        return true
    }

    private object ServicesLoadCallback : Consumer<RemoteFileCache> {

        override fun accept(fileCache: RemoteFileCache) = parseServices(fileCache)
    }
}
