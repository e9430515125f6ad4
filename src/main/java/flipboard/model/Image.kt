package flipboard.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import app.math.DisplayUtils
import flipboard.json.JsonObject2
import kotlin.math.roundToInt

data class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val videoURL: String? = null,
    var original_width: Int = 0,
    var original_height: Int = 0,
    var original_hints: String? = null,
    var original_features: String? = null,
    var attribution: String? = null,
    var canSaveImage: Boolean = true
) : JsonObject2() {

    @Transient
    var drawable: Drawable? = null
    @Transient
    private var parsedFocus: PointF? = null

    @Transient
    private var scaledDimensionsCalculated = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    enum class Size {
        NA,
        S,
        M,
        L,
        XL
    }

    /**
     * List of available images (url to size pair), ordered by size from smallest to largest. Only
     * available images are included (those with non-null, parseable urls).
     */
    @delegate:Transient
    private val sortedAvailableImages by lazy {
        // A URL is kept only when toHttpUrlOrNull returns non-null for it, so unparseable URLs never reach
        // the size lookups.
        fun wrap(url: String?, size: Size): Pair<String, Size>? =
            url?.run { if (this.toHttpUrlOrNull() != null) this to size else null }

        listOfNotNull(
            wrap(smallURL, Size.S),
            wrap(mediumURL, Size.M),
            wrap(largeURL, Size.L),
            wrap(xlargeURL, Size.XL)
        )
    }

    @delegate:Transient
    val dominantColors: IntArray by lazy {
        // Without a "domcolor-" hint the result is an empty array, not null.
        val start = original_hints?.indexOf("domcolor-") ?: -1
        if (start > -1) {
            // We found dominant color hints
            // Look for the first comma after domcolor-
            var end = original_hints!!.indexOf(",", start)
            if (end == -1) {
                // We couldn't find the comma; assume it's to the end of the string.
                end = original_hints!!.length
            }
            // Pull out everything after domcolor-
            val hex = original_hints!!.substring(start + "domcolor-".length, end)
            // Split that hex string based on hyphens
            val colors = hex.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val colorsToInts = IntArray(colors.size)
            for (i in colors.indices) {
                // Color.parseColor throws IllegalArgumentException on a malformed piece; then no
                // dominant colors are returned.
                colorsToInts[i] = try {
                    Color.parseColor("#" + colors[i])
                } catch (e: IllegalArgumentException) {
                    return@lazy IntArray(0)
                }
            }

            colorsToInts
        } else {
            IntArray(0)
        }
    }

    @delegate:Transient
    val backgroundColorHint: Int? by lazy {
        // Takes the second "-" separated piece of the first hint starting with "backgroundcolor";
        // a missing piece or bad color gives null.
        getHint("backgroundcolor")
            ?.split('-')
            ?.getOrNull(1)
            ?.let {
                try {
                    Color.parseColor("#$it")
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
    }

    private fun getHint(hintName: String) = original_hints?.run {
        // Matches by prefix, so a longer hint name sharing the same start would also match.
        split(',').find { it.startsWith(hintName) }
    }

    /**
     * Computes the pixel dimensions of the small, medium and large renditions, scaled down from
     * the original dimensions so that each fits within its maximum dimension.
     */
    private fun initScaledDimensions() {
        // With original_width or original_height 0 the division gives Infinity, so min picks the
        // other axis; with both 0 the scale is Infinity and the original zero size is kept.
        val wScaleSmall = MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width
        val hScaleSmall = MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height
        val scaleSmall = Math.min(wScaleSmall, hScaleSmall)
        // A scale of 1 or more means the original already fits, so it is never scaled up. Example:
        // 480x320 gives min(0.5, 0.75) = 0.5, so small is 240x160.
        if (scaleSmall >= 1) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * scaleSmall).roundToInt()
            smallHeight = (original_height * scaleSmall).roundToInt()
        }

        val wScaleMedium = MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width
        val hScaleMedium = MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height
        val scaleMedium = Math.min(wScaleMedium, hScaleMedium)
        if (scaleMedium >= 1) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * scaleMedium).roundToInt()
            mediumHeight = (original_height * scaleMedium).roundToInt()
        }

        val wScaleLarge = MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width
        val hScaleLarge = MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height
        val scaleLarge = Math.min(wScaleLarge, hScaleLarge)
        if (scaleLarge >= 1) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * scaleLarge).roundToInt()
            largeHeight = (original_height * scaleLarge).roundToInt()
        }

        scaledDimensionsCalculated = true
    }

    /**
     * Sizes other than S, M and L (XL or NA) are always treated as large enough, so XL is accepted
     * whenever it is reached.
     */
    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        // Compute density of an acceptable image this large on current screen.
        val metrics = DisplayUtils.displayMetrics
        val dpi_x = metrics.xdpi
        val dpi_y = metrics.ydpi
        // The required density is capped at MAXIMUM_REQUIRED_PPI.
        val requiredHeightPx = (desiredHeight / dpi_y * Math.min(MAXIMUM_REQUIRED_PPI, dpi_y)).toInt()
        val requiredWidthPx = (desiredWidth / dpi_x * Math.min(MAXIMUM_REQUIRED_PPI, dpi_x)).toInt()

        return when (size) {
            Size.S -> smallWidth >= requiredWidthPx && smallHeight >= requiredHeightPx
            Size.M -> mediumWidth >= requiredWidthPx && mediumHeight >= requiredHeightPx
            Size.L -> largeWidth >= requiredWidthPx && largeHeight >= requiredHeightPx
            else -> true
        }
    }

    private fun largestAvailableSize() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    fun aspectRatio() = if (original_width > 0 && original_height > 0) (original_width * 1f) / original_height else 0f

    /**
     * Matches substrings anywhere in the hints, so any hint text containing these words blocks
     * full bleed.
     */
    fun canShowFullBleed() = original_hints == null ||
        !(original_hints!!.contains("graphic") || original_hints!!.contains("tiny") || original_hints!!.contains("nocrop"))

    /**
     * Relies on the enum declaration order NA < S < M < L < XL.
     */
    fun canShowOnCover() = largestAvailableSize() > Size.S

    fun getSmallestUrl() = smallestAvailableUrl

    /**
     * Walks from smallest to largest and returns the first rendition large enough; if none is,
     * falls back to the largest available URL, or null when none parse.
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int) = sortedAvailableImages
        .firstOrNull { isSizeLargeEnough(it.second, desiredWidth, desiredHeight) }?.first
        ?: largestAvailableUrl

    val focus: PointF? get() {
        // The parsed focus is cached, but a missing or malformed hint is parsed again on every
        // call.
        return parsedFocus ?: run {
            val hints = original_hints ?: return@run null
            val index = hints.indexOf("focus-")
            if (index >= 0) {
                try {
                    // 6 is the length of "focus-"; the hint has the form focus-X-Y, and X and Y
                    // are divided by the original size to give fractions.
                    val xMarker = index + 6
                    // If no '-' follows, xEnd is -1 and substring throws
                    // StringIndexOutOfBoundsException, which is caught below.
                    val xEnd = hints.indexOf('-', xMarker)
                    val yMarker = xEnd + 1
                    val yEnd = hints.indexOf(',', yMarker).takeUnless { it < 0 } ?: hints.length
                    val x = Integer.valueOf(hints.substring(xMarker, xEnd)).toFloat()
                    val y = Integer.valueOf(hints.substring(yMarker, yEnd)).toFloat()
                    parsedFocus = PointF(x / original_width, y / original_height)
                } catch (e: NumberFormatException) {
                    // Malformed focus hint; leave the focus unset.
                } catch (e: IndexOutOfBoundsException) {
                    // Malformed focus hint; leave the focus unset.
                }
            }
            parsedFocus
        }
    }

    /**
     * Prefers medium, then large, then small, then original, without checking that the URL parses.
     */
    val image: String?
        get() = (mediumURL ?: largeURL) ?: (smallURL ?: originalURL)

    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    /**
     * Int multiplication can overflow for very large dimensions.
     */
    val numPixels: Int
        get() = original_width * original_height

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    /** [smallestAvailableUrl], for Kotlin callers that call its Java getter. */
    @JvmName("getSmallestAvailableUrlValue")
    fun getSmallestAvailableUrl(): String? = smallestAvailableUrl

    fun hasValidDimensions() = original_width > 0 && original_height > 0

    fun hasValidUrl() = sortedAvailableImages.isNotEmpty()

    fun isGraphic() = original_hints != null && original_hints!!.contains("graphic")

    fun isStill() = original_hints != null && original_hints!!.contains("still")

    /**
     * A placeholder with a drawable counts as valid even with no URLs.
     */
    fun isValid() = hasValidUrl() || drawable != null

    /** [isValid], for Kotlin callers that read it as a property. */
    val isValid: Boolean
        @JvmName("isValidProperty")
        get() = isValid()

    fun noCrop() = original_hints != null && original_hints!!.contains("nocrop")

    companion object {

        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024

        /**
         * Maximum pixel density required for an image.
         */
        private const val MAXIMUM_REQUIRED_PPI = 210.0f

        private const val PLACEHOLDER_WIDTH = 1920
        private const val PLACEHOLDER_HEIGHT = 1440

        /**
         * Creates an image placeholder whose dimensions match the default placeholder.
         *
         * This consists of a drawable with a grey-colored background.
         */
        fun createPlaceholder() = Image(original_width = PLACEHOLDER_WIDTH,
            original_height = PLACEHOLDER_HEIGHT
        ).apply {
            // Bounds and intrinsic size match the placeholder dimensions so layout sees the same
            // size as original_width and original_height.
            drawable = ShapeDrawable(RectShape()).apply {
                paint.color = Color.GRAY
                bounds = Rect(0, 0, PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT)
                setIntrinsicWidth(PLACEHOLDER_WIDTH)
                setIntrinsicHeight(PLACEHOLDER_HEIGHT)
            }
        }
    }
}
