/*
 * Reads and writes int choices keyed by PrefKey in whatever SharedPreferences it is given.
 */
package preferences

import android.content.SharedPreferences

/**
 * The user's choices in the screens (sort orders and the like), stored by [PrefKey] in the given
 * preferences.
 */
class UserSharedPreferences(private val sharedPreferences: SharedPreferences) {

    /**
     * Values are stored under the enum entry's name, so renaming an entry loses its saved value.
     */
    fun getInt(key: PrefKey, defaultValue: Int): Int = sharedPreferences.getInt(key.name, defaultValue)

    fun setInt(key: PrefKey, value: Int) {
        // apply writes to disk asynchronously, but a getInt right after still sees the new value.
        sharedPreferences.edit().putInt(key.name, value).apply()
    }
}
