package app.rx

/**
 * A value that may be absent. Rx streams cannot carry null, so a missing result travels as an
 * Optional2 holding null instead.
 */
data class Optional2<T : Any>(val value: T?) {
    /** The value, or null when empty. */
    fun get(): T? = value

    val isEmpty: Boolean
        get() = value == null
}
