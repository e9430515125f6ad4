/*
 * Maps a language code, or the default locale, to a View layout direction through TextUtilsCompat.
 */
package locale

import android.view.View
import androidx.core.text.TextUtilsCompat
import java.util.Locale

/** Writing direction of languages. */
object LocaleUtil {

    /**
     * [View.LAYOUT_DIRECTION_RTL] (1) when [language] (an ISO code such as "ar") is written right
     * to left, else [View.LAYOUT_DIRECTION_LTR]; null means the device's language.
     */
    @JvmStatic
    fun getLayoutDirection(language: String?): Int {
        // An empty string is treated like null. A code is used as the language alone, with no
        // country or script.
        val locale = if (language.isNullOrEmpty()) Locale.getDefault() else Locale(language)
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale)
    }

    /** Whether the device's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = getLayoutDirection(null) == View.LAYOUT_DIRECTION_RTL
}
