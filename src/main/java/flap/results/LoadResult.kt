/*
 * Carries a load's outcome to callers as a value or a Failure. Failure's throwable always has
 * something to report: the LoadError's own cause, or else a LoadException built from the error and
 * message.
 */
package flap.results

/**
 * The outcome of loading something: the value, or why it could not be had.
 */
sealed class LoadResult<out T> {
    data class Success<out T>(val value: T) : LoadResult<T>()

    /**
     * [code] is the server's status or error code and [message] its message, when it sent one;
     * [body] is the server's response, when there was one.
     */
    data class Failure(
        val error: LoadError,
        val code: Int? = null,
        val message: String? = null,
        val body: Any? = null,
    ) : LoadResult<Nothing>() {
        /** The cause, as a Throwable to report or rethrow. */
        val throwable: Throwable
            get() = error.throwable ?: LoadException(error, message)
    }
}

/**
 * Thrown for (or reported as) a failure that has no exception of its own.
 */
class LoadException(val error: LoadError, message: String?) :
    Exception(message ?: error::class.java.simpleName)
