/*
 * Wraps one nullable tapToExpand string.
 */
package app.feed.data

class TapToExpand(
    val tapToExpand: String?,
)
