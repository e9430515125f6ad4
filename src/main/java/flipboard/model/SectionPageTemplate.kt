package flipboard.model

class SectionPageTemplate(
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
        val allowOverlayLogo: Boolean = false
) {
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
        return if (portrait || areasLandscape == null) areas else areasLandscape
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
