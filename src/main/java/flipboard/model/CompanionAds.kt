package flipboard.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

class CompanionAds(val companion_ad: Ad?) : JsonObject2() {
    @SerializedName("index") private var rawIndex: Int = 0

    /**
     * Some values are exceptions
     * <br></br>-1 to insert an item after a promoted item
     * <br></br>-2 to insert an item before a promoted item
     * <br></br>-3 for the last item in a carousel
     */
    val index: Int get() = if (rawIndex > 0) rawIndex - 1 else rawIndex

    companion object {
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }

    /**
     * Only the promoted-item markers place an ad outside a carousel; the last-carousel-item marker
     * does not.
     */
    fun isOutsideCarousel(): Boolean {
        return index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM
    }
}
