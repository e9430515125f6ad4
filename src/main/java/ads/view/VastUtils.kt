/*
 * Reads click, media and tracking data from the first creative of a parsed Vast and picks an MP4
 * media file. The VastUtils object exposes the same functions as static methods for Java callers.
 */
package ads.view

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThrough(vast: Vast?): String? {
    // A null at any step of the chain, or an empty creative list, makes the result null.
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
}

fun getClickTracking(vast: Vast?): List<String>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking
}

// Picks the widest MP4 file
fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    val mp4Files = mediaFiles?.filter {
        it.type?.contains("mp4") == true
    } ?: return null

    // Files whose type lacks mp4, including null types, were already dropped. For mp4 widths 640
    // and 1280 plus a 1920 webm, this returns the 1280 file; with no mp4 file it returns null.
    return mp4Files.maxByOrNull {
        it.width
    }
}

/** The functions above under the name their callers give them, VastUtils.getClickThrough(...) and so on. */
object VastUtils {
    @JvmStatic
    fun getClickThrough(vast: Vast?): String? = ads.view.getClickThrough(vast)

    @JvmStatic
    fun getClickTracking(vast: Vast?): List<String>? = ads.view.getClickTracking(vast)

    @JvmStatic
    fun getMediaFiles(vast: Vast?): List<MediaFile>? = ads.view.getMediaFiles(vast)

    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? = ads.view.getTrackingEvents(vast)

    @JvmStatic
    fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? = ads.view.selectLargestMp4(mediaFiles)
}
