package preferences

/**
 * Keys of the values kept in [UserSharedPreferences]; a key is stored under its name.
 */
@Suppress("EnumEntryName")
enum class PrefKey {
    /** Ordinal of the sort order the magazine picker of the flip screen shows. */
    create_flip_magazine_sort_type,
}
