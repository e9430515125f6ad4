package theme

import android.content.Context
import androidx.annotation.AttrRes
import app.feed.text.UiUtils

/** The color that the theme attribute [attr] resolves to in this context. */
fun Context.attr(@AttrRes attr: Int): Int = UiUtils.resolveThemeColor(this, attr)
