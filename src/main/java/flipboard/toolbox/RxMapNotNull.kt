/*
 * Each value becomes zero or one emission through concatMap, so order holds and null results
 * simply vanish from the stream.
 */
package flipboard.toolbox

import io.reactivex.rxjava3.core.Observable

/**
 * Maps each value with [mapper] and drops the values it maps to null, keeping the order of the
 * source.
 */
fun <T : Any, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> =
    concatMap { value ->
        val mapped = mapper(value)
        if (mapped != null) Observable.just(mapped) else Observable.empty()
    }
