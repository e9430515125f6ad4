package com.selmemex.ats.model

import ats.helper.LRAtsManagerHelper
import kotlinx.serialization.Serializable

/**
 * One log entry as it is sent to the advanced logging server, with the deal ids and the envelope
 * stored at the time.
 */
@Serializable
data class DebugData(
    val logs: LogInfo? = null,
    val deal_id: String? = null,
    val envelope: String? = null
)

/** A log entry: its text, level, where it was logged and when (epoch milliseconds). */
@Serializable
data class LogInfo(
    val message: String? = null,
    val level: String? = null,
    val method: String? = null,
    val line: String? = null,
    val lineNumber: Int? = null,
    val time: Double? = null
)

/** The deal ids of the cached bloom filters, comma separated; null when there are none. */
suspend fun getStoredDealIDs(): String? =
    LRAtsManagerHelper.bloomFilterService?.getDealIDsFromCachedBloomFilters()
        ?.filterNotNull()?.takeIf { it.isNotEmpty() }?.joinToString(",")

/** The envelope fetched last, or null. */
fun getStoredEnvelope(): String? = LRAtsManagerHelper.database?.getLastEnvelope()?.envelope
