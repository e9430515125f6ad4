/*
 * Reads feature flags from Firebase Remote Config, using an in-code default whenever a key has no
 * non-blank value. fetchFlags fetches fresh values and activates them only if the fetch succeeds,
 * so flag reads return the last activated values until then.
 */
package flipboard.abtest

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteFlags {

    /**
     * Remote Config returns an empty string for unknown keys, so a blank value selects the
     * caller's default rather than the library's false.
     */
    private fun getBooleanFlag(key: String, defaultValue: Boolean): Boolean {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteVariable = firebaseRemoteConfig.getString(key)
        return if (remoteVariable.isNullOrBlank()) {
            defaultValue
        } else firebaseRemoteConfig.getBoolean(key)
    }

    /**
     * Same blank check as getBooleanFlag, returning the caller's default when the key has no
     * value.
     */
    private fun getLongFlag(key: String, defaultValue: Long): Long {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteVariable = firebaseRemoteConfig.getString(key)
        return if (remoteVariable.isNullOrBlank()) {
            defaultValue
        } else firebaseRemoteConfig.getLong((key))
    }

    @JvmStatic
    fun shouldOpenPopupInOriginalWebView(): Boolean {
        return getBooleanFlag("open_popup_in_original_web_view", true)
    }

    @JvmStatic
    fun fetchFlags() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.fetch()
            .addOnCompleteListener { task -> onFetchComplete(task) }
    }

    /**
     * A failed fetch activates nothing, so the previously active values stay in use.
     */
    private fun onFetchComplete(task: Task<*>) {
        if (task.isSuccessful) {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    fun showPersistentVideoAds(): Boolean {
        return getBooleanFlag("briefing_show_persistent_video_ads", true)
    }

    fun enableAdsPartnerSettings(): Boolean {
        return getBooleanFlag("enable_ads_partner_settings", true)
    }

    fun getInsertSimilarArticleDelaySeconds(): Long {
        // Defaults to -1 when the key is unset.
        return getLongFlag("insert_similar_article_delay_seconds", -1)
    }

    fun enableNglForEditorialFeeds(): Boolean {
        return getBooleanFlag("enable_ngl_for_editorial_feeds", true)
    }
}
