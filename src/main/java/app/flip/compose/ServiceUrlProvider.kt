package app.flip.compose

/**
 * Provides URLs for services
 */
interface ServiceUrlProvider {

    /**
     * Get the URL for a given serviceId
     */
    fun serviceUrlFor(serviceId: String): String?
}
