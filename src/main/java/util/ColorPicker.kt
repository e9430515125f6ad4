/*
 * Registers one animated-image decoder factory on a Coil component registry, chosen by API level.
 */
package util

import android.os.Build
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/**
 * Lets an image loader decode animated images (GIF, and on API 28+ animated WebP and HEIF) into
 * animated drawables instead of their first frame.
 */
object ColorPicker {

    /**
     * Only one factory is ever added, so a loader built from this builder has a single animated
     * decoder.
     */
    fun addComponents(builder: ComponentRegistry.Builder) {
        // ImageDecoder handles every animated format from API 28; older devices only get GIFs
        if (Build.VERSION.SDK_INT >= 28) {
            builder.add(ImageDecoderDecoder.Factory())
        } else {
            builder.add(GifDecoder.Factory())
        }
    }
}
