/*
 * Opens a tapped feed item in the place that fits its type. openItem first lets core actions claim
 * valid items when the display-mode setting is on, and otherwise falls through to handleItemClick,
 * which unwraps native ads, logs their click and routes the item: section covers are ignored,
 * section items launch a section, albums and statuses open detail or comments, videos start the
 * video player, and other items reach an item activity. launchItemActivity and
 * launchWithTransition build the detail intent, add the item to the section when it is missing,
 * and start the activity for a result. The ItemOpener object forwards to these top-level
 * functions.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import app.customtabs.coreactions.CoreActionsHandler
import app.feed.data.AlbumItem
import app.feed.data.FeedItem2
import app.feed.data.ImageFeedItem
import app.feed.data.NativeAdFeedItem
import app.feed.data.SimilarPostItem as RoundUpItem
import app.feed.data.SectionCoverItem
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActionHelper
import app.ads2.Navigation
import app.ads2.VideoIntentFactory
import app.settings.ItemDisplayModeSettingsFragment
import app.usage.UsageEvents

/**
 * Entry point for a tap. Worked case: a ValidItem with the setting enabled and
 * positionInRoundUpCarousel null reaches tryHandleItem with position -1; if that returns true the
 * tap is consumed and nothing else opens.
 */
fun openItem(
    item: FeedItem2<FeedItem>,
    section: Section,
    positionInRoundUpCarousel: Int? = null,
    activity: FlipboardActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean = false,
    isNavFromItemPromoted: Boolean = false
) {
    val shouldOpenItem = if (item is ValidItem && ItemDisplayModeSettingsFragment.isEnabled()) {
        !CoreActionsHandler.tryHandleItem(activity, section, item, navFrom, positionInRoundUpCarousel ?: -1, isNavFromItemPromoted)
    } else {
        true
    }
    if (shouldOpenItem) {
        handleItemClick(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isNavFromItemPromoted)
    }
}

/**
 * Routes an item by its type with no core-actions check; each branch returns or launches at most
 * once, so the order of the type checks below decides which handler wins.
 */
private fun handleItemClick(
    item: FeedItem2<FeedItem>,
    section: Section,
    positionInRoundUpCarousel: Int?,
    activity: FlipboardActivity,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean,
    isItemPromoted: Boolean
) {
    var nativeChartAd: Ad? = null
    var openItem: FeedItem2<FeedItem> = item
    // A native ad whose flintAd is an Ad is logged as clicked before anything opens; its inner
    // item then replaces it for the type checks below, while item, the wrapper, is still what is
    // passed on to the detail, video and section-add calls.
    if (item is NativeAdFeedItem<FeedItem, *>) {
        val ad = item.flintAd
        if (ad is Ad) {
            AdManager.logAdClick(item.clickTrackingUrls, ad)
            nativeChartAd = ad

            // Deep-link ads skip all routing: the click value is parsed as a URI and handed to an
            // ACTION_VIEW intent.
            if (ad.deeplink_clicks) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.clickValue))
                activity.startActivity(intent)
                return
            }

            openItem = item.item
        }
    }
    // True for promoted items and for any item that came through an Ad; it becomes the
    // extra_item_promoted flag in launchWithTransition.
    val forLog = isItemPromoted || nativeChartAd != null

    if (openItem is SectionCoverItem) {
        // Section cover items are not opened.
        return
    }

    if (openItem is SectionItem) {
        // Example: navFrom "layout" is reported as "section_item"; any other value, such as
        // "search", passes through unchanged.
        val launchedFrom = if (navFrom == "layout") "section_item" else navFrom
        // The ad and the current section are recorded as the new section's referrer before it
        // starts.
        SectionLauncher.fromLink(openItem.sectionLink, nativeChartAd, section)
            .startSectionActivity(activity, launchedFrom, section.remoteId, openItem.label)
        return
    }

    if (openItem is AlbumItem) {
        SocialActionHelper.openItemDetail(item.payload, activity, "item-album")
        return
    }

    // If tapping a status.
    if (openItem is StatusItem) {
        // Statuses open the comments flow with the caption expanded, reported as "layout_item"
        // whatever navFrom was.
        val sectionNavParams: SectionNavParams = SectionNavParams(activity, section, "layout_item")
        val commentsOptions: CommentsOptions = CommentsOptions.FeedItemCommentsOptions(item.payload, expandCaptionOnOpen = true)
        FeedActionsHandler.commentOnItem(sectionNavParams, commentsOptions)
        return
    }

    val flipboardManager = FlipboardManager.instance
    // Videos always take this branch; on tablets, only non-video items go to the else branch.
    if (!flipboardManager.isTabletMode() || openItem is VideoItem) {
        if (openItem is VideoItem) {
            val videoIdToRelated = section.remoteId
            val feedSectionLink = item.sourceLink
            var videoChannelIcon = feedSectionLink?.remoteId
            // When the section metadata asks for its own video icon, the source link's section is
            // dropped, so "more videos" lists the origin section's videos.
            if (feedSectionLink != null && videoChannelIcon != null && section.meta.getVideoIcon()) {
                videoChannelIcon = null
            }
            // Related videos are keyed by the current section's id; the icon value is the source
            // link's section id, or null after the check above.
            VideoIntentFactory.startVideo(activity, videoIdToRelated, videoChannelIcon, item.payload, fromSource = navFrom, isItemPromoted = true, openTakeoverIfAvailable = false)
        } else {
            if (openItem is RoundUpItem) {
                UsageEvents.trackRoundUpEnter(section, item.payload, 0)
            }
            // Phone path: wasPreselected only matters here, since the tablet branch below builds
            // its intent without it.
            launchItemActivity(activity, section, item, nativeChartAd, positionInRoundUpCarousel, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, forLog)
        }
    } else {
        // Tablet mode: open the item detail directly.
        val context = activity
        // The label identifies the item in the detail intent and openSocialCard passes through;
        // the !! below throws if no intent is built.
        val intent = Navigation.createDetailIntentFull(context, item.label, section.remoteId, navFrom, openSocialCard)
        launchWithTransition(intent!!, item, nativeChartAd, section, positionInRoundUpCarousel, activity, viewToAnimateFrom, forLog)
    }
}

/**
 * Builds the detail intent for the phone path and adds the preselection extras before handing off
 * to launchWithTransition.
 */
private fun launchItemActivity(
    flipboardActivity: FlipboardActivity,
    section: Section,
    item: FeedItem2<FeedItem>,
    flintAd: Ad?,
    positionInRoundUpCarousel: Int?,
    wasPreselected: Boolean,
    viewToAnimateFrom: View?,
    navFrom: String,
    openSocialCard: Boolean,
    isItemPromoted: Boolean
) {
    val intent = Navigation.createDetailIntentFull(flipboardActivity, item.label, section.remoteId, navFrom, openSocialCard)
    // Link the launching activity when the item was preselected.
    if (wasPreselected) {
        // The extra copies this activity's own launchedByFlipboardActivity value rather than a
        // constant.
        intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByFlipboardActivity)
        intent.putExtra("opened_from_seneca", true)
    }
    launchWithTransition(
        intent = intent!!,
        item = item,
        flintAd = flintAd,
        section = section,
        positionInRoundUpCarousel = positionInRoundUpCarousel,
        activity = flipboardActivity,
        view = viewToAnimateFrom,
        isItemPromoted = isItemPromoted
    )
}

/**
 * Shared final step: decorates the intent, makes sure the section holds the item, then starts the
 * item activity for a result with request code 20034 on both paths.
 */
private fun launchWithTransition(
    intent: Intent,
    item: FeedItem2<FeedItem>,
    flintAd: Ad?,
    section: Section,
    positionInRoundUpCarousel: Int?,
    activity: FlipboardActivity,
    view: View?,
    isItemPromoted: Boolean
) {
    intent.putExtra("extra_item_promoted", isItemPromoted)
    // The position extra is only written when a carousel position was given; otherwise the intent
    // has no such key.
    positionInRoundUpCarousel?.let {
        intent.putExtra("position_in_round_up_item_carousel", it)
    }
    // When the section has no item with this label, the payload is added as a one-element list
    // before launching.
    if (section.findItem(item.label) == null) {
        section.addItem(listOf(item.payload))
    }
    // Scale-up needs a source view, so a tablet with a null view falls back to the plain start
    // below.
    if (FlipboardManager.instance.isTabletMode() && view != null) {
        // The animation starts from the view's full bounds, offset 0,0 with its width and height;
        // a 300x200 view grows from a 300x200 rectangle.
        val activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight())
        Navigation.startItemActivityWithOptions(activity, item.payload, section, intent, 20034, activityOptions.toBundle())
    } else {
        Navigation.startItemActivityForResult(activity, item.payload, section, intent, 20034)
        // Only images on the plain-start path get the fade-in and tap-to-expand metric; the tablet
        // scale-up path skips both.
        if (item is ImageFeedItem) {
            // For images, use a fade-in transition.
            activity.overridePendingTransition(R.anim.fade_in, 0)
            // The metric is logged only when both the ad metric values and their tap-to-expand
            // entry are non-null; flintAd may itself be null here.
            val tapToExpand = item.adMetricValues
            if (tapToExpand != null) {
                val metricSimple = tapToExpand.tapToExpand
                if (metricSimple != null) {
                    AdManager.logAdMetricSimple(metricSimple, flintAd, true, false)
                }
            }
        }
    }
}

/**
 * The item-opening calls under the names that screens use: [openItem] lets core actions take the
 * tap first, [handleItemClick] routes the item by its type straight away.
 */
object ItemOpener {

    fun openItem(
        item: FeedItem2<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean = false,
        isNavFromItemPromoted: Boolean = false
    ) {
        flipboard.gui.section.openItem(item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom, navFrom, openSocialCard, isNavFromItemPromoted)
    }

    /** Opens an item of a round-up carousel, [index] being its position there. */
    fun openItem(
        validItem: FeedItem2<FeedItem>,
        section: Section,
        index: Int,
        activity: FlipboardActivity,
        considerDetailAsRoot: Boolean,
        animateFrom: View?,
        source: String
    ) {
        // index becomes the carousel position and considerDetailAsRoot becomes wasPreselected;
        // openSocialCard and the promoted flag keep their false defaults.
        flipboard.gui.section.openItem(validItem, section, index, activity, considerDetailAsRoot, animateFrom, source)
    }

    /**
     * Skips the core-actions check of openItem; forceOpen is passed as wasPreselected and
     * openSocialCard is always false.
     */
    fun handleItemClick(
        item: FeedItem2<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int? = null,
        activity: FlipboardActivity,
        forceOpen: Boolean,
        view: View?,
        navFrom: String,
        isPromoted: Boolean = false
    ) {
        flipboard.gui.section.handleItemClick(item, section, positionInRoundUpCarousel, activity, forceOpen, view, navFrom, false, isPromoted)
    }
}
