/*
 * The base of the FLAP response models. Its fields are mutable and have defaults, so a body that
 * omits one decodes to false, 0 or null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields every FLAP response carries next to its payload: whether the call succeeded and,
 * when it did not, the server's error code and messages. Response models extend it.
 */
@Serializable
open class FlapResult {
    /**
     * Defaults to false, so a response without this field counts as failed.
     */
    var success: Boolean = false

    /**
     * FLAP's error code (for example 1102 session expired, 1108 account blocked, 1109 update
     * required); 0 when there is none.
     */
    @SerialName("errorcode")
    var errorCode: Int = 0

    @SerialName("errormessage")
    var errorMessage: String? = null

    var message: String? = null

    /** The status code the server reported in the body, when it sent one. */
    var status: Int? = null

    var code: Int? = null
}
