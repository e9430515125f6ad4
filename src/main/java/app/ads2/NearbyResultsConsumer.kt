/*
 * Consumes the nearby-lists response and fills the open topic selection dialog with local topics.
 * An empty result closes that dialog and shows a non-cancelable "no results" dialog instead.
 * Otherwise an entry event is logged, the title and message are chosen, topics the user already
 * follows are removed, their count is written into pageNum, and each selection change follows the
 * chosen topics at once. If every result is already followed, the dialog is replaced by a
 * non-cancelable "follows all" dialog.
 */
package app.ads2

import android.view.View
import dialog.TopicSelectionDialog
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.AppManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicReference

class NearbyResultsConsumer(
    private val dialog: TopicSelectionDialog,
    private val activity: BaseActivity,
    private val source: String,
    private val pageNum: AtomicReference<Int?>,
) : Consumer<NearbyLocationResponse> {

    override fun accept(response: NearbyLocationResponse) {
        handleResponse(response)
    }

    fun handleResponse(response: NearbyLocationResponse) {
        val results = response.results
        // Returns before the entry event is logged, so an empty response logs nothing here.
        if (results.isEmpty()) {
            dialog.dismiss()
            val dialogNoResults = TopicSelectionDialog.DialogBuilder(
                activity = activity,
                multiChoice = false,
                titleRes = R.string.follow_local_prompt_no_results_title,
                messageRes = R.string.follow_local_prompt_no_results_message,
                positiveRes = R.string.follow_local_prompt_success_button,
                negativeRes = null,
                positiveListener = ::onNoResultsConfirm,
                negativeListener = ::onNoResultsCancel,
                cancelAction = null
            )
            dialogNoResults.build().apply {
                setCancelable(false)
            }.show()
            return
        }
        val event = UsageEvent.create(EventAction.enter, EventCategory.general, source).apply {
            set(CommonEventData.type, EventDataType.local_category_selector)
        }
        event.submit(doNotAggregate = true)
        val sectionIds = AppManager.instance.user.sections.map { it.remoteid }
        val resultIds = results.map { it.remoteid }
        // True when at least one result id matches the remote id of a section the user already
        // has.
        val alreadyFollowing = resultIds.any { sectionIds.contains(it) }
        // Default locations take priority: they set both title and message, while the other two
        // cases change only the message and name the first result's title.
        if (response.defaultLocations) {
            dialog.setTitle(activity.getString(R.string.follow_local_prompt_fallback_title))
            dialog.setMessage(activity.getString(R.string.follow_local_prompt_fallback_message))
        } else if (alreadyFollowing) {
            dialog.setMessage(
                activity.getString(
                    R.string.follow_local_prompt_already_following_message,
                    results.first().title
                )
            )
        } else {
            dialog.setMessage(
                activity.getString(
                    R.string.follow_local_prompt_message,
                    results.first().title
                )
            )
        }
        // topics the user already follows are left out of the selection
        val filteredResults = results.filterNot { sectionIds.contains(it.remoteid) }
        // Counts the results that were filtered out; for example, 5 results with 2 already
        // followed show 3 topics and store 2. TopicSelectionLogger logs a reference of this type
        // as page_num.
        pageNum.set(results.size - filteredResults.size)
        dialog.setTopics(filteredResults)
        // Following happens on every selection change, not only when the dialog is confirmed.
        dialog.setOnSelectionChanged { choices ->
            saveSelectedTopics(activity, source, choices)
        }
        // The topics and listener are set before this check, so the dismissed dialog still holds
        // an empty topic list when the "follows all" dialog replaces it.
        if (filteredResults.isEmpty()) {
            dialog.dismiss()
            val errDialog = TopicSelectionDialog.DialogBuilder(
                activity = activity,
                multiChoice = false,
                titleRes = R.string.follow_local_prompt_user_follows_all_title,
                messageRes = R.string.follow_local_prompt_user_follows_all_message,
                positiveRes = R.string.follow_local_prompt_success_button,
                negativeRes = null,
                positiveListener = ::onAllFollowedConfirm,
                negativeListener = ::onAllFollowedCancel,
                cancelAction = null
            )
            errDialog.build().apply {
                setCancelable(false)
            }.show()
        }
    }

    private fun saveSelectedTopics(
        activity: BaseActivity,
        source: String,
        choices: Set<TopicInfo>,
    ) {
        LocationHelper.followLocalTopics(activity, choices, source)
    }

    private fun onNoResultsConfirm(view: View) {
    }

    private fun onNoResultsCancel(view: View) {
    }

    private fun onAllFollowedConfirm(view: View) {
    }

    private fun onAllFollowedCancel(view: View) {
    }
}
