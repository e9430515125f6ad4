/*
 * Holds experiment flags backed by Firebase Remote Config. Each Experiment reads its key again on
 * every isEnabled call, so the answer follows whatever values the remote config instance holds at
 * that moment.
 */
package flipboard.abtest

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Client features that run as experiments. Each one is switched by a boolean remote-config flag;
 * with no remote value (or no remote config at all) it stays at its default, off.
 */
object Experiments {

    class Experiment internal constructor(private val flagKey: String, private val defaultEnabled: Boolean) {
        /**
         * For example, a remote value of true returns true whatever the default; with the key
         * unset, the default decides.
         */
        fun isEnabled(): Boolean {
            val remoteConfig = try {
                FirebaseRemoteConfig.getInstance()
            } catch (e: IllegalStateException) {
                // Firebase is not set up (no FirebaseApp): only the default applies.
                return defaultEnabled
            }
            // A blank remote string means no value is set, so the default is used instead of the
            // library's false.
            return if (remoteConfig.getString(flagKey).isBlank()) defaultEnabled else remoteConfig.getBoolean(flagKey)
        }
    }

    /** Feed items snap into place when a scroll ends. */
    @JvmField
    val itemSnapping = Experiment("experiment_item_snapping", false)

    /** A VAST video ad may be offered as the second ad of a slot. */
    private val vastSecondAd = Experiment("experiment_vast_second_ad", false)

    /**
     * The ad flag is private, so this is the only way to read it.
     */
    @JvmStatic
    fun isVastEnabled(): Boolean = vastSecondAd.isEnabled()
}
