package flipboard.model

class SectionPageTemplate @JvmOverloads constructor(
        val name: String,
        val description: String,
        val types: List<String>,
        val minWidthDp: Int = 0,
        val minHeightDp: Int = 0,
        val maxWidthDp: Int = Int.MAX_VALUE,
        val maxHeightDp: Int = Int.MAX_VALUE,
        /**
         * Max frequency for this template.
         *
         * 0 by default.
         */
        val maxFrequency: Float = 0f,
        val areas: List<Area>,
        val areasLandscape: List<Area>? = null,
        val allowedAsFirstPage: Boolean = false,
        val allowedAsFirstPageForPriorityOrdered: Boolean = false,
        val tweetList: Boolean = false,
        val allowOverlayLogo: Boolean = false,
        /** The landscape areas of the app's built-in templates (the server's come in [areasLandscape]). */
        landscapeAreas: List<Area>? = null,
        /** One of the built-in templates tried first when a page is laid out. */
        val isPrimaryTemplate: Boolean = false,
        /** The template used when no other fits. */
        val isDefaultTemplate: Boolean = false,
        /** The last cell may grow over the space that the other cells leave. */
        val allowBigLastCell: Boolean = false,
        /** The bottom cell stretches to the page's bottom edge. */
        val stretchBottomCell: Boolean = false,
        /** In landscape, the share of the page's width that one column takes (0 when not given). */
        val landscapeColumnsRatio: Float = 0f
) {
    private val builtInLandscapeAreas: List<Area>? = landscapeAreas

    /** Read on each call: templates parsed from the server's JSON only have [areasLandscape]. */
    private val landscapeAreaList: List<Area>?
        get() = areasLandscape ?: builtInLandscapeAreas

    /**
     * Counts portrait areas only, even when areasLandscape has a different size.
     */
    val numberOfItems: Int
        get() = areas.size

    fun isAllowedAsFirstPage(isPriorityOrdered: Boolean): Boolean {
        // Precedence is (allowedAsFirstPage && !isPriorityOrdered) ||
        // allowedAsFirstPageForPriorityOrdered, so the priority-ordered flag alone allows a first
        // page in both modes.
        return allowedAsFirstPage && !isPriorityOrdered || allowedAsFirstPageForPriorityOrdered
    }

    fun getAreas(portrait: Boolean): List<Area> {
        // Falls back to the portrait areas when no landscape set is given, so callers always get a
        // non-null list.
        return if (portrait) areas else landscapeAreaList ?: areas
    }

    /**
     * Coordinates are given for portrait; in landscape each getter swaps x with y and width with
     * height unless landscapeArea is set.
     */
    class Area(
            val x: Float,
            val y: Float,
            val width: Float,
            val height: Float,
            val fullBleedPortrait: Boolean = false,
            val fullBleedLandscape: Boolean = false,
            /**
             * If landscapeArea = true, the area position and size are used as given in both
             * orientations instead of being swapped in landscape.
             */
            val landscapeArea: Boolean = false
    ) {

        fun getX(portrait: Boolean): Float {
            // Example: an area at x=0.25, y=0.5 reports x=0.5 in landscape when landscapeArea is
            // false.
            return if (portrait || landscapeArea) x else y
        }

        fun getY(portrait: Boolean): Float {
            return if (portrait || landscapeArea) y else x
        }

        fun getWidth(portrait: Boolean): Float {
            return if (portrait || landscapeArea) width else height
        }

        fun getHeight(portrait: Boolean): Float {
            return if (portrait || landscapeArea) height else width
        }
    }
}
