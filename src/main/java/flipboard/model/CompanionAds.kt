package flipboard.model

import flipboard.json.JsonObject2

class CompanionAds(val companion_ad: Ad?) : JsonObject2() {
    private var index: Int = 0

    /**
     * Some values are exceptions
     * <br></br>-1 to insert an item after a promoted item
     * <br></br>-2 to insert an item before a promoted item
     * <br></br>-3 for the last item in a carousel
     */
    fun getIndex(): Int = if (index > 0) index - 1 else index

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
        return getIndex() == INDEX_BEFORE_PROMOTED_ITEM || getIndex() == INDEX_AFTER_PROMOTED_ITEM
    }
}
