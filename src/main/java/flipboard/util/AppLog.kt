package flipboard.util

/** [FlipLog] under the name that the request log and static file cache use. */
typealias AppLog = FlipLog
