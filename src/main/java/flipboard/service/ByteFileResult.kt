/*
 * Pairs downloaded bytes, which may be null, with the refetch flag handed to the base result.
 */
package flipboard.service

open class ByteFileResult(val fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : FileDownloadResult(shouldScheduleRefetch)
