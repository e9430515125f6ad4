/*
 * Wraps android.util.Log debug calls behind one process-wide flag in the companion; every instance
 * reads that flag whatever its tag, and the lambda overloads build their message only when it is
 * on.
 */
package flipboard.toolbox

import android.util.Log

/**
 * A debug logger that writes under one [tag]. All tagged loggers share one switch, turned on and
 * off from the log settings screen ([setFlogging]); messages are built lazily, only when logging
 * is on.
 */
class TaggedLogger(val tag: String) {

    fun tag(): String = tag

    /** Logs the message at debug level when logging is on. */
    fun d(message: () -> String) {
        // The lambda is never invoked while logging is off, so costly messages cost nothing then.
        if (enabled) Log.d(tag, message())
    }

    /** Logs the message with [throwable] at debug level when logging is on. */
    fun d(throwable: Throwable?, message: () -> String) {
        if (enabled) Log.d(tag, message(), throwable)
    }

    /** Logs [message] at debug level when logging is on. */
    fun d(message: String) {
        if (enabled) Log.d(tag, message)
    }

    /** Same as [d]. */
    operator fun invoke(message: () -> String) = d(message)

    /** Turns logging on or off for every tagged logger. */
    fun setFlogging(enabled: Boolean) {
        // Writes the companion's shared flag, not a per-instance one.
        Companion.enabled = enabled
    }

    companion object {
        private const val DEFAULT_TAG = "flipboard"

        /**
         * Volatile so a switch made on one thread is seen by loggers on others.
         */
        @Volatile
        private var enabled = false

        /** The app-wide logger, also the handle for switching logging on and off. */
        @JvmStatic
        val logger = TaggedLogger(DEFAULT_TAG)

        @JvmStatic
        fun isEnabled(): Boolean = enabled

        /** Property form of [isEnabled]. */
        val isEnabled: Boolean
            @JvmName("isEnabledValue") get() = enabled

        /** Whether debug messages get written: logging is on, or the system enables the tag. */
        @JvmStatic
        fun isLoggable(): Boolean = enabled || Log.isLoggable(DEFAULT_TAG, Log.DEBUG)

        /** Logs the message with the app-wide logger. */
        fun log(message: () -> String) = logger.d(message)

        /** Returns this value, or logs the message and returns null when the value is null. */
        fun <T> T?.orLog(message: () -> String): T? {
            // The message goes through the app-wide logger, so it is only written while logging is
            // on.
            if (this == null) log(message)
            return this
        }

        /**
         * Returns [value], or null when it is null or a blank string; the failure is logged with
         * the message.
         */
        fun <T> orFail(value: T?, message: () -> String): T? {
            // A string of only spaces also counts as missing: orFail("   ") returns null, while a
            // non-text value such as 0 passes through.
            if (value == null || (value is CharSequence && value.isBlank())) {
                // This warning is written whether or not the switch is on.
                Log.w(DEFAULT_TAG, message())
                return null
            }
            return value
        }
    }
}
