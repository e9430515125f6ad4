/*
 * Maps a device location to a single nearby-lists response, so it can serve as an RxJava flatMap
 * function.
 */
package app.ads2

import android.location.Location
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.AppManager
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

object NearbyLocationFetcher : Function<Location, Single<out NearbyLocationResponse>> {

    override fun apply(location: Location): Single<out NearbyLocationResponse> {
        return toNearbyResponse(location)
    }

    /**
     * singleOrError makes the result fail when the service stream completes empty or emits more
     * than one response.
     */
    fun toNearbyResponse(location: Location): Single<out NearbyLocationResponse> {
        return AppManager.instance.contentService.getNearbyService().getNearbyLists(
            location.latitude,
            location.longitude
        ).singleOrError()
    }
}
