package flipboard.service

/** Result of downloading a file. */
sealed class FileDownloadResult(private val shouldScheduleRefetch: Boolean)
