/*
 * Splits a customize-board response into a stream of its topic groups, with one emission per group
 * in list order.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import java.util.concurrent.atomic.AtomicReference

internal class FlattenCustomizeGroupsFunction(private val singleGroup: AtomicReference<Boolean?>) : Function<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {

    override fun apply(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
        // This is written before any group is emitted, so per-group consumers already know whether
        // there is exactly one. Zero groups store false.
        singleGroup.set(customizeBoardResponse.groups.size == 1)
        return Observable.fromIterable(customizeBoardResponse.groups)
    }
}
