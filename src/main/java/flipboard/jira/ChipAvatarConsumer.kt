/*
 * Turns a downloaded avatar bitmap into a Material chip's icon, using the chip's resources for
 * density scaling.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import io.reactivex.rxjava3.functions.Consumer
import com.google.android.material.chip.Chip

internal class ChipAvatarConsumer(private val chip: Chip) : Consumer<Bitmap> {
    public override fun accept(avatarBitmap: Bitmap) {
        chip.chipIcon = BitmapDrawable(chip.resources, avatarBitmap)
    }
}
