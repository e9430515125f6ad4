package flipboard.model

import flipboard.json.JsonObject2

class StoryboardMeta(val remoteid: String?,
                     val details: Details?,
                     val description: String?
) : JsonObject2() {

    /** Bundle TocSection built from the remoteid, the customized title and image and the description */
    fun toTocSection(): TocSection? {
        val remoteid = remoteid
        // Local copy lets the null check smart-cast the property; without a remoteid no section is
        // built.
        return if (remoteid != null) {
            TocSection(remoteid, TocSection.TYPE_BUNDLE).apply {
                title = details?.customizations?.title
                description = this@StoryboardMeta.description
                // The image is wrapped only when a customized image is present; otherwise it stays
                // null.
                image = (details?.customizations?.image?.let { Image(originalURL = it) })
            }
        } else {
            null
        }
    }
}
