package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts JSON with any of them absent. isPrivate is
 * derived from magazineVisibility case-insensitively, so "Private" and "PRIVATE" both count; any
 * other value, including empty, is public.
 */
@Serializable
data class Magazine(
    val title: String = "",
    val remoteid: String = "",
    val service: String = "",
    val magazineTarget: String = "",
    val description: String = "",
    val imageURL: String? = null,
    val magazineDateCreated: Long = 0,
    val magazineDateLastPosted: Long = 0,
    val magazineVisibility: String = "",
    val magazineCategory: String? = null,
    val magazineIsDefault: Boolean = false,
    val magazineUserId: String = "",
    val exchange: Boolean = false
) {
    // Serialized as an optional field, but not part of equals/hashCode/toString.
    val isPrivate: Boolean = magazineVisibility.equals("private", true)

    // Derived from the fields above (no backing fields, so never serialized).
    val remoteId: String get() = remoteid
    val isExchange: Boolean get() = exchange
    val coverUrl: String? get() = imageURL
    val published: Long get() = magazineDateLastPosted
    val date: Long get() = magazineDateCreated
}
