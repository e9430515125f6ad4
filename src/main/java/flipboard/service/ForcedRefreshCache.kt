/*
 * A FileDownloadResult subclass that always passes true to its parent.
 */
package flipboard.service

class ForcedRefreshCache: FileDownloadResult(true)
