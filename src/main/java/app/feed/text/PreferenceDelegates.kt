/*
 * Turns SharedPreferences keys into Kotlin property delegates and nullable lookups. Each typed
 * factory builds a PreferenceDelegate from two lambdas: one reads with the matching getter and the
 * given default, and one writes with the matching Editor put call. The delegate runs the reader on
 * every property read. On every write it opens an editor, stores or removes the key, and applies
 * the change. The @JvmName functions wrap the extension functions so callers can pass the
 * preferences object as an ordinary argument.
 */
package app.feed.text

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceDelegates {

    /**
     * Passing null as the default makes an absent key come back as null instead of a fallback
     * value.
     */
    fun SharedPreferences.getStringOrNull(key: String): String? {
        return getString(key, null)
    }

    fun SharedPreferences.getStringSetOrNull(key: String): Set<String>? {
        return getStringSet(key, null)
    }

    /** [prefs]' string under [key], or null when absent. */
    fun getString(prefs: SharedPreferences, key: String): String? = prefs.getStringOrNull(key)

    /** [prefs]' string set under [key], or null when absent. */
    @JvmName("getStringSetOrNullOf")
    fun getStringSetOrNull(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSetOrNull(key)


    /**
     * For example, var flag by prefs.booleanPref("k", true) reads true until something is stored
     * under "k".
     */
    fun SharedPreferences.booleanPref(key: String, defaultValue: Boolean): PreferenceDelegate<Boolean> = PreferenceDelegate(this, key, defaultValue, { sp, k, dv -> sp.getBoolean(k, dv) }, { editor, k, v -> editor.putBoolean(k, v) })

    fun SharedPreferences.intPref(key: String, defaultValue: Int): PreferenceDelegate<Int> = PreferenceDelegate(this, key, defaultValue, { sp, k, dv -> sp.getInt(k, dv) }, { editor, k, v -> editor.putInt(k, v) })
    /** [prefs]' boolean under [key]. */
    @JvmName("booleanPrefOf")
    fun booleanPref(prefs: SharedPreferences, key: String, defaultValue: Boolean): PreferenceDelegate<Boolean> = prefs.booleanPref(key, defaultValue)

    /** [prefs]' long under [key]. */
    @JvmName("longPrefOf")
    fun longPref(prefs: SharedPreferences, key: String, defaultValue: Long): PreferenceDelegate<Long> = prefs.longPref(key, defaultValue)

    fun SharedPreferences.longPref(key: String, defaultValue: Long): PreferenceDelegate<Long> = PreferenceDelegate(this, key, defaultValue, { sp, k, dv -> sp.getLong(k, dv) }, { editor, k, v -> editor.putLong(k, v) })
    /**
     * With the null default, a missing key reads as null; with a non-null default, assigning null
     * still removes the key, so later reads return that default.
     */
    fun SharedPreferences.stringPref(key: String, defaultValue: String? = null): PreferenceDelegate<String?> = PreferenceDelegate(this, key, defaultValue, { sp, k, dv -> sp.getString(k, dv) }, { editor, k, v -> editor.putString(k, v) })
    /** [prefs]' string under [key] (null when absent; assigning null removes it), read on each access. */
    fun preferenceNonFinal(prefs: SharedPreferences, key: String): PreferenceDelegate<String?> = prefs.stringPref(key)

    fun SharedPreferences.stringSetPref(key: String, defaultValue: Set<String>? = null): PreferenceDelegate<Set<String>?> = PreferenceDelegate(this, key, defaultValue, { sp, k, dv -> sp.getStringSet(k, dv) }, { editor, k, v -> editor.putStringSet(k, v) })

    // Assigning null removes the key instead of storing a value.
    class PreferenceDelegate<T>(
        private val preferences: SharedPreferences,
        private val key: String,
        private val defaultValue: T,
        private val getter: (SharedPreferences, String, T) -> T,
        private val setter: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
    ) : ReadWriteProperty<Any?, T> {

        // Nothing is cached, so a change written through another delegate or editor on the same
        // preferences shows up on the next access.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return getter(preferences, key, defaultValue)
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = preferences.edit()
            // For a non-nullable T this branch is never taken, and the typed setter always runs.
            if (value == null) {
                editor.remove(key)
            } else {
                setter(editor, key, value)
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getValue already sees the new value.
            editor.apply()
        }
    }

}
