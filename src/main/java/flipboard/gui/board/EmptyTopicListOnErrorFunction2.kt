/*
 * Resumes a failing topic-list stream with an empty observable, turning every error into a plain
 * completion that emits nothing.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.model.TopicInfo

internal object EmptyTopicListOnErrorFunction2 : Function<Throwable, ObservableSource<out List<TopicInfo>>> {

    override fun apply(error: Throwable): ObservableSource<out List<TopicInfo>> {
        return Observable.empty()
    }
}
