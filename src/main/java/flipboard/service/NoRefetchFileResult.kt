package flipboard.service

/** A [ByteFileResult] that never schedules a refetch. */
class NoRefetchFileResult(fileBytes: ByteArray?) : ByteFileResult(fileBytes, false)
