/*
 * A checkbox preference drawn as a radio button: a click can check it but never uncheck it, so
 * unchecking is left to other code.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.AppResources

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        widgetLayoutResource = AppResources.layout.preference_widget_radio_button
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
