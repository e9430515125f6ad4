package ads.view

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThrough(vast: Vast?): String? {
    // Only the first creative is read; null when any level is missing or there are no creatives.
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getClickTracking(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

// Picks the widest MP4 file
fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    // Null input gives null, while an empty or MP4-free list gives an empty list and thus null
    // from maxByOrNull.
    val mp4Files = mediaFiles?.filter {
        // Matches "mp4" anywhere in the type, case-sensitive; a null type is excluded.
        it.type?.contains("mp4") == true
    } ?: return null

    // Ties keep the first file of the greatest width.
    return mp4Files.maxByOrNull {
        it.width
    }
}
