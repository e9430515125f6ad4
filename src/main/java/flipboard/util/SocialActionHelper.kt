/*
 * Starts screens and server calls for the actions on feed items, sections and links. The flip
 * screen gets its input as intent extras. A like is toggled from the item's state on the chosen
 * service. An email invite is sent through a chooser whose IntentSender fires a broadcast once the
 * user picks an app. Where only a Context is available, activities start in a new task.
 */
package flipboard.util

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.core.text.HtmlCompat
import app.ads2.IntentExtras
import app.ads2.Navigation
import app.math.PendingIntentFlags
import app.rx.ApiSubscriber
import com.flipboard.flip.ItemFlipActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The social actions on items, sections and links: flipping them into a magazine (the flip
 * screen, ItemFlipActivity, signs the user in first when needed), liking, following, opening
 * the source, and inviting people by email.
 */
object SocialActionHelper {

    /** Opens the flip screen for [item] from [section], flipping into a magazine of [serviceId]. */
    @JvmStatic
    fun openItem(
        activity: Activity,
        serviceId: String,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        topicName: String?,
        navFromItemPromoted: Boolean,
    ) {
        // Apart from the IntentExtras helpers, the extras use plain string keys, so the flip
        // screen has to read them under exactly these names.
        val intent = Intent(activity, ItemFlipActivity::class.java)
        IntentExtras.putSection(intent, section)
        IntentExtras.putItem(intent, item)
        IntentExtras.putNavFrom(intent, navFrom)
        intent.putExtra("referenceLink", item.sourceURL)
        intent.putExtra("itemType", item.type)
        intent.putExtra("itemTitle", item.title)
        intent.putExtra("itemThumbnail", item.imageUrl)
        intent.putExtra("itemSocialId", item.socialActivityId)
        intent.putExtra("itemService", item.service)
        intent.putExtra("dateCreated", item.dateCreated)
        intent.putExtra("targetServiceId", serviceId)
        intent.putExtra("isNavFromItemPromoted", navFromItemPromoted)
        activity.startActivity(intent)
    }

    /** Opens the flip screen for a web page [url] (the user signs in first if needed). */
    @JvmStatic
    @JvmOverloads
    fun openUrlWithLogin(context: Context, url: String, section: Section?, navFrom: String, referUrl: String? = null) {
        val intent = Intent(context, ItemFlipActivity::class.java)
        IntentExtras.putSection(intent, section)
        IntentExtras.putNavFrom(intent, navFrom)
        intent.putExtra("referenceLink", url)
        // A URL is always flipped with the item type "post".
        intent.putExtra("itemType", "post")
        // referUrl is added only when it is given.
        referUrl?.let { intent.putExtra("referUrl", it) }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Follows [section] (an author's profile) for the current user. */
    @JvmStatic
    fun followAuthorSection(activity: Activity, section: Section, navFrom: String) {
        FlipboardManager.instance.user.follow(section, true, true, navFrom, null, null)
    }

    /**
     * Likes [item], or takes the like back when the user already likes it on [service] (the
     * item's own service when none is given); the item shows the new state at once and the
     * server is told in the background.
     */
    @JvmStatic
    fun toggleLike(
        activity: Activity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        view: View?,
        service: String?,
        navFromItemPromoted: Boolean,
    ) {
        // An item without a social activity id cannot be liked, so nothing happens, not even the
        // haptic feedback.
        val socialId = item.socialActivityId ?: return
        val service = service ?: item.service
        // The new state is the opposite of the current one on the chosen service. For example, an
        // item already liked there gives like = false, which unlikes it.
        val like = !item.isLikedOnService(service)
        view?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        // Errors go to ApiSubscriber, so the caller gets no result.
        FlipboardManager.instance.contentService
            .setItemLiked(item, section, socialId, like, service, navFrom, navFromItemPromoted)
            .subscribe(ApiSubscriber())
    }

    /** Opens the web page the item comes from in the browser. */
    @JvmStatic
    fun openItemSource(context: Context, item: FeedItem) {
        // An item without a source URL does nothing.
        val url = item.sourceURL ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no installed app handles the URL, only a warning is logged.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FlipLog.main.w(e) { "no app can open $url" }
        }
    }

    /** Opens the item's detail screen (an album's pages, an article ...). */
    @JvmStatic
    fun openItemDetail(item: FeedItem?, activity: Activity?, navFrom: String) {
        // A null item or a null activity makes this a no-op.
        if (item == null || activity == null) {
            return
        }
        Navigation.openFeedItem(activity, item, navFrom)
    }

    /**
     * Lets the user pick an app to send [subject] and the HTML [bodyHtml] with (mail, messages ...);
     * [onChosen] is sent once the user has picked one.
     */
    @JvmStatic
    @JvmOverloads
    fun shareViaChooser(activity: Activity?, subject: String, bodyHtml: String, chooserTitle: String?, onChosen: IntentSender? = null) {
        // With no activity there is nothing to start the chooser from, so it returns silently.
        if (activity == null) {
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The HTML body is converted to styled text before it is sent, so receiving apps get the
        // text with its formatting.
        intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(bodyHtml, HtmlCompat.FROM_HTML_MODE_LEGACY))
        activity.startActivity(Intent.createChooser(intent, chooserTitle, onChosen))
    }

    /**
     * Invites someone by email to contribute to the magazine [title]: the mail holds the invite
     * link [inviteUrl] (and the magazine's [permalink]).
     */
    @JvmStatic
    fun sendContributorInvite(
        activity: Activity,
        accountName: String,
        title: String,
        inviteUrl: String,
        permalink: String,
        magazineRemoteId: String,
        subtitle: String?,
        navFrom: String,
    ) {
        val subject = activity.getString(R.string.accept_invite_logged_out_title)
        val body = buildString {
            append(activity.getString(R.string.accept_invite_logged_out_description, title))
            // A null or blank subtitle leaves out its line break as well.
            subtitle?.takeIf { it.isNotBlank() }?.let { append("<br />").append(it) }
            // The invite link is shown as its own text; the permalink below it is shown under the
            // magazine's title.
            append("<br /><br /><a href=\"").append(inviteUrl).append("\">").append(inviteUrl).append("</a>")
            append("<br /><a href=\"").append(permalink).append("\">").append(title).append("</a>")
            append("<br />").append(accountName)
        }
        // The invite is reported (InviteContributorReceiver) once the user has picked where to send it.
        val sent = InviteContributorReceiver.createIntent(activity, magazineRemoteId, null, inviteUrl, navFrom)
        // With FLAG_UPDATE_CURRENT and request code 0, a later invite replaces the extras of an
        // earlier pending broadcast for the same intent.
        val flags = PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, true)
        // With a null chooser title, the system uses its own.
        shareViaChooser(activity, subject, body, null, PendingIntent.getBroadcast(activity, 0, sent, flags).intentSender)
    }
}
