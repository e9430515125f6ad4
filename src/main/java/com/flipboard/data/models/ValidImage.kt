/*
 * An immutable image model. getBestFitUrl chooses a rendition by comparing the needed pixels with
 * each rendition's nominal size. The URL getters fall back from the original down to small, and
 * the size helpers treat 0 as an unknown dimension. equals and hashCode are written by hand
 * because a data class would compare the IntArray of colours by reference.
 */
package com.flipboard.data.models

import android.graphics.PointF
import kotlin.math.max

/**
 * An image that has passed validation: its renditions by size (small about 240px, medium 500px,
 * large 1024px, then xlarge and the original), its original size and what its hints said
 * (dominant colours, full-bleed, still, focus point, no-crop).
 */
data class ValidImage(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val attribution: String? = null,
    val canSaveImage: Boolean = true,
    val dominantColors: IntArray = IntArray(0),
    val canShowFullBleed: Boolean = true,
    val isStill: Boolean = false,
    val focus: PointF? = null,
    val noCrop: Boolean = false,
) {
    /** An image known only by one URL, used for every size. */
    constructor(url: String?) : this(originalURL = url, largeURL = url)

    /** Renditions from smallest to largest, with the longest side each stands for. */
    private val renditions: List<Pair<String, Int>>
        get() = listOfNotNull(
            smallURL?.let { it to MAX_SMALL },
            mediumURL?.let { it to MAX_MEDIUM },
            largeURL?.let { it to MAX_LARGE },
            xlargeURL?.let { it to Int.MAX_VALUE - 1 },
            originalURL?.let { it to Int.MAX_VALUE },
        )

    /** The image's address at its largest rendition. */
    val url: String?
        get() = largestUrl

    /**
     * Falls back from the original to small, so an image with only a medium URL still has an
     * address. It is null only when all five URLs are null.
     */
    val largestUrl: String?
        get() = originalURL ?: xlargeURL ?: largeURL ?: mediumURL ?: smallURL

    val colors: IntArray
        get() = dominantColors

    /** The focus point as fractions of the size; the centre when the hints gave none. */
    val focusPoint: PointF
        get() = focus ?: PointF(0.5f, 0.5f)

    /** No rendition to load: shown as a placeholder. */
    val isPlaceholder: Boolean
        get() = largestUrl == null

    val width: Int
        get() = originalWidth

    val height: Int
        get() = originalHeight

    fun width(): Int = originalWidth

    fun height(): Int = originalHeight

    /**
     * Both sides must be positive; 0 is the default when no size was given.
     */
    fun hasDimensions(): Boolean = originalWidth > 0 && originalHeight > 0

    /**
     * Width over height, for example 1200 x 800 gives 1.5. The result is 0 when the height is not
     * positive, instead of dividing by zero.
     */
    fun aspectRatio(): Float = if (originalHeight > 0) originalWidth.toFloat() / originalHeight else 0f

    /** Wider than tall. */
    val isWide: Boolean
        get() = hasDimensions() && originalWidth > originalHeight

    /** Shown whole (not cropped) when its hints say so or it may not go full bleed. */
    val isFitCenter: Boolean
        get() = noCrop || !canShowFullBleed

    /**
     * The smallest rendition big enough for a view of [width] x [height] pixels on a screen of
     * [xdpi] x [ydpi]; above MAX_PPI the needed pixels are scaled down, since more detail does
     * not show. Falls back to the largest rendition.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String? {
        // Example: a 1080 x 600 view on a 420 dpi screen needs 1080 * 210 / 420 = 540 by 300, so
        // 540. Small (240) and medium (500) are too small, so large (1024) is picked when present.
        // At or below 210 dpi the view size is used unchanged.
        val neededWidth = if (xdpi > MAX_PPI) width * MAX_PPI / xdpi else width.toFloat()
        val neededHeight = if (ydpi > MAX_PPI) height * MAX_PPI / ydpi else height.toFloat()
        val needed = max(neededWidth, neededHeight)
        // Renditions run from small to original with missing URLs left out, so the first that fits
        // is the smallest. xlarge and the original always fit when present. The fallback applies
        // only when no listed rendition is big enough, and it is null for a placeholder.
        return renditions.firstOrNull { it.second >= needed }?.first ?: largestUrl
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValidImage) return false
        // dominantColors is compared by content; every other field is compared by value.
        return originalURL == other.originalURL && smallURL == other.smallURL &&
            mediumURL == other.mediumURL && largeURL == other.largeURL && xlargeURL == other.xlargeURL &&
            originalWidth == other.originalWidth && originalHeight == other.originalHeight &&
            attribution == other.attribution && canSaveImage == other.canSaveImage &&
            dominantColors.contentEquals(other.dominantColors) && canShowFullBleed == other.canShowFullBleed &&
            isStill == other.isStill && focus == other.focus && noCrop == other.noCrop
    }

    override fun hashCode(): Int {
        // Built only from largestUrl, the size and the colours' content. Images that are equal by
        // equals share all of these, so equal images always hash alike.
        var result = largestUrl?.hashCode() ?: 0
        result = 31 * result + originalWidth
        result = 31 * result + originalHeight
        result = 31 * result + dominantColors.contentHashCode()
        return result
    }

    /**
     * create fills originalURL and largeURL from imageUrl only where they are null. For example,
     * imageUrl "x" with only largeURL "y" yields original "x" and large "y".
     */
    companion object {
        /**
         * Nominal longest side, in pixels, of each rendition. renditions counts xlarge and the
         * original as larger than any need.
         */
        private const val MAX_SMALL = 240
        private const val MAX_MEDIUM = 500
        private const val MAX_LARGE = 1024

        /** Above this density an image needs no more pixels. */
        private const val MAX_PPI = 210f

        /**
         * Builds an image from what a response gave; [imageUrl] alone stands for an image known
         * by one URL.
         */
        @JvmStatic
        fun create(
            originalURL: String? = null,
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalWidth: Int = 0,
            originalHeight: Int = 0,
            attribution: String? = null,
            canSaveImage: Boolean = true,
            dominantColors: IntArray = IntArray(0),
            canShowFullBleed: Boolean = true,
            isStill: Boolean = false,
            focus: PointF? = null,
            noCrop: Boolean = false,
            imageUrl: String? = null,
        ): ValidImage = ValidImage(
            originalURL ?: imageUrl, smallURL, mediumURL, largeURL ?: imageUrl, xlargeURL,
            originalWidth, originalHeight, attribution, canSaveImage, dominantColors,
            canShowFullBleed, isStill, focus, noCrop
        )
    }
}
