package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.widget.FlipboardWidgetManager
import java.util.concurrent.TimeUnit

/**
 * How often the home screen widget moves on to the next story. The interval is kept in
 * milliseconds under "pref_key_widget_update_interval_millis" (0 for never) in the widgets'
 * preferences, and the refresh alarm is set again on each choice; the widget opens this screen on
 * its first manual step while nothing is stored yet.
 */
class WidgetSettingsFragment : PreferenceFragmentCompat() {

    private enum class Interval(val millis: Long, @StringRes val displayNameResId: Int) {
        MINUTES_30(TimeUnit.MINUTES.toMillis(30), R.string.widget_update_interval_30_minutes),
        HOUR_1(TimeUnit.HOURS.toMillis(1), R.string.widget_update_interval_1_hour),
        HOURS_3(TimeUnit.HOURS.toMillis(3), R.string.widget_update_interval_3_hours),
        HOURS_6(TimeUnit.HOURS.toMillis(6), R.string.widget_update_interval_6_hours),
        NEVER(0L, R.string.widget_config_never)
    }

    companion object {
        const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"

        /** The chosen interval in milliseconds, 0 for never; an hour while nothing is chosen. */
        fun updateIntervalMillis(): Long =
            FlipboardWidgetManager.preferences.getLong(KEY_UPDATE_INTERVAL, Interval.HOUR_1.millis)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        val category = PreferenceCategory(ctx).apply {
            setTitle(R.string.widget_update_interval_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val saved = updateIntervalMillis()
        var selectedPref: CheckBoxPreference? = null
        for (interval in Interval.entries) {
            val pref = RadioButtonPreference(ctx).apply {
                setTitle(interval.displayNameResId)
                isPersistent = false
                setChecked(interval.millis == saved)
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    if (selectedPref != this) {
                        selectedPref?.setChecked(false)
                        selectedPref = this
                    }
                    FlipboardWidgetManager.preferences.edit().putLong(KEY_UPDATE_INTERVAL, interval.millis).apply()
                    FlipboardWidgetManager.instance.scheduleRefresh(ctx.applicationContext)
                    true
                }
                isIconSpaceReserved = false
            }
            category.addPreference(pref)
        }
        preferenceScreen = screen
    }
}
