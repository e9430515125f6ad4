package extensions

import android.content.Context
import app.feed.text.UiUtils

/** Whether the app shows its night (dark) theme in this context. */
fun Context.isInNightMode(): Boolean = UiUtils.isInNightMode(this)
