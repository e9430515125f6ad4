/*
 * Describes a feed item of display type "group" that holds nested items plus an optional title,
 * section link and layout hints. Whether it counts as recommended is fixed once, at construction,
 * from groupType, while isNumbered and footer read back constructor fields.
 */
package app.feed.data

import com.flipboard.data.models.ValidSectionLink

open class GroupFeedItem<T>(
    core: FeedItemCore<T>,
    val title: String?,
    val items: List<FeedItem2<T>>,
    val sectionLink: ValidSectionLink?,
    val numbered: Boolean,
    val description: String?,
    val style: String?,
    val preferredLayoutStyle: String?,
    val groupType: String?
) : FeedItem2<T>("group", core) {
    companion object {
        private val recommendedGroupTypes = setOf("recommendedTopics", "recommendedMagazines")

        fun isRecommendedGroupType(groupType: String?): Boolean {
            return recommendedGroupTypes.contains(groupType)
        }
    }

    val recommended = isRecommendedGroupType(groupType)

    fun isRecommended(): Boolean = recommended

    val isNumbered: Boolean
        get() = numbered

    /** The link below the group's rows to the section with the rest of its items. */
    val footer: ValidSectionLink?
        get() = sectionLink
}
