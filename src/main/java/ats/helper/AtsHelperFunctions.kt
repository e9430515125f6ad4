/*
 * Top-level internal functions that each forward to one member of LRAtsManagerHelper, called on
 * the type itself, so every call reads or changes that shared state and nothing here keeps state
 * of its own. The suspend ones must be called from a coroutine.
 */
package ats.helper

import app.ats.bloom.BloomFilterCallback
import app.storage2.ConfigurationStorage
import android.content.Context
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import java.util.concurrent.atomic.AtomicReference

/*
 * The steps that the SDK's coroutines take, each done by the [LRAtsManagerHelper] state they
 * act on.
 */

internal fun triggerEvent(event: LREvent) = LRAtsManagerHelper.logEvent(event)

/**
 * Nullable: callers must handle a missing context before using it.
 */
internal fun getContext(): Context? = LRAtsManagerHelper.getContext()

internal fun getConfiguration(): LRAtsConfiguration? = LRAtsManagerHelper.getConfiguration()

/**
 * The returned type is whatever LRAtsManagerHelper's getter declares, since none is written here.
 */
internal fun getConfigService() = LRAtsManagerHelper.getConfigurationService()

internal fun getStorage(): ConfigurationStorage? = LRAtsManagerHelper.storage

/** Loads the remote configuration; throws when there is none to use. */
internal suspend fun loadConfiguration() = LRAtsManagerHelper.fetchConfiguration()

internal fun initEnvelopeService() = LRAtsManagerHelper.createEnvelopeService()

internal fun initServices() = LRAtsManagerHelper.createBloomFilterService()

/**
 * Suspends, so it can only run inside a coroutine, like the other suspend steps here.
 */
internal suspend fun isCountryEnabled(): Boolean = LRAtsManagerHelper.checkIfCountryIsAtsEnabled()

/** The legal rule of the user's region, worked out from the configuration and geolocation. */
internal fun getLegalRule(): LegalRule = LRAtsManagerHelper.determineLegalRule()

internal fun setLegalRule(legalRule: LegalRule?) = LRAtsManagerHelper.setLegalRule(legalRule)

internal fun checkConsentFor(legalRule: LegalRule): Boolean = LRAtsManagerHelper.checkConsent(legalRule)

internal fun triggerSdkReady() = LRAtsManagerHelper.markSdkReady()

internal fun setSdkStatus(status: SdkStatus) {
    // Assigns LRAtsManagerHelper's sdkStatus property directly; unlike the other setters here, no
    // helper function sits behind it.
    LRAtsManagerHelper.sdkStatus = status
}

/**
 * Passes success and error straight on; error may be null.
 */
internal fun dispatchCompletion(success: Boolean, error: AtsException?) =
    LRAtsManagerHelper.notifyCompletionHandlers(success, error)

internal suspend fun checkBloomFilterRefresh(): Boolean = LRAtsManagerHelper.needToRefreshBloomFilters()

internal fun syncBloomFilters(callback: BloomFilterCallback?) = LRAtsManagerHelper.syncBloomFilters(callback)

/**
 * A property read, not cached: each call sees LRAtsManagerHelper's current value, as does
 * hasApiKey.
 */
internal fun checkPlacementNotApproved(): Boolean = LRAtsManagerHelper.isPlacementNotApproved

internal fun hasApiKey(): Boolean = LRAtsManagerHelper.isApiKeyValid

internal fun stopJobs() = LRAtsManagerHelper.stopJobs()

internal fun setDealIdStatus(status: DealIDStatus?) = LRAtsManagerHelper.setDealIdStatus(status)

internal fun setAllowAll(allowAll: Boolean) = LRAtsManagerHelper.setAllowAll(allowAll)

/** Deletes the SDK's stored settings, files, logs and database. */
internal suspend fun deleteData() = LRAtsManagerHelper.deleteSDKData()

/** Drops every service, so the next initialize() builds them again. */
internal fun resetSdkState() = LRAtsManagerHelper.clearServices()

internal fun reportErrorHelper(error: AtsException) = LRAtsManagerHelper.reportError(error)

/**
 * Looks up the envelope for the [identifier] values (by kind) of [identifierType], and puts it in
 * [holder]; the holder stays empty when there is none.
 */
internal suspend fun fetchEnvelope(holder: AtomicReference<Envelope?>, identifier: HashMap<String, String>, identifierType: Int) {
    // Overwrites any earlier value in holder, with null when no envelope is found, so callers
    // should read it only after this returns.
    holder.set(LRAtsManagerHelper.lookupEnvelope(identifier, identifierType))
}

/**
 * Forwards all three arguments unchanged; both envelope and error may be null.
 */
internal fun dispatchEnvelope(envelope: Envelope?, error: AtsException?, identifierData: LRIdentifierData) =
    LRAtsManagerHelper.notifyEnvelopeCallbacks(envelope, error, identifierData)
