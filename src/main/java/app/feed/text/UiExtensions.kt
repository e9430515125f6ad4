package app.feed.text

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

// Kotlin forms of the UiUtils helpers: as extensions (`view.setTextOrHide(text)`) and as plain
// top-level functions (`setTextOrHide(view, text)`). The plain forms carry their own JVM names,
// because both forms would otherwise compile to the same static method.

/** Sets the text and shows the view, or hides it (GONE) when the text is null or empty. */
fun TextView.setTextOrHide(text: CharSequence?) = UiUtils.setTextOrHide(this, text)

@JvmName("setTextOrHideOf")
fun setTextOrHide(view: TextView, text: CharSequence?) = UiUtils.setTextOrHide(view, text)

@ColorInt
fun Context.resolveThemeColor(@AttrRes attr: Int): Int = UiUtils.resolveThemeColor(this, attr)

@JvmName("resolveThemeColorOf")
@ColorInt
fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int = UiUtils.resolveThemeColor(context, attr)

@ColorInt
fun getColorRes(context: Context, @ColorRes colorRes: Int): Int = UiUtils.getColorRes(context, colorRes)

/** The color of the color resource [colorRes] in this context's theme. */
fun Context.colorRes(@ColorRes colorRes: Int): Int = UiUtils.getColorRes(this, colorRes)

fun Context.copyToClipboard(text: CharSequence) = UiUtils.copyToClipboard(this, text)

fun Context.showShortToastRes(@StringRes messageRes: Int) = UiUtils.showShortToastRes(this, messageRes)

@JvmName("showShortToastResOf")
fun showShortToastRes(context: Context, @StringRes messageRes: Int) = UiUtils.showShortToastRes(context, messageRes)

fun showToast(context: Context, @StringRes messageRes: Int) = UiUtils.showToast(context, messageRes)

fun hideKeyboardInActivity(activity: Activity) = UiUtils.hideKeyboard(activity)

fun Context.getDrawableNonNull(@DrawableRes drawableRes: Int): Drawable = UiUtils.getDrawableNonNull(this, drawableRes)
