/*
 * Builds the styled text shown around feed items: bylines, attribution domains, topic and hashtag
 * headers, compact counts and clickable section links. Most builders return null when a required
 * piece is missing, not an empty string. Section links go through one core routine, the
 * CharSequence.linkifySectionLinks extension. buildAuthorByline and linkifyFeedSectionLinks
 * convert their links to ValidSectionLink and call it, and the plain-call overload wraps it to add
 * background highlights. Span helpers produce Android spanned text for views, while
 * toFormattedTopicTitle builds a Compose AnnotatedString with the same topic-title look.
 */
package app.ads2

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import androidx.compose.ui.text.font.FontWeight

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.util.Linkify
import android.util.Patterns
import android.view.View
import android.widget.TextView

import com.flipboard.data.models.ValidSectionLink

import flipboard.model.Contributor

import app.math.RxUtils
import app.math.StringFormatter

import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager

import java.util.Locale

import androidx.compose.ui.graphics.Color

import app.typography.Typography

fun FeedItem.buildAuthorByline(
    context: Context,
    linkColor: Int,
    typeface: Typeface? = null,
    onClickLink: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // The section link title wins over the display name. The chain ends in null as soon as the
    // name, its normalized form or the formatted byline is missing.
    val title = authorSectionLink?.title ?: authorDisplayName
    if (title != null) {
        val name = RxUtils.normalizeOrNull(title)
        if (name != null) {
            val byline = StringFormatter.format(context.getString(R.string.toc_magazine_byline), name)
            if (byline != null) {
                // Links that fail conversion are dropped. With allLinks false, only textLink and
                // author links found inside the byline become clickable.
                val validLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }
                return byline.linkifySectionLinks(validLinks, linkColor, typeface, false, onClickLink = onClickLink)
            }
        }
    }
    return null
}

fun String.extractImageAttributionDomain(): String? {
    // toHttpUrlOrNull gives null for text that is not an http or https URL. topPrivateDomain gives
    // null for hosts with no registrable domain, such as IP addresses. Both cases return null.
    val url = toHttpUrlOrNull()
    if (url != null) {
        val domain = url.topPrivateDomain()
        // A domain on the config blacklist also gives null, so no attribution is shown for it.
        if (domain != null && !ConfigManager.getConfig().imageAttributionDomainBlacklist.contains(domain)) {
            return domain
        }
    }
    return null
}

fun CharSequence.findFirstUrl(): String? {
    // Only the first match of the platform web-URL pattern is returned; text without a match gives
    // null.
    val matcher = Patterns.WEB_URL.matcher(this)
    if (matcher.find()) {
        val group = matcher.group()
        if (!group.isBlank()) {
            return group
        }
    }
    return null
}

fun FeedItem.buildAuthorDisplayText(context: Context): String {
    // Falls back to the source domain when there is no section link title. The display name is
    // passed separately and combined by AttributionTextBuilder.
    val title = authorSectionLink?.title ?: sourceDomain
    return AttributionTextBuilder.buildByline(context, title, authorDisplayName)
}

fun CharSequence.insertHashBefore(substring: String): CharSequence {
    // The substring must occur: otherwise indexOf gives -1 and the insert throws. Only the first
    // occurrence gets the hash, and the result is a plain String, so spans on the receiver are
    // lost.
    return StringBuilder(this).insert(indexOf(substring), '#').toString()
}

fun TextView.setTextWithDrawable(
    stringWithDrawable: CharSequence,
    drawableToShow: Drawable,
    charToReplaceWithDrawable: Char
) {
    // ImageSpan draws the drawable within its bounds, so the bounds are set to its intrinsic size
    // first.
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpan = ImageSpan(drawableToShow)
    val spannableString = SpannableString(stringWithDrawable)
    val index = stringWithDrawable.indexOf(charToReplaceWithDrawable)
    // Only the first occurrence of the char is replaced, and only when it is not the final
    // character. Otherwise the text is shown without an image.
    if (index > -1 && index < stringWithDrawable.length - 1) {
        spannableString.setSpan(imageSpan, index, index + 1, 0)
    }
    text = spannableString
}

fun CharSequence.capitalizeWords(locale: Locale = Locale.getDefault()): String {
    // Splitting on single spaces keeps empty pieces for runs of spaces, so the spacing survives
    // the rejoin. For example, "hello  wORLD" becomes "Hello  WORLD"; only first letters change.
    return split(" ").joinToString(" ") { capitalizeWord(locale, it) }
}

private fun capitalizeWord(locale: Locale, word: String): CharSequence {
    if (word.isNotEmpty()) {
        val first = word[0]
        val builder = StringBuilder().append(
            if (Character.isLowerCase(first)) first.titlecase(locale) else first.toString()
        )
        return builder.append(word.substring(1)).toString()
    }
    return word
}

fun List<Contributor>.formatContributorNames(context: Context): CharSequence? {
    val names = map { it.name }
    // With three or more contributors, only the first name and the count of the rest appear. Four
    // contributors give the first name and 3.
    return when (size) {
        0 -> null
        1 -> StringFormatter.format(context.getString(R.string.toc_magazine_byline), names[0])
        2 -> StringFormatter.format(context.getString(R.string.section_cover_by_xx_and_x_format), names[0], names[1])
        else -> {
            val others = size - 1
            StringFormatter.format(
                context.getString(
                    if (others == 1) R.string.section_cover_by_x_and_n_other_person_format
                    else R.string.section_cover_by_xx_and_n_others_format
                ),
                names[0],
                others
            )
        }
    }
}

fun Int.formatCount(): String {
    if (this < 1000) {
        return this.toString()
    }
    val value = this.toDouble()
    // exponent counts the groups of thousands. 1500 gives a log ratio of about 1.06, so exponent
    // 1, scaled 1.5 and suffix k. 2500000 gives exponent 2, scaled 2.5 and suffix M.
    val exponent = (Math.log(value) / Math.log(1000.0)).toInt()
    val scaled = value / Math.pow(1000.0, exponent.toDouble())
    // One decimal only below 100 and when the tenths digit is not zero
    val decimals = if (!(scaled >= 100.0) && Math.rint(10.0 * scaled) % 10 != 0.0) 1 else 0
    // Worked examples: 1500 has tenths digit 5, giving "1.5k"; 2000 gets 0 decimals, giving "2k";
    // 123456 scales to 123.456, which is at least 100, giving "123k". String.format uses the
    // default locale for the decimal mark.
    return String.format("%." + decimals + "f%c", scaled, "kMGTPE"[exponent - 1])
}

fun CharSequence.buildTopicHeader(): CharSequence {
    val spannableStringBuilder = SpannableStringBuilder()
    val alphaColorSpan = AlphaColorSpan(0.5f)
    // length and length2 are both 0 on the empty builder. Both spans therefore cover exactly the
    // "# " prefix appended next, and they are set before the title is added.
    val length = spannableStringBuilder.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.getInstance().topicHeaderTypeface)
    val length2 = spannableStringBuilder.length
    spannableStringBuilder.append("# ")
    spannableStringBuilder.setSpan(typefaceSpan, length2, spannableStringBuilder.length, 17)
    spannableStringBuilder.setSpan(alphaColorSpan, length, spannableStringBuilder.length, 17)
    spannableStringBuilder.append(this)
    return SpannedString(spannableStringBuilder)
}

/** Plain-call form of [CharSequence.buildTopicHeader]; a null title stays null. */
@JvmName("buildTopicHeaderOf")
fun buildTopicHeader(title: CharSequence?): CharSequence? = title?.buildTopicHeader()

fun String.toFormattedTopicTitle(titleTextColor: Color): AnnotatedString {
    // Locale.ROOT keeps the uppercasing independent of the device locale. Only the range 0 to 1,
    // the hash, gets the style: half the alpha of titleTextColor, bold, in Typography's family.
    // For "news" the text is "# NEWS", with the rest unstyled.
    val upperCase = uppercase(Locale.ROOT)
    val text = "# $upperCase"
    val hashColor = titleTextColor.copy(alpha = 0.5f)
    val fontFamily = Typography.flipboardFamily
    val fontWeight = FontWeight.Bold
    val hashStyle = SpanStyle(color = hashColor, fontWeight = fontWeight, fontFamily = fontFamily)
    return AnnotatedString(text, listOf(AnnotatedString.Range(hashStyle, 0, 1)))
}

fun CharSequence.linkifySectionLinks(
    links: List<ValidSectionLink>?,
    linkColor: Int,
    typeface: Typeface? = null,
    allLinks: Boolean = false,
    currentSectionRemoteId: String? = null,
    onClickLink: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val spannable = SpannableString.valueOf(this)
    // Unless allLinks is set, only textLink and author links are kept, and a link whose remoteId
    // equals currentSectionRemoteId is skipped. A null list adds no section links; only web URLs
    // are linked.
    val sectionLinks = if (!allLinks) {
        links
            ?.filter { it.type == "textLink" || it.type == "author" }
            ?.filter { it.remoteId != currentSectionRemoteId }
    } else {
        links
    }
    sectionLinks?.forEach { link ->
        val linkText = link.title?.let { RxUtils.normalizeOrNull(it) }
            ?: link.name?.let { RxUtils.normalizeOrNull(it) }
        if (linkText != null) {
            // Start index and length of the link text, if the link provides them
            val start = link.textRange?.getOrNull(0) ?: spannable.indexOf(linkText, 0, true)
            // Without a textRange, the first case-insensitive match is used. A result of -1, or a
            // start past the end, skips the link.
            if (start >= 0 && start <= spannable.lastIndex) {
                // The second range entry is a length, not an end: textRange [4, 6] spans 4 to 10.
                // Without it, the link text length is used. A span running past the text is
                // skipped.
                val end = (link.textRange?.getOrNull(1) ?: linkText.length) + start
                if (start < end && end <= spannable.length) {
                    // Without a callback, the range gets no ClickableSpan, only the optional
                    // typeface.
                    if (onClickLink != null) {
                        spannable.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                onClickLink.invoke(link)
                            }

                            // Colors the link without underlining it
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = linkColor
                            }
                        }, start, end, 17)
                    }
                    if (typeface != null) {
                        spannable.setSpan(TypefaceSpan(typeface), start, end, 17)
                    }
                }
            }
        }
    }
    // Web URLs in the text are linked after the section links.
    Linkify.addLinks(spannable, Linkify.WEB_URLS)
    return spannable
}

/**
 * [text] with every one of [links] made clickable in [color] (all link types, as for an attribution
 * line); a [highlightColor] shades the linked ranges behind the text.
 */
fun linkifySectionLinks(
    text: CharSequence,
    links: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface?,
    highlightColor: Int?,
    onClickLink: ((ValidSectionLink) -> Unit)?
): CharSequence {
    val linked = text.linkifySectionLinks(links, color, typeface, allLinks = true, onClickLink = onClickLink)
    // With no highlight, the linked text is returned unchanged. The Spannable check lets new spans
    // be added to it.
    if (highlightColor == null || linked !is android.text.Spannable) {
        return linked
    }
    // URLSpan extends ClickableSpan, so web URLs added by Linkify are shaded too, not only section
    // links.
    for (span in linked.getSpans(0, linked.length, ClickableSpan::class.java)) {
        linked.setSpan(
            android.text.style.BackgroundColorSpan(highlightColor),
            linked.getSpanStart(span),
            linked.getSpanEnd(span),
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return linked
}

fun CharSequence.linkifyFeedSectionLinks(
    links: List<FeedSectionLink>?,
    linkColor: Int,
    typeface: Typeface?,
    allLinks: Boolean,
    onClickLink: ((ValidSectionLink) -> Unit)?
): CharSequence {
    val validLinks = links?.mapNotNull { it.toValidSectionLink() }
    return linkifySectionLinks(validLinks, linkColor, typeface, allLinks, onClickLink = onClickLink)
}

fun CharSequence.buildHashtagPrefix(): CharSequence {
    val spannableStringBuilder = SpannableStringBuilder()
    // Same layout as buildTopicHeader, but with a bare "#" prefix, the hashtag typeface and alpha
    // 1.0. Both spans cover only that first character.
    val alphaColorSpan = AlphaColorSpan(1.0f)
    val length = spannableStringBuilder.length
    val typefaceSpan = TypefaceSpan(FlipboardManager.getInstance().hashtagTypeface)
    val length2 = spannableStringBuilder.length
    spannableStringBuilder.append("#")
    spannableStringBuilder.setSpan(typefaceSpan, length2, spannableStringBuilder.length, 17)
    spannableStringBuilder.setSpan(alphaColorSpan, length, spannableStringBuilder.length, 17)
    spannableStringBuilder.append(this)
    return SpannedString(spannableStringBuilder)
}

fun String.collapseWhitespace(): String {
    // Any run of whitespace, including newlines and tabs, becomes one space before trimming. For
    // example, "  a\n\n b " gives "a b".
    return Regex("\\s+").replace(this, " ").trim()
}
