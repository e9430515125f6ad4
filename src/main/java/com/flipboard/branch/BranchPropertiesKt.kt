package com.flipboard.branch

import app.feed.data.BranchDeepLinkProperties
import lc.e_2

/**
 * Builds the link properties from this object's fields.
 */
fun BranchDeepLinkProperties.toLinkProperties(): e_2 = this.buildLinkProperties()

private fun BranchDeepLinkProperties.buildLinkProperties(): e_2 =
    e_2().also { linkProperties ->
        linkProperties.a("remote_id", remoteId)

        linkProperties.a("from_user", userFromSectionId)
        linkProperties.a("from_user_id", userFromId)
        linkProperties.a("from_user_name", userName)
        linkProperties.a("section_title", sectionTitle)

        // Optional fields are added only when non-null; the other fields are always set.
        userImageUrl?.let { linkProperties.a("from_user_image", it) }

        // The dollar sign is escaped so the key keeps its literal leading dollar sign instead of
        // Kotlin string interpolation.
        desktopUrl?.let { linkProperties.a("\$desktop_url", it) }
    }
