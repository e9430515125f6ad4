/*
 * A checkbox preference whose widget area holds a contextual help button; each bind sets the
 * button's click listener, and a click opens the help section for faqPublishId through
 * HelpshiftHelper.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.ads2.HelpshiftHelper
import flipboard.core.AppResources

class CheckBoxPreferenceWithContextualHelp(context: Context, private val faqPublishId: String) :
    CheckBoxPreference(context) {
    init {
        widgetLayoutResource = AppResources.layout.preference_widget_contextual_help
    }

    private fun onHelpClicked(v: View) {
        // If the view's context is not itself an Activity, for example a context wrapper, the
        // click does nothing.
        val activity = v.context as? Activity
        if (activity != null) HelpshiftHelper.showSection(activity, faqPublishId)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val helpButton = holder.findViewById(AppResources.Id.preference_contextual_help)
        helpButton?.let { it.setOnClickListener(this::onHelpClicked) }
    }
}
