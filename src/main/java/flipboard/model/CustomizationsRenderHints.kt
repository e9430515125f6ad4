/*
 * Render hints for a customized item: size, style, autoplay, page span, overlays, gallery layout
 * and click-out buttons.
 */
package flipboard.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName as StyleName

/**
 * Only overlays and galleryLayout are var and can be reassigned after construction; the rest are
 * read-only.
 */
class CustomizationsRenderHints(
    val size: Size?,
    val numbered: Boolean = false,
    val style: String?,
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: List<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    val galleryId: String?,
    var galleryLayout: List<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?,
    val prefersNeutralBackgroundColor: Boolean = false

) : JsonObject2() {
    companion object {
        const val STYLE_INTRO = "intro"
    }

    /**
     * SerializedName, imported as StyleName, maps the JSON strings small, medium and large to
     * these constants.
     */
    enum class Size {
        @StyleName("small")
        Small,

        @StyleName("medium")
        Medium,

        @StyleName("large")
        Large
    }


}
