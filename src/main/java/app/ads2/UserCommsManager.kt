/*
 * Shows in-app user comms by id, in the form of full-screen EDU, dialog, tooltip, snackbar or
 * toast. show looks for the item in the server cache, then the local templates (only when the API
 * is off in the config), and otherwise fetches it. A shared Consumer then displays it and marks it
 * seen. Every display logs an enter event, and every close or accept logs an exit event through
 * logExit, which an optional usageModifier may rewrite. Accept actions either open a URL, call
 * back the caller for a CUSTOM action, or emit the next id on stream for a SEQUENCE action.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.math.unwrapContext
import app.rx.EventSubject
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.Popover
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * In-app user communications (EDU screens, dialogs, tooltips, snackbars and toasts), each named by
 * its userCommId. An item comes from the server (cached in [items]) or, when the user comms API is
 * turned off in the config, from the local [UserCommsTemplates]. Once shown, an id counts as seen in
 * [UserCommentSeenStore]. A SEQUENCE action hands the next id to [stream], where the screen that
 * owns the right anchor view shows it.
 */
object UserCommsManager {

    /** Items had from the server, by id. */
    val items: MutableMap<String, UserCommsItem> = ConcurrentHashMap()

    /** The ids that a finished user comm asks to show next. */
    @get:JvmName("streamSubject")
    val stream = EventSubject<String>()

    /**
     * A plain getter for Java callers, because the property's own getter is renamed to
     * streamSubject.
     */
    fun getStream(): EventSubject<String> = stream

    /**
     * Shows the user comm [userCommId]: a tooltip points at [anchorView], a snackbar is laid on it
     * (or on the activity's content), the others stand alone. [onAction] gets the item and the
     * action's value when its accept button does a CUSTOM action; [onError] gets a failure to load
     * or show it; [onShown] runs once it is on screen.
     */
    fun show(
        context: Context,
        userCommId: String,
        anchorView: View? = null,
        onAction: ((UserCommsItem, String?) -> Unit)? = null,
        usageModifier: ((UsageEvent?, Boolean) -> UsageEvent?)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onShown: (() -> Unit)? = null
    ) {
        // One Consumer serves the cached, local and fetched paths alike, so success and failure
        // are handled the same way.
        val display = Consumer<UserCommsItem> { item ->
            try {
                // An item counts as seen only after it actually displays; a false result goes to
                // onError instead.
                if (display(context, item, anchorView, onAction, usageModifier)) {
                    markShown(userCommId)
                    onShown?.invoke()
                } else {
                    onError?.invoke(IllegalStateException("user comm $userCommId cannot be shown"))
                }
            } catch (e: RuntimeException) {
                // With no onError callback, the exception is rethrown to whoever runs the
                // Consumer.
                onError?.invoke(e) ?: throw e
            }
        }
        // A cached item that fails isValid is ignored, as if it were not cached.
        val cached = items[userCommId]?.takeIf { it.isValid() }
        // The comparison with true treats a null config flag as the API being on.
        val local = if (cached == null && ConfigManager.getConfig().disableUserCommsApi == true) {
            UserCommsTemplates.buildUserComms(context)[userCommId]
        } else {
            null
        }
        when {
            // Priority: a valid cached item, then a local template, and otherwise a server fetch
            // whose result is stored by UserCommsPutConsumer before it is displayed.
            cached != null -> display.accept(cached)
            local != null -> display.accept(local)
            else -> FlipboardManager.instance.contentService.fetchUserComms(userCommId)
                .doOnNext(UserCommsPutConsumer(userCommId))
                .subscribe(display) { error -> onError?.invoke(error) }
        }
    }

    /** Loads every EDU user comm of the signed-in user into [items]. */
    fun refresh() {
        // The error handler is empty, so a failed refresh leaves items as it was.
        FlipboardManager.instance.contentService.getApiService().getEduUserComms()
            .subscribe(UserCommsResponseConsumer) { }
    }

    /** Counts [userCommId] as seen, so the screens that check it don't show it again. */
    fun markShown(userCommId: String) {
        UserCommentSeenStore.setHasSeen(userCommId, true)
    }

    /** The full-screen EDU about group magazines; with nothing to show it counts as seen, so later starts go on. */
    fun showLaunchGroupTip(activity: FlipboardActivity) {
        // Marking the id seen on error lets later launches stop retrying a tip that cannot be
        // shown.
        show(activity, "launch_group_magazines", onError = { markShown("launch_group_magazines") })
    }

    /** The tip that points at the personalize button of a personalized cover; shown once. */
    fun showPersonalizeTip(context: Context, anchorView: View) {
        if (!UserCommentSeenStore.hasSeen("personalize_for_you")) {
            show(context, "personalize_for_you", anchorView)
        }
    }

    /** The last step of the add-to-home chain, pointing at the actions of [section]'s cover. */
    fun showTopicAddedPersonalizeTip(context: Context, anchorView: View, section: Section) {
        show(context, "topic_added_personalize_tip", anchorView)
    }

    /** The accept button of a full-screen EDU: its action is carried out and the screen closes. */
    fun complete(userCommId: String, activity: FlipboardActivity, usageKey: String?) {
        // When the server cache has no item, the local templates supply it, so accepting still
        // works when the API is off.
        val item = items[userCommId] ?: UserCommsTemplates.buildUserComms(activity)[userCommId]
        // The accept is logged and marked seen before the action runs, so it is recorded even if
        // the action fails.
        logExit(userCommId, item?.displayStyleType, UsageEvent.TargetId.accept.name, usageKey, null, true)
        markShown(userCommId)
        item?.let { runAction(activity, it, null) }
        // The screen closes after the action, so a SEQUENCE id is emitted before it goes away.
        activity.finish()
    }

    /** The user closed [userCommId] without accepting it. */
    fun dismiss(userCommId: String) {
        // Only the server cache is consulted, so the display style is null for an item that came
        // from the templates.
        logExit(userCommId, items[userCommId]?.displayStyleType, null, null, null, false)
        markShown(userCommId)
    }

    /** A user comm snackbar went away; [exitMethod] is set when its action was tapped. */
    fun onSnackbarDismissed(
        item: UserCommsItem,
        exitMethod: String?,
        navFrom: String?,
        usageModifier: ((UsageEvent?, Boolean) -> UsageEvent?)?
    ) {
        // A snackbar counts as accepted exactly when its action set an exit method.
        logExit(item.id, item.displayStyleType, exitMethod, navFrom, usageModifier, exitMethod != null)
    }

    /**
     * Returns false when the item cannot be shown (an EDU with no pages, or a tooltip or snackbar
     * with nowhere to attach); show reports that as an error.
     */
    private fun display(
        context: Context,
        item: UserCommsItem,
        anchorView: View?,
        onAction: ((UserCommsItem, String?) -> Unit)?,
        usageModifier: ((UsageEvent?, Boolean) -> UsageEvent?)?
    ): Boolean {
        when (item.type) {
            // Any pages send an EDU to the full-screen path even when its style is not
            // FULL_SCREEN; a FULL_SCREEN EDU without pages returns false.
            UserCommsType.EDU -> if (item.displayStyleType == UserCommsDisplayType.FULL_SCREEN || !item.pages.isNullOrEmpty()) {
                if (item.pages.isNullOrEmpty()) return false
                EduFullScreenActivity.start(
                    context,
                    item.id,
                    item.pages,
                    UserCommsTemplates.getPageDrawables(item.id),
                    item.acceptButtonTitle.orEmpty(),
                    item.closeButtonTitle != null
                )
            } else {
                // An EDU without pages and not in full-screen style shows as an ordinary dialog.
                showDialog(context, item, onAction)
            }
            UserCommsType.DIALOG -> showDialog(context, item, onAction)
            UserCommsType.TOOLTIP -> {
                // A tooltip needs an anchor; without one the item is not shown and not marked
                // seen.
                val anchor = anchorView ?: return false
                // Closing the tooltip logs a non-accepted exit and still runs its accept action,
                // so a SEQUENCE continues even when the user just closes the hint.
                Popover(
                    context,
                    anchor,
                    item.orientation,
                    hintText = item.title.orEmpty(),
                    closeText = item.closeButtonTitle ?: item.acceptButtonTitle,
                    useHintStyle = true,
                    onDismissListener = {
                        logExit(item.id, item.displayStyleType, null, null, usageModifier, false)
                        if (item.acceptButtonAction != null) runAction(context, item, onAction)
                    }
                ).show()
            }
            UserCommsType.DIRECT_RESPONSE -> if (item.displayStyleType == UserCommsDisplayType.TOAST) {
                // A duration over 3000 ms picks LENGTH_LONG; for example, 2500 ms picks
                // LENGTH_SHORT.
                Toast.makeText(context, item.title, if (item.duration > 3000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            } else {
                // The snackbar attaches to the anchor, or else to the unwrapped activity's content
                // view; with neither, the item is not shown.
                val parent = anchorView ?: (context.unwrapContext() as? Activity)?.findViewById(android.R.id.content) ?: return false
                // The action click writes this, and the snackbar callback reads it when the
                // snackbar goes away, which tells an accept apart from a timeout or swipe.
                val exitMethod = AtomicReference<String?>(null)
                // A positive duration is used in ms; zero or less falls back to LENGTH_LONG.
                val snackbar = Snackbar.make(parent, item.title.orEmpty(), if (item.duration > 0) item.duration else Snackbar.LENGTH_LONG)
                item.acceptButtonTitle?.let { title ->
                    snackbar.setAction(title) {
                        exitMethod.set(UsageEvent.TargetId.accept.name)
                        runAction(context, item, onAction)
                    }
                }
                // The default modifier returns the event unchanged.
                snackbar.addCallback(UserCommsSnackbarCallback(item, exitMethod, usageModifier ?: { event, _ -> event }))
                snackbar.show()
            }
        }
        // The enter event is logged once for every type that reached this point.
        logEnter(item, usageModifier)
        return true
    }

    private fun showDialog(context: Context, item: UserCommsItem, onAction: ((UserCommsItem, String?) -> Unit)?) {
        // The dialog is shown here; accept, close button and back press each log an exit.
        AlertDialog.Builder(context)
            .setTitle(item.title)
            .setMessage(item.description)
            .setPositiveButton(item.acceptButtonTitle ?: context.getString(android.R.string.ok)) { _, _ ->
                logExit(item.id, item.displayStyleType, UsageEvent.TargetId.accept.name, null, null, true)
                runAction(context, item, onAction)
            }
            .apply {
                // A close button appears only when the item names one; it and a cancel both log a
                // non-accepted exit and mark the id seen.
                item.closeButtonTitle?.let { title -> setNegativeButton(title) { _, _ -> dismiss(item.id) } }
            }
            .setOnCancelListener { dismiss(item.id) }
            .show()
    }

    /** Carries out the accept action of [item]. */
    private fun runAction(context: Context, item: UserCommsItem, onAction: ((UserCommsItem, String?) -> Unit)?) {
        // An item without an accept action does nothing when accepted.
        val action = item.acceptButtonAction ?: return
        when (action.type) {
            // The screen owning the next item's anchor listens on stream and shows it.
            UserCommsActionType.SEQUENCE -> action.value?.let { stream.emit(it) }
            UserCommsActionType.URL -> action.value?.let {
                // URL actions go through the app's URL handler with "user_comm" as navFrom.
                FlipboardUrlHandler.handleUrl(context, Uri.parse(it), "user_comm", null, null)
            }
            // A CUSTOM action is passed to the caller; with no onAction callback it does nothing.
            UserCommsActionType.CUSTOM -> onAction?.invoke(item, action.value)
        }
    }

    private fun logEnter(item: UserCommsItem, usageModifier: ((UsageEvent?, Boolean) -> UsageEvent?)?) {
        // The event records the item's type, display style and id.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, item.type.toString())
        event.set(UsageEvent.CommonEventData.display_style, item.displayStyleType?.toString())
        event.set(UsageEvent.CommonEventData.item_type, item.id)
        (usageModifier?.invoke(event, false) ?: event).submit()
    }

    private fun logExit(
        userCommId: String,
        displayStyle: UserCommsDisplayType?,
        exitMethod: String?,
        navFrom: String?,
        usageModifier: ((UsageEvent?, Boolean) -> UsageEvent?)?,
        accepted: Boolean
    ) {
        // target_id holds the exit method and is null when the user closed the comm without
        // accepting it.
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.item_type, userCommId)
        event.set(UsageEvent.CommonEventData.display_style, displayStyle?.toString())
        event.set(UsageEvent.CommonEventData.target_id, exitMethod)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        (usageModifier?.invoke(event, accepted) ?: event).submit()
    }
}
