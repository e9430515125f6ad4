/*
 * A plain enum; states are told apart only by constant, with no attached data.
 */
package com.selmemex.ats.model

/** Where the ATS library is in its life: not started, loading, ready, disabled (no consent) or failed. */
enum class SdkStatus {
    NOT_INITIALIZED,
    LOADING,
    READY,
    DISABLED,
    ERROR
}
