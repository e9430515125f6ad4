package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/** Emits the elements of each list one by one (for flatMap over a list result). */
class ObservableUnwrapper<T : Any> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
