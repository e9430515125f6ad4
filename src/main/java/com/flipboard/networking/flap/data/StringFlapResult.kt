/*
 * A FLAP response with one string payload.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A FLAP response whose payload is a single string (a reserved url, an uploaded image's url, a
 * flip's id).
 */
@Serializable
data class StringFlapResult(
    val result: String? = null,
) : FlapResult() {
    /**
     * Alias of the inherited success flag.
     */
    val isSuccess: Boolean
        get() = success
}
