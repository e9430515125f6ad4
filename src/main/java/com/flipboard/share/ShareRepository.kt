/*
 * Builds and launches the system share chooser for a feed item or a section. share() first submits
 * a tap_share usage event, then works out the URLs to share: sections get their parsed source URL,
 * with tracking parameters on some hosts, while other items get shortened URLs fetched on the IO
 * dispatcher. If no usable URL results, it shows a toast and reports an exception instead of
 * sharing. Otherwise it builds three extras bundles (plain text for the base intent, a story or
 * section message for text targets, and an HTML email body) and hands them to toShareChooser with
 * a broadcast IntentSender for the result. shareSection wraps a Section in a synthetic FeedItem so
 * that sections go through the same path.
 */
package com.flipboard.share

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.text.HtmlCompat
import app.ads2.CrashReporter
import common.serviceDisplayName
import flap.FlapService
import flipboard.core.R
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import intents.IntentExtras.toShareChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import flap.results.LoadResult
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flap.results.mapResult
import app.feed.text.UiUtils
import app.usage.UsageEvents
import app.math.PendingIntentFlags
import app.math.RxUtils

/**
 * Keeps no state besides the FlapService used by the two URL-shortening calls.
 */
class ShareRepository(
    private val flapService: FlapService,
) {
    /**
     * Creates an extra bundle for a plain text share intent (cases of sharing the link to the textbox,
     * not Email/Text/etc.)
     */
    private fun createTextExtras(
        item: FeedItem,
        itemUrl: String,
    ): Bundle {
        val b = Bundle()
        val text = StringBuilder()
        // Add item content if present
        val itemContent =
            if (item.isStatus) {
                item.plainText
            } else {
                item.title
            }
        // A null content or a null stripHtml result adds nothing, so the text is then just the
        // URL; otherwise the result is content, a blank line, then the URL, e.g. title Hi and URL
        // u give "Hi\n\nu".
        itemContent?.let {
            val strippedTitle = RxUtils.stripHtml(it)
            if (strippedTitle != null) {
                text.append(strippedTitle).append("\n\n")
            }
        }
        text.append(itemUrl)
        b.putString(Intent.EXTRA_TEXT, text.toString())
        return b
    }

    /**
     * Creates an extra bundle for Email Intents
     */
    private fun createEmailExtras(
        context: Context,
        item: FeedItem,
        itemSourceUrl: String,
        itemFlipboardPreviewShortUrl: String?,
    ): Bundle {
        val b = Bundle()
        // set the subject line
        var emailSubject: String? = null

        // The status subject needs both a non-blank author name and a non-blank service; a status
        // item missing either falls through to the title-based subject below.
        if (item.isStatus && !item.authorDisplayName.isNullOrBlank() && !item.service.isNullOrBlank()) {
            emailSubject =
                context.getString(
                    R.string.tweet_by_name_on_service_format,
                    context.getString(R.string.status_update),
                    item.authorDisplayName,
                    item.service?.serviceDisplayName(),
                )
        } else {
            val itemTitle = item.title
            // A null or blank title leaves the subject null, so no EXTRA_SUBJECT is put on the
            // bundle.
            if (!itemTitle.isNullOrBlank()) {
                emailSubject =
                    when {
                        // The first matching flag wins, so an item that reports both isPost and
                        // isVideo gets the article label.
                        item.isPost -> {
                            context.getString(
                                R.string.item_of_category,
                                context.getString(R.string.article),
                                item.title,
                            )
                        }

                        item.isVideo -> {
                            context.getString(
                                R.string.item_of_category,
                                context.getString(R.string.video),
                                item.title,
                            )
                        }

                        item.isImage -> {
                            context.getString(
                                R.string.item_of_category,
                                context.getString(R.string.picture),
                                item.title,
                            )
                        }

                        item.isAlbum -> {
                            context.getString(
                                R.string.item_of_category,
                                context.getString(R.string.album),
                                item.title,
                            )
                        }

                        item.isAudio -> {
                            context.getString(
                                R.string.item_of_category,
                                context.getString(R.string.audio),
                                item.title,
                            )
                        }

                        else -> {
                            // Items that match none of the type flags use a different format
                            // string that takes only the title.
                            context.getString(
                                R.string.you_might_like_section_on_flipboard_format,
                                item.title,
                            )
                        }
                    }
            }
        }
        emailSubject?.let { b.putString(Intent.EXTRA_SUBJECT, it) }

        val emailBody = StringBuilder()
        // Sections reuse buildSectionText with "<br />" breaks because the whole body is parsed as
        // HTML before it is stored.
        if (item.isSection) {
            emailBody.append(buildSectionText(context, item, itemSourceUrl, "<br />"))
        } else {
            // Add item content if present
            item.strippedExcerptText?.let {
                val strippedExcerptText = RxUtils.stripHtml(it.trim())
                if (strippedExcerptText != null) {
                    val maxLength = 300
                    // An excerpt of exactly 300 characters is kept whole; one of 301 characters or
                    // more is cut and passed through the ellipsized_text format.
                    if (strippedExcerptText.length <= maxLength) {
                        emailBody.append(strippedExcerptText)
                    } else {
                        // not sure why we only take 299 characters even though we're trimming to 300
                        val subExcerpt = strippedExcerptText.substring(0, maxLength - 1)
                        emailBody.append(
                            context.getString(
                                R.string.ellipsized_text,
                                subExcerpt,
                            ),
                        )
                    }
                    emailBody.append("<br />")
                    emailBody.append("<br />")
                }
            }

            emailBody.append(context.getString(R.string.view_article_flipboard))
            emailBody.append("<br />")
            // The anchor uses the same URL as both the href and the visible text.
            emailBody.append(context.getString(R.string.html_anchor_element, itemSourceUrl, itemSourceUrl))
            // The preview link block is added only when the preview short URL could be fetched;
            // share passes null for it on section shares.
            if (itemFlipboardPreviewShortUrl != null) {
                emailBody.append("<br />")
                emailBody.append("<br />")
                emailBody.append(context.getString(R.string.view_article_more_flipboard))
                emailBody.append("<br />")
                emailBody.append(
                    context.getString(
                        R.string.html_anchor_element,
                        itemFlipboardPreviewShortUrl,
                        itemFlipboardPreviewShortUrl,
                    ),
                )
            }
        }

        // add footer
        emailBody
            .append("<br />")
            .append("<br />")
        // The feed type is only needed for sections; the section's own feedType is preferred over
        // the item's.
        val itemFeedType =
            if (item.isSection) {
                item.section?.feedType ?: item.feedType
            } else {
                null
            }
        // For packages, use the package link
        // For other sections, use the magazine link
        // For stories, use the item link
        val appUrl =
            when {
                // "bundle" is tested before isSection, so a package (which is also a section) gets
                // the package download URL.
                itemFeedType == "bundle" -> ConfigManager.config.AppDownloadUrlForSharePackage
                item.isSection -> ConfigManager.config.AppDownloadUrlForShareMagazine
                else -> ConfigManager.config.AppDownloadUrlForShareItem
            }

        emailBody
            .append(context.getString(R.string.share_email_body_footer, appUrl))
            .append("<br />")
            .append(appUrl)
        // The HTML string is converted to a styled CharSequence, which is why putCharSequence is
        // used here and the "<br />" tags become line breaks.
        b.putCharSequence(
            Intent.EXTRA_TEXT,
            HtmlCompat.fromHtml(
                emailBody.toString(),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
            ),
        )
        return b
    }

    /**
     * Builds a section message from an optional per-feed-type prefix, a blank line, the stripped
     * title, the stripped description and the URL, each part ended by linebreak; e.g. a magazine
     * titled Tech with no description and "\n" gives prefix, "\n\n", "Tech\n", then the URL.
     */
    private fun buildSectionText(
        context: Context,
        item: FeedItem,
        itemUrl: String,
        linebreak: String,
    ): String {
        val text = StringBuilder()
        // The linked section's feedType takes precedence over the item's own feedType.
        val feedType = item.section?.feedType ?: item.feedType
        val prefix =
            when (feedType) {
                "bundle" -> {
                    context.getString(
                        R.string.check_out_package,
                    )
                }

                "profile" -> {
                    context.getString(
                        R.string.check_out_profile,
                    )
                }

                "magazine" -> {
                    context.getString(
                        R.string.check_out_magazine,
                    )
                }

                "topic" -> {
                    context.getString(
                        R.string.check_out_topic,
                    )
                }

                else -> {
                    // Any other feed type, or a null one, gets no prefix, so the text starts with
                    // the title.
                    null
                }
            }
        if (prefix != null) {
            text.append(prefix).append(linebreak).append(linebreak)
        }

        item.title?.let {
            val strippedTitle = RxUtils.stripHtml(it.trim())
            if (strippedTitle != null) {
                text.append(strippedTitle).append(linebreak)
            }
        }
        item.description?.let {
            val strippedDesc = RxUtils.stripHtml(it.trim())
            if (strippedDesc != null) {
                text.append(strippedDesc).append(linebreak)
            }
        }
        text.append(itemUrl)
        return text.toString()
    }

    /**
     * Returns null when sourceURL is null or cannot be parsed as an HTTP(S) URL, which makes share
     * show its error toast.
     */
    private fun buildShareUrl(item: FeedItem): String? {
        val webUrl =
            item.sourceURL?.let {
                it.toHttpUrlOrNull()
            }
        val webUrlString =
            if (webUrl != null && webUrl.host.contains("flipboard.com")) {
                val itemCuratorSectionLink = item.detailSectionLink
                val itemCuratorRemoteId = itemCuratorSectionLink?.remoteid
                // utm_medium becomes curator_share only when the detail section link's remoteid
                // starts with "auth/", compared case-insensitively.
                val isItemCurator = itemCuratorRemoteId?.startsWith("auth/", ignoreCase = true) == true
                webUrl
                    .newBuilder()
                    .addQueryParameter("from", "share")
                    .addQueryParameter("utm_source", "flipboard")
                    .addQueryParameter("utm_medium", if (isItemCurator) "curator_share" else "share")
                    .toString()
            } else {
                // URLs on other hosts are returned as re-serialized by HttpUrl, without added
                // parameters.
                webUrl?.toString()
            }
        return webUrlString
    }

    /**
     * Runs on the IO dispatcher and turns any result other than LoadResult.Success into null, so
     * callers only see a URL or null and choose their own fallback.
     */
    private suspend fun getShortUrlForItem(
        url: String,
        id: String? = null,
    ): String? =
        withContext(Dispatchers.IO) {
            val response =
                flapService
                    .shortenItemUrl(url, id)
            val urls =
                response
                    .mapResult { it.toResult() }
            (urls as? LoadResult.Success)?.value?.url
        }

    /**
     * Same pattern as getShortUrlForItem; the nullable remote id, title and image URL are passed
     * to the service as given.
     */
    private suspend fun getShortUrlForSection(
        remoteId: String?,
        title: String?,
        imageUrl: String?,
    ): String? =
        withContext(Dispatchers.IO) {
            val response =
                flapService
                    .shortenSectionUrl(
                        remoteId,
                        title,
                        imageUrl,
                    )
            val urls =
                response
                    .mapResult { it.toResult() }
            (urls as? LoadResult.Success)?.value?.url
        }

    /**
     * Returns a Triple with (item's short URL, item's preview short URL, context section's short URL)
     */
    private suspend fun getShortUrls(
        item: FeedItem,
        contextSection: Section?,
    ): Triple<String?, String?, String?> {
        // With no source URL the item URL stays null, which later aborts the share; if shortening
        // fails, the raw source URL is used instead.
        val itemUrl =
            item.sourceURL.let {
                if (it == null) {
                    item.sourceURL
                } else {
                    getShortUrlForItem(it) ?: item.sourceURL
                }
            }

        // The second request passes the item id as well, giving a separate preview short URL; it
        // has no fallback and stays null if shortening fails.
        val itemFlipboardPreviewShortUrl =
            item.sourceURL?.let {
                getShortUrlForItem(
                    it,
                    item.id,
                )
            }

        // The context section URL is only requested when a context section exists; the calls in
        // this method run one after another, so a share can wait on up to three requests.
        val contextSectionUrl =
            if (contextSection != null) {
                getShortUrlForSection(
                    contextSection.remoteId,
                    contextSection.title,
                    contextSection.imageUrl,
                )
            } else {
                null
            }
        return Triple(itemUrl, itemFlipboardPreviewShortUrl, contextSectionUrl)
    }

    /**
     * Creates an extras bundle for Package, Magazine, and Story shares
     */
    private fun createStoryExtras(
        context: Context,
        item: FeedItem,
        itemUrl: String,
        contextSection: Section?,
        contextSectionShortUrl: String?,
    ): Bundle {
        val b = Bundle()

        // A null title selects the no-title variant of whichever message format is chosen below.
        val title = item.title?.trim()?.let { RxUtils.stripHtml(it) }
        val isSection = item.isSection

        val extraTextValue =
            when {
                isSection -> buildSectionText(context, item, itemUrl, "\n")
                // Branches are tested in order (topic, generic, magazine); each needs a short URL
                // for the context section, so a failed section shortening falls to the no-section
                // text.
                contextSectionShortUrl != null && contextSection != null && contextSection.isTopic() ->
                    title?.let {
                        context.getString(
                            R.string.share_package_story_topic_with_title,
                            it,
                            itemUrl,
                            contextSection.title,
                            contextSectionShortUrl,
                        )
                    } ?: context.getString(
                        R.string.share_package_story_topic,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl,
                    )

                // Generic and magazine sections are skipped when private, while the topic branch
                // above does not test privacy.
                contextSectionShortUrl != null && contextSection != null && contextSection.isGenericSection() && !contextSection.isPrivate() ->
                    title?.let {
                        context.getString(
                            R.string.share_package_story_generic_with_title,
                            it,
                            itemUrl,
                            contextSection.title,
                            contextSectionShortUrl,
                        )
                    } ?: context.getString(
                        R.string.share_package_story_generic,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl,
                    )

                contextSectionShortUrl != null && contextSection != null && contextSection.isMagazine() && !contextSection.isPrivate() ->
                    title?.let {
                        context.getString(
                            R.string.share_package_story_magazine_with_title,
                            it,
                            itemUrl,
                            contextSection.title,
                            contextSectionShortUrl,
                        )
                    } ?: context.getString(
                        R.string.share_package_story_magazine,
                        itemUrl,
                        contextSection.title,
                        contextSectionShortUrl,
                    )

                else ->
                    // no section
                    title?.let {
                        context.getString(
                            R.string.share_package_story_no_section_with_title,
                            it,
                            itemUrl,
                        )
                    } ?: context.getString(
                        R.string.share_package_story_no_section,
                        itemUrl,
                    )
            }
        b.putString(Intent.EXTRA_TEXT, extraTextValue)
        // The same text is also stored under "sms_body" for messaging apps that read that key.
        b.putString("sms_body", extraTextValue)

        return b
    }

    /**
     * Creates and shows share intent
     */
    suspend fun share(
        context: Context,
        item: FeedItem,
        contextSection: Section?,
        navFrom: String,
        isNavFromItemPromoted: Boolean,
    ) {
        val eventCategory =
            if (item.isSection) {
                UsageEvent.EventCategory.section
            } else {
                UsageEvent.EventCategory.item
            }
        val event =
            UsageEvents
                .createItemEvent(
                    eventCategory,
                    UsageEvent.EventAction.tap_share,
                    contextSection,
                    item,
                    null,
                )
        // The event is submitted before any URL work, so a tap is logged even when the share later
        // fails.
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        // Sections skip shortening and carry no preview or context section URL; other items go
        // through the network-backed getShortUrls.
        val (itemUrl, itemFlipboardPreviewShortUrl, contextSectionUrl) =
            if (item.isSection) {
                Triple(buildShareUrl(item), null, null)
            } else {
                getShortUrls(item, contextSection)
            }

        // A null or blank URL ends the share here: the user sees a toast and the item is
        // serialized to JSON into the exception report.
        if (itemUrl == null || itemUrl.isBlank()) {
            UiUtils.showShortToastRes(context, R.string.share_error_title)
            CrashReporter.logException(
                IllegalArgumentException("URL is null when trying to share"),
                "Opened from $navFrom\n\n${Json.toJson(item)}",
            )
            return
        }

        // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its extras replaced with
        // this share's item and section data.
        val intentSenderFlags = PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, true)
        // The broadcast's IntentSender is passed to the chooser as the result callback, so
        // ShareResultReceiver gets the section, item, promoted flag and nav source of this share.
        val resultIntentSender =
            PendingIntent
                .getBroadcast(
                    context,
                    2025,
                    ShareResultReceiver.createIntent(
                        context,
                        contextSection,
                        item,
                        isNavFromItemPromoted,
                        navFrom,
                    ),
                    intentSenderFlags,
                ).intentSender

        // The base intent carries only the plain text extras; the richer story and email bundles
        // are given to toShareChooser separately.
        val shareIntent =
            Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                replaceExtras(createTextExtras(item, itemUrl))
            }
        // All three bundles are built before the chooser opens, and the email extras get the
        // resolved share URL (short or tracked) as the source URL.
        context.startActivity(
            shareIntent.toShareChooser(
                context,
                resultIntentSender,
                textExtras = createStoryExtras(context, item, itemUrl, contextSection, contextSectionUrl),
                emailExtras = createEmailExtras(context, item, itemUrl, itemFlipboardPreviewShortUrl),
            ),
        )
    }

    /**
     * Shares a section by creating a synthetic FeedItem wrapper.
     *
     * @param context Activity context
     * @param section The section to share
     * @param contextSection Optional section the share is started from
     * @param navFrom Navigation source for analytics
     * @param isNavFromItemPromoted Whether this navigation came from a promoted item
     */
    suspend fun shareSection(
        context: Context,
        section: Section,
        contextSection: Section?,
        navFrom: String,
        isNavFromItemPromoted: Boolean,
    ) {
        // Build synthetic FeedItem for section
        val feedItem =
            FeedItem().apply {
                // The id is derived from the section's remote id, so each section gets its own
                // synthetic id.
                id = "synthetic-share-section-${section.remoteId}"
                type = "section"
                // Sections with an nglFeedConfig are labelled "bundle", which selects the package
                // prefix and the package download URL later on.
                feedType =
                    if (section.nglFeedConfig != null) {
                        "bundle"
                    } else {
                        section.feedType
                    }
                title = section.title
                // The NGL header description is preferred, with the section meta description as
                // fallback.
                description =
                    section
                        .nglFeedConfig
                        ?.headerDescription
                        ?: section.meta.description
                // The root item's source URL is what buildShareUrl parses; if it is null, the
                // share ends with the error toast.
                sourceURL = section.rootItem.sourceURL
                // A single section link repeats the same feed type, service, remote id, title,
                // description, image and URL as the item.
                sectionLinks =
                    listOf(
                        FeedSectionLink().apply {
                            type = "link"
                            feedType =
                                if (section.nglFeedConfig == null) {
                                    section.feedType
                                } else {
                                    "bundle"
                                }
                            service = section.service
                            this.remoteid = section.remoteId
                            title = section.title
                            description =
                                section
                                    .nglFeedConfig
                                    ?.headerDescription
                                    ?: section.meta.description
                            image =
                                Image(
                                    originalURL = section.imageUrl,
                                )
                            sourceURL = section.rootItem.sourceURL
                        },
                    )
            }
        // The wrapper goes through the normal share path, where it takes the section branch and
        // its URL comes from buildShareUrl.
        share(context, feedItem, contextSection, navFrom, isNavFromItemPromoted)
    }
}
