package flipboard.util

/** [FlipLog] under the name that some screens use. */
typealias Logger = FlipLog
