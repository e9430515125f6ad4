package flipboard.model

/**
 * Opens with the button only for a listed source domain whose host is not an excluded subdomain; a
 * domain absent from domains never matches.
 */
data class ButtonDomainConfig(
    val domains: List<String> = emptyList(),
    private val excludeParams: List<String> = emptyList(),
    private val excludeSubdomains: List<String> = emptyList(),
    private val excludeParamsExceptions: Map<String, List<String>> = emptyMap(),
    val pubRefParam: String? = null,
    val pubRefMapping: Map<String, String> = emptyMap(),
    val requireDisclaimer: Boolean = false,
) {

    /**
     * Checks if a url domain and request parameters match configuration and whether a URL should open with
     * the button.
     *
     * @param sourceDomain The organization domain.
     * @param hostName The host name of the URL.
     * @param queryParameters And optionally the query parameters with values.
     *
     * @return True if the parameters match the config.
     */
    fun shouldOpenWithButton(
        sourceDomain: String,
        hostName: String,
        queryParameters: Map<String, Collection<String>> = emptyMap()
    ) =
        domains.contains(sourceDomain)
            && !excludeSubdomains.contains(hostName)
            && !queryParameters.any { queryParameter ->
            val exceptionValues = excludeParamsExceptions[queryParameter.key]
            // A query parameter blocks the button only when its key is excluded and none of its
            // values appear in that key's exception list; for example, key "ref" with values ["a"]
            // is allowed if the exceptions for "ref" contain "a".
            excludeParams.contains(queryParameter.key) &&
                (exceptionValues == null || queryParameter.value.all { !exceptionValues.contains(it) })
        }

    companion object {
        /**
         * Key used in pubRefMapping when no specific entry applies.
         */
        const val PUB_REF_FALLBACK_KEY = "*"
    }
}
