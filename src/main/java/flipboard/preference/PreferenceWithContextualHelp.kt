/*
 * A plain preference whose widget area holds a contextual help button; each bind sets its click
 * listener, and a click opens the help section for helpshiftFaqPublishId.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.ads2.HelpshiftHelper
import flipboard.core.AppResources

class PreferenceWithContextualHelp(context: Context, private val helpshiftFaqPublishId: String) :
    Preference(context) {
    init {
        widgetLayoutResource = AppResources.layout.preference_widget_contextual_help
    }

    private fun onHelpClicked(v: View) {
        // A click does nothing when the view's context is not itself an Activity.
        val activity = v.context as? Activity
        if (activity != null) HelpshiftHelper.showSection(activity, helpshiftFaqPublishId)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val helpButton = holder.findViewById(AppResources.Id.preference_contextual_help)
        // Rows whose layout lacks the help view get no listener.
        helpButton?.let { it.setOnClickListener(this::onHelpClicked) }
    }
}
