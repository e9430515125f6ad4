/*
 * Handles the server reply to a like or unlike request. A successful reply builds a like or unlike
 * usage event tagged with the section, promotion and navigation source, and submits it. For a like
 * on an item with ad metric values, it also logs the ad like metric. It then tells the current
 * user the like changed. Any other reply is thrown as an IOException, so the stream fails instead
 * of counting as success.
 */
package flipboard.service

import app.usage.UsageEvents.createItemEvent
import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

class LikeResponseConsumer(
    private val liked: Boolean,
    private val section: Section?,
    private val item: FeedItem,
    private val promoted: Boolean,
    private val navFrom: String?
    ) : Consumer<FlapObjectResult<*>> {
    override fun accept(response: FlapObjectResult<*>) {
        onLikeResponse(response)
    }
    fun onLikeResponse( response: FlapObjectResult<*>){
        // Both the success flag and code 200 are required; a reply marked successful with any
        // other code takes the IOException branch.
        if(response.success && response.code == 200) {
            val eventCategory: UsageEvent.EventCategory = UsageEvent.EventCategory.item
            var eventAction : UsageEvent.EventAction
            if (liked) {
                eventAction= UsageEvent.EventAction.like
            } else {
                eventAction= UsageEvent.EventAction.unlike
            }
            val eventCreated = createItemEvent(eventCategory, eventAction, section, item, item.service)
            if (item.isSection) {
                // For section items, the section's remote id goes in the method field; it is null
                // when the item has no section.
                eventCreated[UsageEvent.CommonEventData.method] = item.section?.remoteid
            }
            // Either the caller's flag or the item's own promoted state is enough to mark the
            // event promoted.
            if (promoted || item.isPromoted()) {
                eventCreated[UsageEvent.CommonEventData.promoted] = true
            }
            eventCreated[UsageEvent.CommonEventData.nav_from] = navFrom
            eventCreated.submit(true)
            val adMetricValues: AdMetricValues? = item.adMetricValues
            // The ad metric is logged only for likes, never for unlikes, and only when the item
            // carries ad metric values.
            if (liked && adMetricValues != null) {
                AdManager.logAdMetricSimple(adMetricValues.like, item.flintAd, true, false)
            }
            FlipboardManager.getInstance().getUser().onItemLikeChanged(liked)

        }else{
            throw IOException(response.errormessage)
        }

    }
}
