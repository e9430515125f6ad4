/*
 * Builds the display text for feed attribution lines, bylines and the "read more" line from string
 * resources and item fields. buildAttribution either returns a plain YouTube "on service" string
 * or joins publisher and price with the dot separator, then hands that text and the publisher
 * section link to linkifySectionLinks when a link exists. buildByline normalizes each part and
 * then the joined result. buildReadMoreText looks for the app title inside the localized sentence
 * and sets it in the bold default font.
 */
package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.service.AppManager
import text.normalizeText

object AttributionTextBuilder {

    fun buildAttribution(
        context: Context,
        publisherSectionLink: ValidSectionLink?,
        publisherName: String?,
        itemPrice: String?,
        linkColor: Int,
        typeface: Typeface?,
        isAttributionYoutube: Boolean,
        authorDisplayName: String?,
        onClickLink: (ValidSectionLink) -> Unit,
    ): CharSequence {
        // The YouTube branch ignores publisher, price and link; a null author becomes an empty
        // string, and trim removes any whitespace the template leaves at the edges.
        if (isAttributionYoutube) {
            return context.getString(
                R.string.on_service,
                authorDisplayName ?: "",
                context.getString(R.string.youtube)
            ).trim()
        }
        val delimiter = context.getString(R.string.dot_separator)
        // Null publisher or price is dropped before joining, so no separator stands beside it.
        val text = listOfNotNull(
            publisherName,
            itemPrice
        ).joinToString(delimiter)
        // With no link the joined String is returned as is, carrying no spans or click handling.
        if (publisherSectionLink == null) {
            return text
        }
        return linkifySectionLinks(
            text = text,
            links = listOf(publisherSectionLink),
            color = linkColor,
            typeface = typeface,
            highlightColor = null,
            onClickLink = onClickLink
        )
    }

    /**
     * Each part is normalized, nulls are dropped, and then the joined string is normalized again;
     * publisher "A" with a null author gives just "A", and both null give an empty string.
     */
    fun buildByline(context: Context, publisher: String?, author: String?): String {
        val delimiter = context.getString(R.string.dot_separator)
        return listOfNotNull(
            publisher?.normalizeText(),
            author?.normalizeText()
        )
            .joinToString(delimiter)
            .normalizeText()
    }

    fun buildReadMoreText(context: Context): CharSequence {
        val text = context.getString(R.string.read_more_on_flipboard)
        val spannable: Spannable = SpannableString.valueOf(text)
        val appTitle = context.getString(R.string.flipboard_app_title)
        // The search ignores case and starts at index 0, so only the first occurrence of the title
        // is bolded, and nothing is bolded if the translation lacks it.
        val flipIndex = spannable.indexOf(appTitle, 0, true)
        if (flipIndex != -1) {
            val endIndex = flipIndex + appTitle.length
            // INCLUSIVE_EXCLUSIVE means text inserted at the start of the title picks up the bold
            // span, while text inserted at its end does not.
            spannable.setSpan(
                TypefaceSpan(AppManager.instance.fontBoldDefault),
                flipIndex,
                endIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * Puts "@" before the receiver and a fixed domain suffix after it, with no validation; an
     * empty receiver still yields the prefix and suffix.
     */
    fun String.toSocialHandle(): String {
        return "@$this@social.example"
    }
}
