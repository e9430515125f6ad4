package flipboard.io

import flipboard.service.Section

/** Which sections the app keeps in its local store of the user's favorites ([CacheManager]). */
object SectionStore {

    /** True when [section] is among the stored favorites. */
    @JvmStatic
    fun isStored(section: Section): Boolean = CacheManager.containsSection(section)
}
