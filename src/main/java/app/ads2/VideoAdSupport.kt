/*
 * Scans the device's regular codec list on the first isSupported call for any decoder of
 * "video/avc", then returns that cached answer without scanning again.
 */
package app.ads2

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/**
 * Whether this device can play video ads: VAST media files are H.264 MP4, so a decoder for
 * "video/avc" must be present. Looked up once.
 */
object VideoAdSupport {
    private val supported: Boolean by lazy {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info: MediaCodecInfo ->
            !info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) }
        }
    }

    @JvmStatic
    fun isSupported(): Boolean = supported
}
