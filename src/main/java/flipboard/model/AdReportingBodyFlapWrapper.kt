/*
 * Nests an AdReportingBody under a single data property.
 */
package flipboard.model

data class AdReportingBodyFlapWrapper(val data: AdReportingBody)
