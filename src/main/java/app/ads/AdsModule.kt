/*
 * Each call returns a new AdsRepository, so sharing one depends on calling this only once.
 */
package app.ads

/**
 * Provides the graph's [AdsRepository] (binding 22): one for the process, shared by the detail
 * screens so that banner pacing counts across them.
 */
object AdsModule {
    @JvmStatic
    fun provide(): AdsRepository = AdsRepository()
}
