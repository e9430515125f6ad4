package app.ads2

import android.graphics.Typeface
import com.flipboard.data.models.ValidSectionLink

/** Text helpers for item and topic titles, callable from Java. */
object TextUtil {

    /**
     * [text] with its section links made clickable in [linkColor]; see
     * [CharSequence.linkifySectionLinks].
     */
    @JvmStatic
    fun withSectionLinks(
        text: CharSequence,
        links: List<ValidSectionLink>?,
        linkColor: Int,
        typeface: Typeface?,
        allLinks: Boolean,
        onClickLink: ((ValidSectionLink) -> Unit)?,
    ): CharSequence = text.linkifySectionLinks(links, linkColor, typeface, allLinks, null, onClickLink)

    /** A topic title: the title behind the topic header mark; see [CharSequence.buildTopicHeader]. */
    @JvmStatic
    fun toTopicTitle(title: CharSequence): CharSequence = title.buildTopicHeader()

    /** [text] cut to at most [maxLength] characters, ending with an ellipsis when cut. */
    @JvmStatic
    fun ellipsize(text: String, maxLength: Int): String =
        if (text.length <= maxLength) text else text.take((maxLength - 1).coerceAtLeast(0)) + "\u2026"
}
