/*
 * Plain constants; the SYNC_ ones mirror BloomFilterSyncStatus's three outcomes.
 */
package com.selmemex.ats.model

/** The events the ATS library logs about its state and its bloom-filter syncs. */
enum class LREvent {
    LOADING,
    READY,
    DISABLED,
    RESET,
    SHOULD_SYNCHRONIZE,
    SYNC_FULL,
    SYNC_PARTIAL,
    SYNC_ERROR
}
