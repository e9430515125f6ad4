/*
 * Lists the static files StaticFileCache fetches, each with an optional bundled fallback.
 */
package flipboard.service

enum class StaticFileInfo(
    val filename: String,
    val bundledAssetPath: String?,
    val extraParams: Map<String, Any>?,
) {

    CONTENT_GUIDE("contentGuide.json", null, mapOf("tv" to 1)),
}
