package graphics

import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorInt

/** Builders of drawables and filters for tinted, touchable views. */
object DrawableUtil {

    /**
     * [content] with a ripple of [rippleColor] drawn over it on touch; the ripple stays inside
     * the content's shape.
     */
    @JvmStatic
    fun rippleDrawable(content: Drawable, @ColorInt rippleColor: Int): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, content)

    /** Paints an image in [color], keeping its alpha (a plain tint). */
    @JvmStatic
    fun colorFilter(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
