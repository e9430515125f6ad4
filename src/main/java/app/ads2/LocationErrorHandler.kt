/*
 * Works as an RxJava error consumer for the local topic location flow. Each throwable is first
 * normalized into a LocationException, the topic dialog is closed if it is showing, and then one
 * of two paths runs: a resolvable Play Services error logs a prompt event and starts the system
 * resolution, and any other error goes to LocationHelper.showLocationException.
 */
package app.ads2

import com.google.android.gms.common.api.ResolvableApiException
import dialog.TopicSelectionDialog
import flipboard.activities.BaseActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeoutException

class LocationErrorHandler(
    private val dialog: TopicSelectionDialog,
    private val source: String,
    private val activity: BaseActivity,
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        handleLocationError(throwable)
    }

    fun handleLocationError(throwable: Throwable) {
        // A TimeoutException becomes the timeout kind, an existing LocationException passes
        // through unchanged, and anything else is wrapped as the generic local topic error.
        val err = when (throwable) {
            is TimeoutException -> LocationException(
                LocationException.LocationErrorKind.LOCAL_TOPIC_TIMEOUT,
                throwable
            )

            is LocationException -> throwable
            else -> LocationException(LocationException.LocationErrorKind.LOCAL_TOPIC_ERROR, throwable)
        }
        if (dialog.isShowing()) {
            dialog.dismiss()
        }
        // The wrapped cause decides the path; the return keeps the generic error display from also
        // showing while the resolution is in progress.
        if (err.error is ResolvableApiException) {
            val event = UsageEvent.create(EventAction.enter, EventCategory.alert, source).apply {
                set(CommonEventData.type, EventDataType.gps_prompt_location_services)
            }
            event.submit(doNotAggregate = true)
            // request code for the location settings resolution
            (err.error as ResolvableApiException).startResolutionForResult(activity, 120)
            return
        }
        LocationHelper.showLocationException(activity, err, source)
    }
}
