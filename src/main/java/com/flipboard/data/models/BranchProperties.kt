package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data of a Branch link as the Branch SDK hands it back (its referring params). The app's
 * own keys are the ones its invite links set; "+clicked_branch_link" and "~referring_link" are
 * Branch's. Every field has a default, so params of a plain launch decode too.
 */
@Serializable
data class BranchProperties(
    @SerialName("remote_id")
    val remoteId: String? = null,
    @SerialName("section_title")
    val sectionTitle: String? = null,
    @SerialName("from_user")
    val userFromSectionId: String? = null,
    @SerialName("from_user_id")
    val userFromId: String? = null,
    @SerialName("from_user_name")
    val userName: String? = null,
    @SerialName("from_user_image")
    val userImageUrl: String? = null,
    @SerialName("+clicked_branch_link")
    val clickedBranchLink: Boolean = false,
    @SerialName("~referring_link")
    val referringLink: String? = null
)
