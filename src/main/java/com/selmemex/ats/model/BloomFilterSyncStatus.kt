/*
 * A plain enum; each constant carries no data beyond its name.
 */
package com.selmemex.ats.model

/** How the last sync of the deal bloom filters ended: every filter, some of them, or none. */
enum class BloomFilterSyncStatus {
    FULL,
    PARTIAL,
    ERROR
}
