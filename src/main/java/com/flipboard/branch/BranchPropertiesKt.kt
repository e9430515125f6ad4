/*
 * Converts deep-link properties into Branch LinkProperties by adding each field as a control
 * parameter under a fixed key.
 */
package com.flipboard.branch

import app.feed.data.BranchDeepLinkProperties
import io.branch.referral.util.LinkProperties

fun BranchDeepLinkProperties.toLinkProperties(): LinkProperties = this.buildLinkProperties()

private fun BranchDeepLinkProperties.buildLinkProperties(): LinkProperties =
    LinkProperties().also { linkProperties ->
        linkProperties.addControlParameter("remote_id", remoteId)

        linkProperties.addControlParameter("from_user", userFromSectionId)
        linkProperties.addControlParameter("from_user_id", userFromId)
        linkProperties.addControlParameter("from_user_name", userName)
        linkProperties.addControlParameter("section_title", sectionTitle)

        // The image and desktop URL keys are added only when those values are non-null.
        userImageUrl?.let { linkProperties.addControlParameter("from_user_image", it) }

        // The backslash stops Kotlin string templating, so the key is the literal $desktop_url.
        desktopUrl?.let { linkProperties.addControlParameter("\$desktop_url", it) }
    }
