package flipboard.service

/**
 * A ByteFileResult that forwards its bytes and refetch flag unchanged.
 */
class RefetchableFile(fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : ByteFileResult(fileBytes, shouldScheduleRefetch)
