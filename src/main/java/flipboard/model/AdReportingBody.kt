/*
 * Ad details for reporting, with a wrapper that nests this same instance under data.
 */
package flipboard.model

data class AdReportingBody(
    val title: String?,
    val description: String?,
    val advertiser: String?,
    val network: String?,
    val imageURL: String?,
    val clickURL: String?,
    val impressionURL: String?,
    val flintAdId: String?,
    val flintOrderId: String?,
    val gamUnitId: String?,
) {
    /**
     * It is not a constructor property, so equals, hashCode and copy ignore it, and it is
     * transient so field serializers skip it.
     */
    @Transient
    val wrapper = AdReportingBodyFlapWrapper(this)
}
