/*
 * Each call wraps the given ApiService in a new ApiFactory.
 */
package api

/**
 * Provides the adder of the device's ids to FLAP requests (binding 15).
 */
object ApiServiceModule {
    @JvmStatic
    fun provide(apiService: ApiService): ApiFactory = ApiFactory(apiService)
}
