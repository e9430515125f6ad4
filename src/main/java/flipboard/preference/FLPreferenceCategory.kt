/*
 * A preference category that, when zeroMargins is set and its title is null or blank, clears all
 * four margins of its row view on each bind.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    var zeroMargins = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        if (zeroMargins && title.isNullOrBlank()) {
            holder.itemView.let {
                // The cast throws if the row's layout params are not MarginLayoutParams.
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(0, 0, 0, 0)
                it.layoutParams = params
            }
        }
    }
}
