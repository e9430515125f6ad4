/*
 * Settings are private constructor properties read through explicit getters. apiKey defaults to
 * null, and test mode and file logging default to off.
 */
package com.selmemex.ats.model

/**
 * How the ATS library is set up: the app's configuration id at the identity service, whether it
 * runs in test mode (local test data instead of the service), and whether its log is also
 * written to files.
 */
data class LRAtsConfiguration(
    private val configID: String,
    private val isTestMode: Boolean = false,
    private val logToFileEnabled: Boolean = false,
    private val apiKey: String? = null
) {
    fun getConfigID(): String = configID

    /**
     * A private property has no generated getter, so this function's name does not clash with it.
     */
    fun isTestMode(): Boolean = isTestMode

    fun getLogToFileEnabled(): Boolean = logToFileEnabled

    /** The key for the deal (bloom filter) services; without one they are not available. */
    fun getApiKey(): String? = apiKey
}
