/*
 * Builds a fixed catalogue of user-comm items from the given Context's string resources, keyed by
 * each item's id. Several items chain together: a SEQUENCE action's data names another entry's
 * key, so add_magazine_to_home leads to topic_added_to_home_check_it_out, then
 * topic_added_to_home_tip, then topic_added_personalize_tip. getPageDrawables supplies the images
 * for the one paged, full-screen item. The private factories below map the template's parameter
 * names onto the model's fields.
 */
package app.ads2

import android.content.Context
import flipboard.core.R
import flipboard.gui.Popover
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * Stateless, so each call rebuilds its result.
 */
internal object UserCommsTemplates {

    /**
     * Each entry is a key-value Pair whose key repeats the item's userCommId. Strings resolve
     * against the Context on every call, so they follow its configuration at that time. Items that
     * pass no timeout keep a duration of 0.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {

        // A slide-up dialog whose accept button starts the sequence at
        // topic_added_to_home_check_it_out.
        val addToHome = "add_magazine_to_home" to UserCommsItem(
            userCommId = "add_magazine_to_home",
            type = UserCommsType.DIALOG,
            title = context.getString(R.string.add_to_home_alert_title_format),
            description = context.getString(R.string.add_to_home_alert_message),
            displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
            okButtonTitle = context.getString(R.string.action_sheet_add_to_home),
            okButtonAction = UserCommsAction(
                type = UserCommsActionType.SEQUENCE,
                data = "topic_added_to_home_check_it_out"
            ),
            cancelButtonTitle = context.getString(R.string.not_now_button),
            pages = null
        )

        // A hint that carries only a title, with no buttons or actions.
        val followTabTip = "follow_tab_tip_id" to UserCommsItem(
            userCommId = "follow_tab_tip_id",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_follow_tab_tip),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            okButtonTitle = null,
            cancelButtonTitle = null,
            okButtonAction = null,
            pages = null,
            orientation = Popover.Orientation.VERTICAL
        )

        // The full-screen item has three pages, matching the three drawables getPageDrawables
        // returns for this id. Each page repeats the item id and takes two resource strings, with
        // the remaining arguments null.
        val launchGroupMagazines = "launch_group_magazines" to UserCommsItem(
            userCommId = "launch_group_magazines",
            type = UserCommsType.EDU,
            title = null,
            description = null,
            displayType = UserCommsDisplayType.FULL_SCREEN,
            okButtonTitle = context.getString(R.string.get_started_button),
            cancelButtonTitle = null,
            okButtonAction = null,
            pages = listOf(
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_create_title),
                    null,
                    context.getString(R.string.edu_group_magazine_create_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_invite_title),
                    null,
                    context.getString(R.string.edu_group_magazine_invite_subtitle),
                    null,
                    null
                ),
                UserCommsPage(
                    "launch_group_magazines",
                    context.getString(R.string.edu_group_magazine_flip_title),
                    null,
                    context.getString(R.string.edu_group_magazine_flip_subtitle),
                    null,
                    null
                )
            )
        )

        // The accept and close buttons share the same dismiss label.
        val personalizeForYou = "personalize_for_you" to UserCommsItem(
            userCommId = "personalize_for_you",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_for_you),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            okButtonTitle = context.getString(R.string.hint_dismiss),
            okButtonAction = UserCommsAction(
                type = UserCommsActionType.CUSTOM,
                data = "todo"
            ),
            cancelButtonTitle = context.getString(R.string.hint_dismiss),
            pages = null,
            orientation = Popover.Orientation.VERTICAL
        )

        // Offers only a close button and no accept action.
        val searchMoreTopics = "search_more_topics_tooltip" to UserCommsItem(
            userCommId = "search_more_topics_tooltip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.hint_search_more_topics),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            okButtonTitle = null,
            cancelButtonTitle = context.getString(R.string.hint_dismiss),
            okButtonAction = null,
            pages = null,
            orientation = Popover.Orientation.VERTICAL
        )

        // A snackbar and the only item with a timeout: 5000 ms becomes its duration. Its accept
        // button continues the chain to topic_added_to_home_tip.
        val topicAddedCheckIt = "topic_added_to_home_check_it_out" to UserCommsItem(
            userCommId = "topic_added_to_home_check_it_out",
            type = UserCommsType.DIRECT_RESPONSE,
            title = context.getString(R.string.edu_topic_added_home_check_it_out_title),
            description = null,
            displayType = UserCommsDisplayType.SNACKBAR,
            okButtonTitle = context.getString(R.string.edu_topic_added_home_check_it_out_action_button),
            cancelButtonTitle = null,
            okButtonAction = UserCommsAction(
                type = UserCommsActionType.SEQUENCE,
                data = "topic_added_to_home_tip"
            ),
            pages = null,
            timeoutNoInteractionMillis = 5000,
            orientation = Popover.Orientation.VERTICAL
        )

        // Accepting moves on to topic_added_personalize_tip.
        val topicAddedTip = "topic_added_to_home_tip" to UserCommsItem(
            userCommId = "topic_added_to_home_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_topic_added_topic_home_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            okButtonTitle = context.getString(R.string.hint_dismiss),
            okButtonAction = UserCommsAction(
                type = UserCommsActionType.SEQUENCE,
                data = "topic_added_personalize_tip"
            ),
            cancelButtonTitle = context.getString(R.string.hint_dismiss),
            pages = null,
            orientation = Popover.Orientation.VERTICAL
        )

        // The last link in the sequence: no accept action, so the chain stops here.
        val topicAddedPersonalize = "topic_added_personalize_tip" to UserCommsItem(
            userCommId = "topic_added_personalize_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(R.string.edu_personalize_topic_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            okButtonTitle = null,
            cancelButtonTitle = context.getString(R.string.hint_dismiss),
            okButtonAction = null,
            pages = null,
            orientation = Popover.Orientation.VERTICAL
        )

        // Eight entries; mapOf keeps the last pair when two share a key, so the ids must stay
        // distinct for all eight to survive.
        return mapOf(addToHome,
            followTabTip,
            launchGroupMagazines,
            personalizeForYou,
            searchMoreTopics,
            topicAddedCheckIt,
            topicAddedTip,
            topicAddedPersonalize
        )
    }

    /**
     * Only launch_group_magazines has images, three of them. Any other id, including an unknown
     * one, gets an empty list.
     */
    fun getPageDrawables(userCommId: String): List<Int> {
        return when (userCommId) {
            "launch_group_magazines" -> {
                listOf(
                    R.drawable.edu_group_magazine_page_one,
                    R.drawable.edu_group_magazine_page_two,
                    R.drawable.edu_group_magazine_page_three
                )
            }
            else -> {
                emptyList()
            }
        }
    }
}

/**
 * A template item in the catalogue's own words: the "ok" button is the item's accept button, the
 * "cancel" button its close button, and the no-interaction timeout its duration.
 */
@Suppress("FunctionName")
private fun UserCommsItem(
    userCommId: String,
    type: UserCommsType,
    title: String?,
    description: String?,
    displayType: UserCommsDisplayType?,
    okButtonTitle: String?,
    cancelButtonTitle: String?,
    okButtonAction: UserCommsAction?,
    pages: List<UserCommsPage>?,
    timeoutNoInteractionMillis: Int = 0,
    orientation: Popover.Orientation = Popover.Orientation.VERTICAL
) = UserCommsItem(
    id = userCommId,
    type = type,
    title = title,
    description = description,
    displayStyleType = displayType,
    acceptButtonTitle = okButtonTitle,
    closeButtonTitle = cancelButtonTitle,
    acceptButtonAction = okButtonAction,
    pages = pages,
    duration = timeoutNoInteractionMillis,
    orientation = orientation
)

/** A template action; [data] is the action's value. */
@Suppress("FunctionName")
private fun UserCommsAction(type: UserCommsActionType, data: String?) = UserCommsAction(type = type, value = data)
