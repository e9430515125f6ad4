package app.feed.text

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import java.util.Locale

/**
 * View, resource, toast, keyboard and intent helpers shared by the screens. Kotlin code calls them
 * as `UiUtils.x(...)`; Java code calls the same static methods.
 */
object UiUtils {

    /** Sets [text] on [view] and shows it, or hides the view (GONE) when the text is null or empty. */
    @JvmStatic
    fun setTextOrHide(view: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.text = text
            view.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    @ColorInt
    fun getColorRes(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = getColorRes(context, colorRes)

    /** Resolves a color theme attribute (such as `R.attr.textPrimary`) against the context's theme. */
    @JvmStatic
    @ColorInt
    fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) {
            return 0
        }
        // A reference to a color resource (or selector) resolves to that resource's color.
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            value.data
        }
    }

    @JvmStatic
    @ColorInt
    fun themeColor(context: Context, @AttrRes attr: Int): Int = resolveThemeColor(context, attr)

    @JvmStatic
    @ColorInt
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = resolveThemeColor(context, attr)

    @JvmStatic
    @ColorInt
    fun getColorFromAttribute(context: Context, @AttrRes attr: Int): Int = resolveThemeColor(context, attr)

    /** A mutable copy of the drawable, or null when the resource cannot be loaded. */
    @JvmStatic
    fun getDrawableRes(context: Context, @DrawableRes drawableRes: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableRes)?.mutate()

    /** Like [getDrawableRes], but fails when the resource does not give a drawable. */
    @JvmStatic
    fun getDrawableNonNull(context: Context, @DrawableRes drawableRes: Int): Drawable =
        getDrawableRes(context, drawableRes)
            ?: throw IllegalArgumentException("No drawable for resource id $drawableRes")

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes drawableRes: Int): Drawable = getDrawableNonNull(context, drawableRes)

    /** Tints [drawable] with [color] and returns the tinted (wrapped, mutated) drawable. */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable {
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    /** Tints the image of [imageView]; a null color removes the tint. */
    @JvmStatic
    fun setImageTint(imageView: ImageView, @ColorInt color: Int?) {
        imageView.imageTintList = color?.let { ColorStateList.valueOf(it) }
    }

    @JvmStatic
    fun applyColorFilter(drawable: Drawable, @ColorInt color: Int, blendMode: BlendModeCompat) {
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, blendMode)
    }

    @JvmStatic
    fun showToast(context: Context, @StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showShortToast(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showShortToastRes(context: Context, @StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showLongToast(context: Context, message: CharSequence?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showLongToastRes(context: Context, @StringRes messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
    }

    /** An error toast: shown long, so the user can read what went wrong. */
    @JvmStatic
    fun showErrorToast(context: Context, @StringRes messageRes: Int) {
        showLongToastRes(context, messageRes)
    }

    /** Tells the user that unfollowing failed (for example when the last sections cannot be removed). */
    @JvmStatic
    fun showFailUnfollowUserToast(context: Context, @StringRes messageRes: Int) {
        showLongToastRes(context, messageRes)
    }

    /** Copies [text] to the clipboard and, when a [toastMessage] is given, confirms with a toast. */
    @JvmStatic
    @JvmOverloads
    fun copyToClipboard(context: Context, text: CharSequence, toastMessage: CharSequence? = null) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        if (toastMessage != null) {
            showShortToast(context, toastMessage)
        }
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence, @StringRes toastMessageRes: Int) {
        copyToClipboard(context, text, context.getString(toastMessageRes))
    }

    @JvmStatic
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the keyboard for whatever view of [activity] has the focus (or its window). */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        hideKeyboard(view)
    }

    @JvmStatic
    fun hideKeyboardInActivity(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun hideSoftKeyboard(view: View) = hideKeyboard(view)

    /** Hides the keyboard and takes the focus away from [view]. */
    @JvmStatic
    fun dismissKeyboard(view: View) {
        hideKeyboard(view)
        view.clearFocus()
    }

    /** Focuses [view] and opens the keyboard for it. */
    @JvmStatic
    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Reads a string extra and removes it, so it is acted on only once. */
    @JvmStatic
    fun consumeStringExtra(intent: Intent?, key: String): String? {
        if (intent == null || !intent.hasExtra(key)) return null
        val value = intent.getStringExtra(key)
        intent.removeExtra(key)
        return value
    }

    @JvmStatic
    fun consumeBooleanExtra(intent: Intent?, key: String, defaultValue: Boolean): Boolean {
        if (intent == null || !intent.hasExtra(key)) return defaultValue
        val value = intent.getBooleanExtra(key, defaultValue)
        intent.removeExtra(key)
        return value
    }

    @JvmStatic
    fun consumeIntExtra(intent: Intent?, key: String, defaultValue: Int): Int {
        if (intent == null || !intent.hasExtra(key)) return defaultValue
        val value = intent.getIntExtra(key, defaultValue)
        intent.removeExtra(key)
        return value
    }

    /** True when the context's configuration is in night (dark) mode. */
    @JvmStatic
    fun isInNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isNightMode(context: Context): Boolean = isInNightMode(context)

    @JvmStatic
    fun isInDarkTheme(context: Context): Boolean = isInNightMode(context)

    /** True when this app is installed as a system (preinstalled) app. */
    @JvmStatic
    fun isSystemApp(context: Context): Boolean =
        (context.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0

    /** The primary locale of [configuration]. */
    @JvmStatic
    fun getLocaleCompat(configuration: Configuration): Locale =
        ConfigurationCompat.getLocales(configuration)[0] ?: Locale.getDefault()

    /** Converts HTML (or plain text with entities) to plain text; null when nothing is left. */
    fun String.toPlainText(): String? {
        val plain = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        return plain.ifEmpty { null }
    }
}
