package app.consent2

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The logger name is the receiver's simple class name, so anonymous objects get an empty name.
 */
private val Any.logger: Logger
    get() = Logger.getLogger(this::class.java.simpleName)

/**
 * Low-priority information intended for developer or advanced debugging
 *
 * @param message - Message to be logged - ${Message} or ${Object}.toString()
 */
fun Any.logFine(message: String?) {
    // A null message is logged as an empty string rather than the text "null".
    logger.log(Level.FINE, message ?: "")
}

/**
 * A red flag has been hit, that is most unlikely to be recovered from
 *
 * @param message - Message to be logged - ${Message} or ${Object}.toString()
 */
fun Any.logSevere(message: String?) {
    logger.log(Level.SEVERE, message ?: "")
}

/**
 * A severe-level alert and its cause
 *
 * @param message - Message to be logged Message or Object.toString()
 * @param throwable - A throwable/exception that is related to the log message
 */
fun Any.logSevereWithThrowable(message: String?, throwable: Throwable?) {
    // The throwable reaches the handler as record.thrown, and its stack trace is appended to the
    // entry.
    logger.log(Level.SEVERE, message ?: "", throwable)
}

/**
 * Normal behavior entries, non-erroneous messages
 *
 * @param message - Message to be logged - ${Message} or ${Object}.toString()
 */
fun Any.logInfo(message: String?) {
    logger.log(Level.INFO, message ?: "")
}

/**
 * A warning-level alert
 *
 * @param message - Message to be logged - ${Message} or ${Object}.toString()
 */
fun Any.logWarning(message: String?) {
    logger.log(Level.WARNING, message ?: "")
}

/** [logInfo] for [source], for callers inside another receiver's scope. */
@JvmName("logInfoFor")
fun logInfo(source: Any, message: String?) = source.logInfo(message)

/** [logSevere] for [source], for callers inside another receiver's scope. */
@JvmName("logSevereFor")
fun logSevere(source: Any, message: String?) = source.logSevere(message)

/** [logFine] for [source], for callers inside another receiver's scope. */
@JvmName("logFineFor")
fun logFine(source: Any, message: String?) = source.logFine(message)

/** [logWarning] for [source], for callers inside another receiver's scope. */
@JvmName("logWarningFor")
fun logWarning(source: Any, message: String?) = source.logWarning(message)

/** [logSevereWithThrowable] for [source], for callers inside another receiver's scope. */
@JvmName("logSevereWithThrowableFor")
fun logSevereWithThrowable(source: Any, message: String?, throwable: Throwable?) = source.logSevereWithThrowable(message, throwable)
