/*
 * Banner sizes in dp, with a lookup by width and height. The leading underscore lets the names
 * start with digits.
 */
package app.ads

/** The banner ad sizes the app requests, in dp. */
enum class BannerSize(val width: Int, val height: Int) {
    _1x1(1, 1),
    _320x50(320, 50),
    _300x250(300, 250),
    _300x600(300, 600),
    _360x470(360, 470);

    /**
     * For example, fromSize(300, 250) gives _300x250, and fromSize(728, 90) gives null.
     */
    companion object {
        /** The size with these dimensions, or null when the app does not use it. */
        @JvmStatic
        fun fromSize(width: Int, height: Int): BannerSize? = entries.firstOrNull { it.width == width && it.height == height }
    }
}
