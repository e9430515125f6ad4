/*
 * Shows AdSettingsFragment in a fragment container under a toolbar that carries the general
 * settings title; launch starts it with FLAG_ACTIVITY_NEW_TASK, so a context that is not an
 * Activity can call it.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.settings.AdSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.gui.actionbar.FLToolbar

class PartnerAdsPreferenceActivity : FlipboardActivity() {

    private lateinit var toolbar: FLToolbar
    override fun getPageId(): String = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.fragment_container_with_toolbar_inverted)

        toolbar = findViewById(AppResources.Id.toolbar)
        toolbar.resetTitleLayout()
        setSupportActionBar(toolbar)
        toolbar.setTitle(AppResources.string.settings_vc_title)
        // Unlike FLPreferenceActivity, this replaces the fragment on every onCreate, including
        // recreation, so a restored fragment is swapped for a new instance.
        supportFragmentManager.beginTransaction()
            .replace(AppResources.Id.fragment_container, AdSettingsFragment())
            .commit()
    }

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
