package com.flipboard.networking.flap.data

import com.flipboard.data.models.Magazine
import kotlinx.serialization.Serializable

/** The magazines whose notifications the user is subscribed to. */
@Serializable
data class MagazineSubscriptionsResult(
    val magazines: List<Magazine>? = null,
) : FlapResult()
