@file:JvmName("MapResultKt")

package flap.results

/**
 * [result] as a LoadResult, its body turned into the value by [transformer]; the same as
 * `result.mapResult(transformer)`, in call form.
 */
fun <T, R> mapResult(result: ApiResult<T, *>, transformer: ((T) -> R)?): LoadResult<R> =
    result.mapResult(transformer)
