/*
 * Each call wraps the given ApiCache in a new ApiRequestFactory.
 */
package api

/**
 * Provides the adder of the locales to FLAP requests (binding 18).
 */
object ApiCacheModule {
    @JvmStatic
    fun provide(apiCache: ApiCache): ApiRequestFactory = ApiRequestFactory(apiCache)
}
