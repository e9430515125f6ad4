/*
 * Fixed set of report reasons. Renaming an entry changes the value that reports send.
 */
package ads.reporting

/**
 * Why the user reports an ad, as offered in the report sheet; the name is what the report sends.
 */
@Suppress("EnumEntryName")
enum class AdReportReason {
    deceptive,
    broken,
    irrelevant,
    inappropriate,
    fake
}
