/*
 * Builds a Custom Tabs secondary toolbar and overflow menu for social actions (like or star,
 * comment, flip, and share, boost or repost) and routes their clicks back to the caller.
 * addCoreActions stores the action states and click callback in the object's shared fields, then
 * attaches the rendered RemoteViews and a broadcast PendingIntent aimed at CustomTabsReceiver.
 * addMenuItems adds menu entries whose broadcasts carry an action id extra. onCoreActionClicked
 * maps either a clicked view id or a menu action id to an ActionType, invokes the stored callback
 * and redraws the toolbar on the current CustomTabsManager session. Clicks are ignored until
 * addCoreActions has set both shared fields.
 */
package app.customtabs.coreactions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.toBitmap
import app.customtabs.CustomTabsManager
import app.graphics.DrawableUtils
import app.math.PendingIntentFlags
import com.flipboard.customTabs.CustomTabsReceiver
import flipboard.core.R
import flipboard.gui.SourceLabelFormatter
import flipboard.gui.section.ActionType
import flipboard.gui.section.SocialActionStates
import flipboard.gui.section.SectionMenuItem
import flipboard.gui.section.ServiceType
import flipboard.gui.section.commentAction
import flipboard.gui.section.flipAction
import flipboard.gui.section.likeAction
import flipboard.gui.section.mastodonBoostAction
import flipboard.gui.section.repostAction
import flipboard.gui.section.shareAction
import flipboard.gui.section.starAction
import flipboard.service.FlipboardManager

/**
 * Utils class to store and restore the state of the action buttons on Custom Tabs
 *
 */
object CoreActionsHelper {
    /**
     * All toolbar buttons share this one broadcast; a fixed request code with FLAG_UPDATE_CURRENT
     * reuses and updates the same PendingIntent on every call, and mutability lets the browser
     * fill in extras such as the clicked view's id.
     */
    private fun createCoreActionsPendingIntent(context: Context): PendingIntent {
        val pendingIntent = PendingIntent.getBroadcast(
            context.applicationContext,
            8765309,
            Intent(context.applicationContext, CustomTabsReceiver::class.java),
            PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, true)
        )
        return pendingIntent
    }

    /**
     * Renders the current states into the layout; a count text is set only when its countDisplay
     * is not INVISIBLE_IF_ZERO or the count is nonzero, so comment count 0 under INVISIBLE_IF_ZERO
     * stays unset, while 3 shows "3".
     */
    private fun buildRemoteViews(context: Context, coreActionStates: SocialActionStates): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.custom_tabs_core_actions).apply {
            // Mastodon fills the like slot with the star action; every other mode uses the like
            // action.
            val starAction = when (coreActionStates.mode) {
                ServiceType.MASTODON -> starAction
                ServiceType.FLIPBOARD, ServiceType.EXTERNAL -> likeAction
            }
            // Like
            if (coreActionStates.likeState.enabled && starAction.selectable && coreActionStates.likeState.highlighted) {
                setImageViewResource(
                    R.id.custom_tabs_core_actions_like_action,
                    starAction.selectedIconResId
                )
            } else {
                // Disabled likes are tinted white_50 and drawn as a bitmap, so the same base icon
                // looks dimmed instead of needing a separate resource.
                val likeColor = if (coreActionStates.likeState.enabled) R.color.white else R.color.white_50
                val customTabBarStadiumButtonDrawable = DrawableUtils.tint(
                    DrawableUtils.getDrawable(context, starAction.iconResId),
                    DrawableUtils.getColor(context, likeColor)
                )
                val likeBitmap = customTabBarStadiumButtonDrawable.toBitmap()
                setImageViewBitmap(R.id.custom_tabs_core_actions_like_action, likeBitmap)
            }
            if (starAction.countDisplay != SectionMenuItem.CountDisplay.INVISIBLE_IF_ZERO || coreActionStates.likeState.count != 0) {
                setTextViewText(R.id.custom_tabs_core_actions_like_count, coreActionStates.likeState.count.toString())
            }
            // Comment
            setImageViewResource(R.id.custom_tabs_core_actions_comment_action, commentAction.iconResId)
            if (commentAction.countDisplay != SectionMenuItem.CountDisplay.INVISIBLE_IF_ZERO || coreActionStates.commentState.count != 0) {
                setTextViewText(
                    R.id.custom_tabs_core_actions_comment_count,
                    coreActionStates.commentState.count.toString()
                )
            }
            // Flip
            setImageViewResource(R.id.custom_tabs_core_actions_flip_action, flipAction.iconResId)
            if (flipAction.countDisplay != SectionMenuItem.CountDisplay.INVISIBLE_IF_ZERO || coreActionStates.flipState.count != 0) {
                setTextViewText(R.id.custom_tabs_core_actions_flip_count, coreActionStates.flipState.count.toString())
            }
            // Share
            val shareIconResId = when (coreActionStates.mode) {
                ServiceType.MASTODON -> mastodonBoostAction.iconResId
                ServiceType.FLIPBOARD -> shareAction.iconResId
                ServiceType.EXTERNAL -> repostAction.iconResId
            }

            setImageViewResource(R.id.custom_tabs_core_actions_share_action, shareIconResId)
        }
        return remoteViews
    }

    /**
     * Overwrites the shared states and callback on each call, so only the most recently built
     * tab's actions respond to clicks.
     */
    fun CustomTabsIntent.Builder.addCoreActions(
        context: Context,
        coreActionStates: SocialActionStates,
        onCoreActionClick: (ActionType) -> Unit,
    ) = apply {
        CoreActionsHelper.coreActionStates = coreActionStates
        CoreActionsHelper.onCoreActionClick = onCoreActionClick
        setSecondaryToolbarViews(
            buildRemoteViews(context, coreActionStates),
            coreActionIds,
            createCoreActionsPendingIntent(context)
        )
    }

    /**
     * Each menu entry needs a distinct request code, because intents that differ only in extras
     * would otherwise resolve to the same PendingIntent and all carry one action id; immutable
     * since nothing fills it in.
     */
    private fun buildMenuItemPendingIntent(context: Context, requestCode: Int, actionId: String): PendingIntent {
        val pendingIntent = PendingIntent.getBroadcast(
            context.applicationContext,
            requestCode,
            Intent(context.applicationContext, CustomTabsReceiver::class.java).apply {
                putExtra("extra_menu_item_action", actionId)
            },
            PendingIntentFlags.withMutability(0, false)
        )
        return pendingIntent
    }

    fun CustomTabsIntent.Builder.addMenuItems(context: Context, serviceId: String?, coreActionsConfiguration: ServiceType) =
        apply {
            // Capitalizes only the first character of the service's like label, for example "like"
            // becomes "Like"; an empty label is left as it is.
            val serviceLabel = SourceLabelFormatter.likeActionString(context, FlipboardManager.instance.getConfigService(serviceId)).let {
                if (it.isNotEmpty()) it.replaceFirstChar { text -> if (text.isLowerCase()) text.titlecase() else text.toString() } else it
            }
            addMenuItem(serviceLabel, buildMenuItemPendingIntent(context, 555, ActionId.Like.id))
            addMenuItem(
                context.getString(R.string.social_action_commentary),
                buildMenuItemPendingIntent(context, 556, ActionId.Comment.id)
            )
            addMenuItem(context.getString(R.string.flip_button), buildMenuItemPendingIntent(context, 557, ActionId.Flip.id))
            addMenuItem(context.getString(R.string.share_button), buildMenuItemPendingIntent(context, 558, ActionId.Share.id))
            // The fifth entry depends on the mode: FLIPBOARD adds none, while MASTODON and
            // EXTERNAL both use request code 559, which is safe only because a builder adds just
            // one of them.
            if (coreActionsConfiguration == ServiceType.MASTODON) {
                addMenuItem(
                    context.getString(R.string.social_action_boost_on_mastodon),
                    buildMenuItemPendingIntent(
                        context,
                        559,
                        ActionId.MastodonBoost.id
                    )
                )
            } else if (coreActionsConfiguration == ServiceType.EXTERNAL) {
                addMenuItem(
                    context.getString(R.string.social_action_repost),
                    buildMenuItemPendingIntent(
                        context,
                        559,
                        ActionId.ExternalShare.id
                    )
                )
            }
        }

    /**
     * Receives either a toolbar view id or a menu action id; the when branches are checked in
     * order and only the first match runs.
     */
    fun onCoreActionClicked(context: Context, clickedViewId: Int, clickedMenuItemId: String?) {
        coreActionStates?.let { coreActionStates ->
            onCoreActionClick?.let { onCoreActionClick ->
                when {
                    clickedViewId == R.id.custom_tabs_core_actions_like_action || clickedMenuItemId == ActionId.Like.id -> {
                        // A click on a disabled like does nothing; otherwise highlighted is
                        // flipped before the callback, so the redraw below shows the new state,
                        // for example false becomes true and the selected icon appears.
                        if (coreActionStates.likeState.enabled) {
                            val actionType = when (coreActionStates.mode) {
                                ServiceType.MASTODON -> starAction.buttonType
                                ServiceType.FLIPBOARD, ServiceType.EXTERNAL -> likeAction.buttonType
                            }
                            coreActionStates.likeState.highlighted = !coreActionStates.likeState.highlighted

                            onCoreActionClick.invoke(actionType)
                        }
                    }

                    clickedViewId == R.id.custom_tabs_core_actions_comment_action || clickedMenuItemId == ActionId.Comment.id -> {
                        onCoreActionClick.invoke(ActionType.COMMENT)
                    }

                    clickedViewId == R.id.custom_tabs_core_actions_flip_action || clickedMenuItemId == ActionId.Flip.id -> {
                        onCoreActionClick.invoke(ActionType.FLIP)
                    }

                    // The toolbar share button picks its action by mode, whereas the menu Share
                    // entry below always sends SHARE, and boost or repost come from their own menu
                    // entries.
                    clickedViewId == R.id.custom_tabs_core_actions_share_action -> {
                        val actionType = when (coreActionStates.mode) {
                            ServiceType.MASTODON -> mastodonBoostAction.buttonType
                            ServiceType.FLIPBOARD -> shareAction.buttonType
                            ServiceType.EXTERNAL -> repostAction.buttonType
                        }
                        onCoreActionClick.invoke(actionType)
                    }

                    clickedMenuItemId == ActionId.Share.id -> {
                        onCoreActionClick.invoke(ActionType.SHARE)
                    }

                    clickedMenuItemId == ActionId.ExternalShare.id -> {
                        onCoreActionClick.invoke(ActionType.EXTERNAL_REPOST)
                    }

                    clickedMenuItemId == ActionId.MastodonBoost.id -> {
                        onCoreActionClick.invoke(ActionType.MASTODON_BOOST)
                    }
                }
                // Redraws after every click, even one matching no branch; counts are redrawn from
                // unchanged state, and with no session the toolbar is not updated.
                CustomTabsManager.session?.setSecondaryToolbarViews(
                    buildRemoteViews(context, coreActionStates),
                    coreActionIds,
                    createCoreActionsPendingIntent(context)
                )
            }
        }
    }

    /**
     * View ids made clickable in the secondary toolbar; a click on any of them fires the shared
     * broadcast built above.
     */
    private val coreActionIds = intArrayOf(
        R.id.custom_tabs_core_actions_like_action,
        R.id.custom_tabs_core_actions_comment_action,
        R.id.custom_tabs_core_actions_flip_action,
        R.id.custom_tabs_core_actions_share_action
    )

    /**
     * Values carried in the "extra_menu_item_action" extra and compared against in
     * onCoreActionClicked.
     */
    private enum class ActionId(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost")
    }

    /**
     * Held in the singleton, so only one set of states exists at a time; like clicks change its
     * likeState in place.
     */
    private var coreActionStates: SocialActionStates? = null
    private var onCoreActionClick: ((ActionType) -> Unit)? = null
}
