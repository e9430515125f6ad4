/*
 * Serializable item and navigation details; carousel position defaults to -1, section to null,
 * promotion to false.
 */
package com.flipboard.customTabs

import kotlinx.serialization.Serializable

@Serializable
class CustomTabsData(
    val sectionId: String? = null,
    val itemId: String,
    val navFrom: String,
    val positionInRoundUpCarousel: Int = -1,
    val isNavFromItemPromoted: Boolean = false
)
