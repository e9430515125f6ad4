/*
 * Collects A/B experiment assignments from several sources and reports them as one comma-separated
 * list of "experimentId_groupId" entries. The server and flea experiment maps are stored as JSON
 * in shared preferences. saveServerExperiments stores the server map and parses it at once, and
 * loadFromPrefs re-parses both stored maps. Parsing keeps each test that has a group in
 * serverExperiments or fleaExperiments. Client test "739" from the server map instead goes through
 * applyDynamicHomeGroup, which sets the SearchTopicsOverride flags. Experiments set on the client
 * are persisted separately, and getAllExperiments merges every source with the Firebase Remote
 * Config values.
 */
package flipboard.abtest

import android.content.SharedPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import flipboard.json.Json
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import app.ads2.CrashReporter
import app.di.LocaleOverrideManager
import app.feed.text.PreferenceDelegates
import app.math.CommonUtils.getBoolean
import app.math.CommonUtils.getMap
import app.math.CommonUtils.getString

object ExperimentManager {
    /**
     * Comma-joined non-client server tests, or null when none had a group; replaced wholesale by
     * each parseServerExperiments call.
     */
    private var serverExperiments: String? = null
    /**
     * Comma-joined flea tests, or null when none qualified; reported only while the user is logged
     * in.
     */
    private var fleaExperiments: String? = null
    /**
     * In-memory entries for client tests applied locally, rebuilt empty on every server parse and
     * never persisted.
     */
    private var clientExperiments = StringBuilder()

    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        // Ids and groups must not contain ',' or '_' because the stored format splits on both.
        require(!experimentId.isNullOrBlank() && !groupId.isNullOrBlank()) { "Experiment Id:$experimentId or group id:$groupId is null or empty" }

        val existingExperimentsData = PreferenceDelegates.getString(SettingsPreferences.settingsPreferences, "experiments_from_client")
        val newExperimentsData: String
        // First entry is stored directly, e.g. ("12", "b") becomes "12_b".
        if (existingExperimentsData.isNullOrBlank()) {
            newExperimentsData = "${experimentId}_$groupId"
        } else {
            // Keying by experiment id makes a repeated id replace its group instead of adding a
            // second entry. mutableMapOf keeps insertion order, so "5_a,7_b" with ("5", "c")
            // becomes "5_c,7_b", and with ("9", "x") it becomes "5_a,7_b,9_x".
            val map = mutableMapOf<String, String>()
            val experimentsData = existingExperimentsData.split(',')
            experimentsData.forEach {
                // The id is the text before the first '_' and the group is the piece after it.
                val experiment = it.split('_')
                map[experiment[0]] = experiment[1]
            }
            if (map[experimentId] != groupId) {
                map[experimentId] = groupId
            }
            newExperimentsData = map.entries.joinToString(",") { entry -> "${entry.key}_${entry.value}" }
        }
        val editor = FlipboardManager.instance.sharedPreferences.edit()
        editor.putString("experiments_from_client", newExperimentsData)
        // apply() commits the edit in memory now and writes to disk asynchronously.
        editor.apply()
    }

    /**
     * Reads experiments from multiple sources and joins them with commas.
     * @return entries in the 'experimentId_groupId' format
     * */
    @JvmStatic
    fun getAllExperiments(): String {
        val sharedPreferences = FlipboardManager.instance.sharedPreferences
        val experimentsFromClient = sharedPreferences.getString("experiments_from_client", null)
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Every Remote Config key starting with "flab_experiment_" adds its string value unchanged
        // to the merged list.
        val experimentsFromFirebaseConfig = firebaseRemoteConfig.getKeysByPrefix("flab_experiment_").map {
            firebaseRemoteConfig.getString(it)
        }
        // Null sources are dropped here and blank ones by the filter below, so the empty
        // clientExperiments adds nothing. For example, client "5_a", server null, flea "8_b",
        // local "" and Firebase ["9_c"] give "5_a,8_b,9_c".
        return listOfNotNull(
            experimentsFromClient,
            serverExperiments,
            getFleaExperimentsValue(),
            clientExperiments.toString()
        )
            .plus(experimentsFromFirebaseConfig)
            .filter { it.isNotBlank() }
            .joinToString(",")
    }

    /**
     * With no experiments at all, splitting the empty string yields a list holding one empty
     * string, not an empty list.
     */
    @JvmStatic
    fun getExperimentList() = getAllExperiments().split(",")

    /**
     * Returns null, which drops flea experiments from the merge, unless the user is logged in.
     */
    private fun getFleaExperimentsValue(): String? {
        val experiments = fleaExperiments
        return experiments.takeIf {
            experiments != null && FlipboardManager.instance.user.isLoggedIn()
        }
    }

    /**
     * Synchronized on the object, so this and parseServerExperiments never interleave their
     * updates.
     */
    @Synchronized
    private fun parseFleaExperiments(experiments: Map<String, Any>) {
        val experimentsValue = StringBuilder()
        for (testId in experiments.keys) {
            val test = getMap(experiments, testId)
            val clientTest = getBoolean(test, "client_test", false)
            // Flea tests marked client_test are skipped outright, unlike server client tests.
            if (clientTest) {
                continue
            }
            val group = getString(test, "group", null)
            if (!group.isNullOrBlank()) {
                if (experimentsValue.isNotEmpty()) {
                    experimentsValue.append(",")
                }
                experimentsValue.append(testId)
                experimentsValue.append("_")
                experimentsValue.append(group)
            }
        }
        // An empty result is stored as null so getAllExperiments skips it.
        val valueToSave = experimentsValue.takeIf { it.isNotEmpty() }?.toString()
        this.fleaExperiments = valueToSave
    }

    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any>) {
        val experimentsValue = StringBuilder()
        // Reset first so client entries from an earlier parse do not survive.
        clientExperiments = StringBuilder()
        for (testId in experiments.keys) {
            val test = getMap(experiments, testId)
            val clientTest = getBoolean(test, "client_test", false)
            val group = getString(test, "group", null)
            // Tests without a group are ignored in both branches.
            if (group.isNullOrBlank()) {
                continue
            }
            if (clientTest) {
                // Only client test "739" is acted on, and it is recorded only if
                // applyDynamicHomeGroup accepts its group. Other client tests are dropped.
                if (testId == "739" && applyDynamicHomeGroup(group)) {
                    if (clientExperiments.isNotEmpty()) {
                        clientExperiments.append(',')
                    }
                    clientExperiments.append(testId)
                    clientExperiments.append('_')
                    clientExperiments.append(group)
                }
            } else {
                if (experimentsValue.isNotEmpty()) {
                    experimentsValue.append(",")
                }
                experimentsValue.append(testId)
                experimentsValue.append("_")
                experimentsValue.append(group)
            }
        }
        val valueToSave = experimentsValue.takeIf {
            it.isNotEmpty()
        }?.toString()
        this.serverExperiments = valueToSave
    }

    /**
     * Every path sets both override flags, so a rejected group also clears any earlier override.
     * It returns true only for groups "1" to "5" on an eligible phone with an English locale:
     * "1"/"2" set neither flag, "3" sets A, "4" sets B and "5" sets both.
     */
    private fun applyDynamicHomeGroup(group: String): Boolean {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.isTvDevice || flipboardManager.isTabletMode
                || !LocaleOverrideManager.isEnglishLocale) {
            SearchTopicsOverride.setOverrideA(false)
            SearchTopicsOverride.setOverrideB(false)
            return false
        }

        val uid = flipboardManager.user.uid.toLong()
        // Users whose uid is at or below the configured minimum are excluded.
        if (uid <= ConfigHolder.getConfigSetting().NoDynamicHomeMinimumUidV2) {
            SearchTopicsOverride.setOverrideA(false)
            SearchTopicsOverride.setOverrideB(false)
            return false
        }

        when (group) {
            "1", "2" -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(false)
            }
            "3" -> {
                SearchTopicsOverride.setOverrideA(true)
                SearchTopicsOverride.setOverrideB(false)
            }
            "4" -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(true)
            }
            "5" -> {
                SearchTopicsOverride.setOverrideA(true)
                SearchTopicsOverride.setOverrideB(true)
            }
            else -> {
                SearchTopicsOverride.setOverrideA(false)
                SearchTopicsOverride.setOverrideB(false)
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        // A null map leaves the stored and parsed state untouched.
        experiments?.run {
            val editor = FlipboardManager.instance.sharedPreferences.edit()
            // Persisted before parsing so loadFromPrefs can rebuild the same state on a later
            // start.
            editor.putString("experiments_from_server", Json.toJson(experiments))
            editor.apply()
            parseServerExperiments(this)
        }
    }

    /**
     * Each missing key is skipped. A stored string that decodes to null is reported with the raw
     * JSON and leaves that source's previous value in place.
     */
    fun loadFromPrefs(sharedPrefs: SharedPreferences) {
        sharedPrefs.getString("experiments_from_server", null)?.run {
            val experiments = Json.fromString<Map<String, Any>>(this, object : TypeToken<Map<String, Any>>() {})
            if (experiments != null) {
                parseServerExperiments(experiments)
            } else {
                CrashReporter.logException(RuntimeException("Experiments was null, but json was not"), this)
            }
        }
        sharedPrefs.getString("experiments_from_flea", null)?.run {
            val experiments = Json.fromString<Map<String, Any>>(this, object : TypeToken<Map<String, Any>>() {})
            if (experiments != null) {
                parseFleaExperiments(experiments)
            } else {
                CrashReporter.logException(RuntimeException("Experiments from flea was null, but json was not"), this)
            }
        }
    }
}
