/*
 * Holds the SDK's shared state and services in one singleton and drives initialization, consent
 * handling, bloom filter sync and envelope requests. initialize moves sdkStatus from
 * NOT_INITIALIZED or ERROR to LOADING, builds the services in setUpServices (test-mode variants
 * when the configuration is in test mode), then launches coroutines for configuration, consent and
 * initial checks; markSdkReady later sets READY and drains the queued completion callbacks. The
 * service fields stay null until setUpServices runs and go back to null in clearServices, so most
 * calls reach them through safe calls and quietly do nothing without them. Repeated requests are
 * merged: callers waiting on the same identifier's envelope share one entry in
 * envelopeRequestsOnHold, and callers of a running bloom filter sync share syncCallbacks; the
 * notify methods drain both. Changes to consent keys in the default preferences trigger a reset
 * followed by a new initialize.
 */
package ats.helper

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import app.ats.bloom.BloomFilterDownloader
import app.ats.bloom.BloomFilterProvider
import app.ats.bloom.BloomFilterRepository
import app.ats.bloom.BloomFilterCallback
import ats.helper.CompletionCallback
import ats.helper.EnvelopeListener
import app.callbacks.LegacyCallback
import app.consent.ConsentStorage
import app.consent2.ConnectivityChecker
import app.consent2.ConsentChecker
import app.consent2.ConsentRecord
import app.consent2.SelmeMexLoggingHandler
import app.consent2.PrivacyConstants
import app.consent2.logFine
import app.consent2.logInfo
import app.consent2.logSevere
import app.consent2.logSevereWithThrowable
import app.consent2.logWarning
import app.database.DatabaseAccess
import geolocation.GeolocationService
import app.identifier.IdentifierService
import app.network.BaseUrl
import app.storage2.ConfigurationStorage
import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.logMessage
import com.selmemex.ats.model.SdkStatus
import testmode.TestModeBloomFilterRepository
import testmode.TestModeConfigurationStorage
import testmode.TestModeDatabaseRepository
import testmode.TestModeEnvelopeProvider
import testmode.TestModeGeolocationProvider
import testmode.TestModeSyncRepository
import java.io.File
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selmemex.envelope.EnvelopeRepository
import selmemex.envelope.EnvelopeService

//Version identifier: 2.9.0

@SuppressLint("StaticFieldLeak")
object LRAtsManagerHelper {

    /**
     * Set by initialize before services exist; most checks below treat a null configuration as
     * "not test mode" and "no API key".
     */
    private var _configuration: LRAtsConfiguration? = null
    /**
     * setUpServices assigns this a TestModeSyncRepository or an AtsConfigState; most
     * geo-targeting, approval and country decisions read its loaded configuration.
     */
    private var configurationService: AtsConfigState? = null
    private var envelopeService: EnvelopeService? = null
    private var identifierService: IdentifierService? = null
    private var geoService: GeolocationService? = null
    /**
     * Left null by setUpServices outside test mode and filled later by createBloomFilterService
     * once placement approval is known.
     */
    internal var bloomFilterService: BloomFilterProvider? = null
    private var consentChecker: ConsentChecker? = null
    private var consentData: ConsentRecord? = null
    /**
     * Created by setUpServices with the test-mode flag; the bloom filter and deal id repositories
     * built later wrap this instance.
     */
    internal var database: AtsDatabase? = null
    private var dealIdRepository: DatabaseAccess? = null
    internal var connectivityHelper: ConnectivityChecker? = null
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var legalRule: LegalRule? = null
    /**
     * When true, determineLegalRule returns NONE unless GDPR applies first, and checkConsent for
     * NONE returns this value.
     */
    private var allowAll = false
    private var syncInProgress = false
    /**
     * Last sync outcome; set by needToRefreshBloomFilters, failSync and
     * checkIfDealIdStatusChanged, and read through bloomFilterStatus.
     */
    internal var lrBloomFilterSyncStatus: BloomFilterSyncStatus? = null
    internal var lrDealIdStatus: DealIDStatus? = null
    /**
     * Only code in this module can change the status; outside callers can only read it.
     */
    var sdkStatus = SdkStatus.NOT_INITIALIZED
        internal set
    /**
     * Doubles as the in-progress marker for bloom filter sync: a non-empty list means a sync job
     * was started and has not yet delivered its result through notifyBloomFilterCallbacks.
     */
    private val syncCallbacks: MutableList<BloomFilterCallback?> = mutableListOf()
    /**
     * The presence of a key means an envelope request for that identifier is in flight; every
     * listener in its list is answered once by notifyEnvelopeCallbacks, which then removes the
     * key.
     */
    private val envelopeRequestsOnHold = ConcurrentHashMap<LRIdentifierData, ArrayList<EnvelopeListener>>()
    private val pendingRequests = ConcurrentHashMap<String, ArrayList<Any>>()
    private val cachedRequests = HashMap<String, ArrayList<Any>>()
    /**
     * Handles kept so stopJobs can cancel the long-running work; each launch overwrites the
     * previous handle.
     */
    private var configJob: Job? = null
    private var bloomFilterSyncJob: Job? = null
    private var identifierJob: Job? = null
    private var deleteJob: Job? = null
    private var logJob: Job? = null
    private var envelopeJob: Job? = null
    /**
     * Reset job launched by startConsentJob; the initialize coroutine joins it before building
     * services so a reset finishes before setup starts.
     */
    internal var initJob: Job? = null
    internal var storage: ConfigurationStorage? = null
    private var _prefsStore: ConsentStorage? = null
    private var context: Context? = null
    /**
     * Callers of initialize waiting for the outcome; drained and cleared by
     * notifyCompletionHandlers.
     */
    private val completionCallbacks: MutableList<CompletionCallback> = mutableListOf()

    internal val syncFiltersObserver = SyncFiltersObserver()

    internal val legacyCallback: LegacyCallback? = null

    /**
     * Switching the flag disables the SDK or lets it be initialized again.
     */
    internal var isDisabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            // The observer runs only when the value actually changes, so setting true twice logs
            // the DISABLED event and stops jobs once.
            if (newValue) {
                sdkStatus = SdkStatus.DISABLED
                logEvent(LREvent.DISABLED)
                stopJobs()
                logWarning(this, "SDK has been disabled")
            } else {
                // Re-enabling does not restart anything; the status only returns to a state in
                // which initialize takes the fresh-start branch again.
                sdkStatus = SdkStatus.NOT_INITIALIZED
                logWarning(this, "SDK has been enabled. Please initialize it in order to start using it again.")
            }
        }
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun getContext(): Context? = context

    /**
     * @return configuration
     */
    fun getConfiguration(): LRAtsConfiguration? {
        return _configuration
    }

    /**
     * @param lrAtsConfig
     */
    fun setConfiguration(lrAtsConfig: LRAtsConfiguration?) {
        _configuration = lrAtsConfig
    }

    fun getBloomFilterService(): BloomFilterProvider? = bloomFilterService

    fun getConfigurationService(): AtsConfigState? = configurationService

    fun getEnvelopeService(): EnvelopeService? = envelopeService

    fun getGeoService(): GeolocationService? = geoService

    internal fun getPrefsStore(): ConsentStorage? = _prefsStore

    /**
     * Checks whether an ATS account is approved or not.
     */
    internal val isPlacementNotApproved: Boolean
        get() {

            // Reports approved only when a configuration exists, it is not test mode and the
            // loaded configuration explicitly says approved; test mode, a missing configuration or
            // an unloaded configuration all count as not approved.
            _configuration?.let { configuration ->
                if(!configuration.isTestMode() && configurationService?.getConfiguration()?.isPlacementApproved() == true){
                    return false
                }
            }

            return true
        }

    /**
     * Starts loading the SDK data.
     */
    internal fun startDataRefresh() {
        configJob = CoroutineScope(Dispatchers.Main).launch(block = LoadSdkCoroutine())
    }

    /**
     * Checks if bloom filters should be downloaded.
     * Bloom filter sync happens when API key is specified or placement is not approved.
     *
     * @return true if the bloom filters are not fully synced. False otherwise.
     */
    internal suspend fun needToRefreshBloomFilters(): Boolean {

        // Sync is considered when an API key is set or when the placement is not approved.
        if (isApiKeyValid || isPlacementNotApproved) {
            bloomFilterService?.isBloomFilterExpired()
            val isDeviceOffline = connectivityHelper?.isNetworkAvailable() == false
            // The offline flag is passed through so the provider can report its status for the
            // current connectivity; with no provider the status becomes null.
            lrBloomFilterSyncStatus = bloomFilterService?.getSyncStatus(isDeviceOffline);
            
            // Any status other than FULL, including null from a missing provider, means a refresh
            // is needed.
            if (lrBloomFilterSyncStatus != BloomFilterSyncStatus.FULL) {
                return true
            }
        }
        return false
    }

    /*
     * Launches an asynchronous data operation to retrieve bloom filters from the
     * web.
     */
    fun syncBloomFilters(callback: BloomFilterCallback?) {
        // Each failure below goes through failSync, which marks the status ERROR and answers only
        // this caller, leaving callers already queued untouched.
        if (sdkStatus != SdkStatus.READY) {
            val errorMessage = "Unable to sync bloom filters. SDK is not initialized."
            failSync(errorMessage, callback)
            return
        }

        // Fails only when there is no API key and the placement is approved; an unapproved
        // placement may sync without a key.
        if (!isApiKeyValid && !isPlacementNotApproved) {
            val errorMessage = "Unable to sync bloom filters. Api key is missing."
            failSync(errorMessage, callback)
            return
        }

        // A sync is already running, so this callback is queued and receives the result of the
        // running job when the callbacks are notified together.
        if (syncCallbacks.size >= 1) {
            syncCallbacks.add(callback)
            logWarning(this, "Unable to sync bloom filters, because syncing is still in progress.")
            return
        }
        // Registering the callback before launching is what marks the sync as in progress for any
        // later call.
        syncCallbacks.add(callback)

        // SyncFiltersJob receives the first callback; later callers are reached through
        // syncCallbacks.
        bloomFilterSyncJob = CoroutineScope(Dispatchers.Main).launch(block = SyncFiltersJob(callback))
    }

    /**
     * Reports a failed sync to a single callback with a null status and the error message wrapped
     * in an AtsException.
     */
    private fun failSync(errorMessage: String, callback: BloomFilterCallback?) {
        lrBloomFilterSyncStatus = BloomFilterSyncStatus.ERROR
        logSevere(this, errorMessage)
        callback?.onResult(null, AtsException(errorMessage))
    }

    private fun checkUsp1Consent(): Boolean {
        // Records USP1 as the current legal rule as a side effect, including when reached as the
        // GPP fallback from checkConsent.
        legalRule = LegalRule.USP1

        consentChecker?.let {
            // The CCPA string is read fresh from the preference store on each check; without a
            // consent checker the result is false.
            if (it.checkCcpaConsent(_prefsStore?.ccpaString)) {
                return true
            }
        }

        return false
    }

    private fun checkGdprConsent(): Boolean {
        consentChecker?.let {
            // Uses the stored TCF vendor and purpose consent strings; false when either the
            // checker refuses or no checker exists.
            if (it.checkTcfConsent(_prefsStore?.vendorConsents, _prefsStore?.purposeConsents)) {
                return true
            }
        }

        return false
    }

    private fun checkGppConsent(): Boolean? {
        consentChecker?.let {
            // The checker decides from the current geolocation; a null from it, or from a missing
            // checker, makes checkConsent fall back to the USP1 check.
            return it.getRegionalConsent(geoService?.geolocation)
        }
        return null
    }

    /**
     * Checks consent
     *
     * @return True if consented, false otherwise
     */
    internal fun checkConsent(legalRule: LegalRule): Boolean {
        logFine(this, "Checking consent for ${legalRule.logMessage}...")

        // Test mode grants consent for every legal rule without consulting stored consent strings.
        if (_configuration?.isTestMode() == true) {
            return true;
        }

        return when (legalRule) {
            LegalRule.NONE -> allowAll
            LegalRule.GDPR -> checkGdprConsent()
            LegalRule.USP1 -> checkUsp1Consent()
            // Example: with no consent checker set up, checkGppConsent returns null,
            // checkUsp1Consent runs, sets legalRule to USP1 and returns false.
            LegalRule.GPP -> checkGppConsent() ?: checkUsp1Consent()
        }
    }

    private fun reinitializeOnConsentChange() {
        // initialize joins initJob before building services when it takes the fresh-start branch,
        // so the reset launched here finishes first; the empty completion callback discards the
        // result.
        startConsentJob()
        _configuration?.let {
            initialize(it) { _, _ -> }
        }
        logFine(this, "User consent has been changed. SDK is automatically reinitialized.")
    }

    internal fun setUpServices(lrConfiguration: LRAtsConfiguration) {
        context ?.let{
            // Every service below picks its test-mode variant from this one flag.
            val testMode = lrConfiguration.isTestMode()
            val gUrl = BaseUrl(AtsHosts.configurationUrl(lrConfiguration.getConfigID()))
            val geolocationUrl = BaseUrl(AtsHosts.geolocationUrl)
            val gUrl2 = BaseUrl(AtsHosts.bloomFiltersUrl)
            val url = AtsHosts.envelopeUrl
            val iUrl = AtsHosts.identifierUrl

            // Consent values are read from the default shared preferences, alongside the SDK's own
            // private preferences file.
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(it)
            val appSharedPreferences = it.applicationContext?.getSharedPreferences("com.selmemex.ats.preferences", Context.MODE_PRIVATE)

            // The same consent store is handed to the configuration service, the consent checker
            // and the consent record so they all see one source of stored consent.
            _prefsStore =
                ConsentStorage(defaultSharedPreferences, appSharedPreferences)

            storage = if (testMode) {
                TestModeConfigurationStorage(it)
            }else{
                ConfigurationStorage(it)
            }
            configurationService = if(testMode) {
                TestModeSyncRepository(gUrl, storage, _prefsStore)
            }else{
                AtsConfigState(gUrl, storage, _prefsStore)
            }
            geoService = if(testMode) {
                TestModeGeolocationProvider(geolocationUrl)
            }else{
                GeolocationService(geolocationUrl)
            }
            // The checker is seeded with the consent strings stored now; the change checks in
            // isConsentKeyGranted compare later values against what it holds.
            consentChecker = ConsentChecker(_prefsStore?.ccpaString, _prefsStore?.purposeConsents, _prefsStore?.vendorConsents, _prefsStore?.gppString, _prefsStore)
            consentData = ConsentRecord(_prefsStore)
            // lateinit is needed because the provider exists only in test mode; it is read below
            // only inside the same testMode check, so the uninitialized case is never touched.
            lateinit var testModeEnvelopeProvider: TestModeEnvelopeProvider

            if(testMode){
                testModeEnvelopeProvider = TestModeEnvelopeProvider(BaseUrl(url), configurationService, consentData)
            }

            // Downloaded bloom filter files go under the app's files directory in bloom_filters/.
            val downloader = BloomFilterDownloader(
                configurationService, lrConfiguration, gUrl2,
                it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?, it.contentResolver,
                File("${it.filesDir?.absolutePath}/bloom_filters/")
            )

            database = AtsDatabase(it, testMode)

            // Outside test mode no provider is created here; createBloomFilterService builds one
            // later, when placement approval is known.
            bloomFilterService = if(testMode) {
                TestModeBloomFilterRepository(downloader, BloomFilterRepository(database), storage)
            } else {
                null
            }
            // Same split as the bloom filter service: only test mode gets a repository now,
            // otherwise createBloomFilterService supplies one.
            dealIdRepository = if (testMode) TestModeDatabaseRepository(database) else null

            connectivityHelper =  ConnectivityChecker(it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)

            // Outside test mode the envelope service starts without a repository;
            // createEnvelopeService sets one once approval is known.
            envelopeService = EnvelopeService(
                if(testMode){testModeEnvelopeProvider}else{null}, database, configurationService
            )
            identifierService = IdentifierService(BaseUrl(iUrl), configurationService, envelopeService)
            return
        }

        // Reached only when no context was set, so the error is reported and every service
        // reference is dropped rather than left half-built.
        reportError(AtsException("Application context is not available"))
        clearServices()
    }

    /**
     * Nulls every service and store reference; the configuration, status, jobs and queued
     * callbacks are left as they are.
     */
    internal fun clearServices() {
        configurationService = null
        bloomFilterService = null
        dealIdRepository = null
        identifierService = null
        envelopeService = null
        geoService = null
        consentChecker = null
        consentData = null
        database = null
        connectivityHelper = null
        storage = null
        _prefsStore = null
    }

    internal val isApiKeyValid: Boolean
        get() {
            _configuration?.let {
                // An API key counts as valid only when it is non-null and non-empty; the key's
                // content is not checked.
                return it.getApiKey()?.isNotEmpty() == true
            }
            return false
        }

    /**
     * Checks if config is older than two weeks
     * @return True if older than 2 weeks
     */
    private val isConfigExpired: Boolean
        get() {
            // The stored value is a millisecond timestamp kept as a string; a null or empty value
            // counts as expired.
            val lastCheckDateMs = _prefsStore?.appIdDateChecked

            if(lastCheckDateMs.isNullOrEmpty())
                return true

            //checks to see if app-id has been seen/refreshed in past 2 weeks
            val twoWeekAgoMs = Calendar.getInstance().time.time - 1209600000L
            // A stored value that is not a number makes toLong throw NumberFormatException.
            val lastCheckLongMs = lastCheckDateMs.toLong()

            return twoWeekAgoMs > lastCheckLongMs;
        }

    /**
     * Returns the consent checker's change check for the key's consent string; any other key, or
     * no checker, gives false, so no reinitialization happens.
     */
    private fun isConsentKeyGranted(key: String): Boolean {
        if (key == PrivacyConstants.IabKey.IAB_CCPA_KEY.value) {
            consentChecker?.let {
                return it.ccpaChanged(_prefsStore?.ccpaString)
            }
        } else if (key == PrivacyConstants.IabKey.IABTCF_VENDOR_CONSENTS_KEY.value || key == PrivacyConstants.IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value) {
            consentChecker?.let {
                return it.vendorConsentChanged(_prefsStore?.vendorConsents, _prefsStore?.purposeConsents)
            }
        } else if (key == PrivacyConstants.IabKey.IABGPP_STRING_KEY.value) {
            consentChecker?.let {
                return it.gppChanged(_prefsStore?.gppString)
            }
        }
        return false
    }

    fun startConsentJob() {

        initJob = CoroutineScope(Dispatchers.IO).launch(block = ResetSdkCoroutine())
    }

    internal fun registerPreferenceListener() {
        // Only consent keys listed in PrivacyConstants.consentKeys whose value the checker reports
        // as changed reach reinitializeOnConsentChange; other preference writes are ignored.
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in PrivacyConstants.consentKeys) {
                if (isConsentKeyGranted(key)) {
                    reinitializeOnConsentChange()
                }
            }
        }
        // The listener is kept in a field because SharedPreferences holds only weak references to
        // registered listeners; without a context nothing is registered.
        val preferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        preferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Launches the initial checks.
     */
    internal fun launchInitialChecks() {
        CoroutineScope(Dispatchers.Main).launch(block = InitialChecksCoroutine())
    }

    /**
     * Marks the SDK as ready and notifies the waiting completion callbacks.
     */
    internal fun markSdkReady() {
        // Completion callbacks queued while LOADING, including those from repeated initialize
        // calls with the same configuration, are answered with success here and then cleared.
        sdkStatus = SdkStatus.READY
        logFine(this, "SDK status: $sdkStatus")

        logEvent(LREvent.READY)
        notifyCompletionHandlers(true, null);
    }

    /**
     * Sets up logging
     */
    internal fun setupLogFiles() {
        // Enables file logging from the configuration; with no configuration a null is passed.
        SelmeMexLoggingHandler.setFileLoggingEnabled(_configuration?.getLogToFileEnabled())

        // A missing files directory is reported through reportError instead of aborting
        // initialization.
        try {
            SelmeMexLoggingHandler.setLogDirectory(File("${context?.filesDir?.absolutePath}/logs/"))
        }catch (e: NullPointerException){
            e.localizedMessage?.let {
                reportError(AtsException(it))
            }
        }

        // When file logging is on, the method returns early and SetupLoggingCoroutine is not
        // launched.
        _configuration?.let {
            if (it.getLogToFileEnabled()) {
                logWarning(this, "Logging is enabled. Location of the log files is ${context?.filesDir?.absolutePath}/logs/")
                return
            }
        }
        CoroutineScope(Dispatchers.IO).launch(block = SetupLoggingCoroutine())
    }

    /**
     * Stops client functionality
     */
    internal fun stopJobs() {
        // Cancels six jobs; initJob and the coroutines launched without a stored handle keep
        // running.
        configJob?.cancel()
        bloomFilterSyncJob?.cancel()
        identifierJob?.cancel()
        deleteJob?.cancel()
        logJob?.cancel()
        envelopeJob?.cancel()
    }

    /**
     * Fetches geolocation value from geolocation endpoint
     * ([AtsHosts.geolocationUrl]) and checks if this value exists in the array
     * of enabled countries in the config returned from atsod endpoint
     *
     * @return Boolean value with check result
     */
    internal suspend fun checkIfCountryIsAtsEnabled(): Boolean {
        // Test mode skips both the network check and the geolocation lookup.
        if (_configuration?.isTestMode() == true)
            return true

        val atsEnabledContries = configurationService?.getConfiguration()?.getAtsEnabledCountries();
        logFine(this, "ATS enabled countries are: $atsEnabledContries")

        // Offline devices fail with an exception rather than returning false, so callers can tell
        // "cannot check" from "country not enabled".
        if (_configuration?.isTestMode() == false && !ConnectivityChecker(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?).isNetworkAvailable()){
            throw IllegalArgumentException("Device is in offline mode. Unable to determine if device country is enabled in ATS placement.")
        }

        val geo = geoService?.fetchGeolocation();
        logFine(this, "User country is: $geo")

        // Returns false when the configuration has no enabled-country list; otherwise the fetched
        // country must be in that list.
        return atsEnabledContries != null && (atsEnabledContries.contains(geo?.getCountry()))
    }

    /**
     * Creates the bloom filter service and the deal id repository if they are missing.
     */
    internal fun createBloomFilterService() {
        // Runs only when setUpServices left the provider null, which is the non-test-mode case.
        if (bloomFilterService == null) {
            // A NullPointerException while building the downloader or provider is reported and
            // leaves bloomFilterService null.
            try {
                val downloader = context?.let {
                    BloomFilterDownloader(
                        configurationService, _configuration,
                        BaseUrl(AtsHosts.bloomFiltersUrl),
                        it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?, it.contentResolver,
                        File("${it.filesDir?.absolutePath}/bloom_filters/")
                    )
                }
                // Only an explicit "not approved" selects the test-mode repository; an approved
                // placement or a configuration that is not loaded yet gets the regular provider.
                bloomFilterService = if (configurationService?.getConfiguration()?.isPlacementApproved() == false) {
                    TestModeBloomFilterRepository(downloader, BloomFilterRepository(database), storage)
                } else {
                    val provider = BloomFilterProvider(downloader, BloomFilterRepository(database), storage)
                    if (!isApiKeyValid) {
                        logWarning(this, "Api key is missing, deal services will not be available.")
                    }
                    provider
                }
            } catch (e: NullPointerException) {
                e.localizedMessage?.let {
                    reportError(AtsException(it))
                }
            }
        }
        // Follows the same approval rule as the bloom filter provider: explicit "not approved"
        // gets the test-mode database repository, otherwise the regular one.
        if (dealIdRepository == null) {
            dealIdRepository = if (configurationService?.getConfiguration()?.isPlacementApproved() == false) {
                TestModeDatabaseRepository(database)
            } else {
                DatabaseAccess(database)
            }
        }
    }

    /**
     * Syncs the bloom filters and reports the resulting status.
     */
    internal suspend fun checkIfDealIdStatusChanged(): DealIDStatus {
        // The argument is true only when the network is known to be unavailable; a missing
        // provider yields ERROR.
        val status = bloomFilterService?.syncBloomFilters(connectivityHelper?.isNetworkAvailable() == false) ?: DealIDStatus.ERROR

        // Only the OFFLINE and error branches notify the waiting sync callbacks here; FULL and
        // PARTIAL only record the status and log an event.
        when (status) {
            DealIDStatus.FULL -> {
                lrBloomFilterSyncStatus = BloomFilterSyncStatus.FULL
                logEvent(LREvent.SYNC_FULL)
            }
            DealIDStatus.PARTIAL -> {
                lrBloomFilterSyncStatus = BloomFilterSyncStatus.PARTIAL
                logEvent(LREvent.SYNC_PARTIAL)
            }
            DealIDStatus.OFFLINE -> {
                lrBloomFilterSyncStatus = BloomFilterSyncStatus.ERROR
                notifyBloomFilterCallbacks(null, AtsException("Failed to sync bloom filters. No internet connection."))
                logEvent(LREvent.SYNC_ERROR)
            }
            else -> {
                lrBloomFilterSyncStatus = BloomFilterSyncStatus.ERROR
                notifyBloomFilterCallbacks(null, AtsException("Unable to sync bloom filters. Error occurred."))
                logEvent(LREvent.SYNC_ERROR)
            }
        }
        return status
    }

    /**
     * Picks the legal rule that applies to the user's region.
     */
    internal fun determineLegalRule(): LegalRule {
        // GDPR applies everywhere when its geo-targeting covers all countries.
        if (configurationService?.getConfiguration()?.getGeoTargeting()?.getGdpr()?.getAllCountries() == true) {
            return LegalRule.GDPR
        }
        // With GDPR limited to listed countries, it applies only when the user's country is on
        // that list.
        if (configurationService?.getConfiguration()?.getGeoTargeting()?.getGdpr()?.getAllCountries() == false && isCountryInRegion(true)) {
            return LegalRule.GDPR
        }
        // allowAll overrides every rule checked after GDPR but never GDPR itself.
        if (allowAll) {
            return LegalRule.NONE
        }
        // Example: country "US", GDPR not matched, allowAll false and a non-blank stored GPP
        // string gives GPP before any CCPA check.
        if (isGppApplicable()) {
            return LegalRule.GPP
        }
        if (configurationService?.getConfiguration()?.getGeoTargeting()?.getCcpa()?.getAllCountries() == true) {
            return LegalRule.USP1
        }
        // CCPA is checked the same way as GDPR: all countries, or the user's country on its list.
        if (configurationService?.getConfiguration()?.getGeoTargeting()?.getCcpa()?.getAllCountries() == false && isCountryInRegion(false)) {
            return LegalRule.USP1
        }
        // No rule matched, so NONE is returned and checkConsent then answers with allowAll.
        return LegalRule.NONE
    }

    private fun isGppApplicable(): Boolean {
        // A null country makes equals return false, so GPP needs a known US geolocation.
        val country = geoService?.geolocation?.getCountry()
        return country.equals("US") && hasGppString()
    }

    private fun hasGppString(): Boolean {
        // Blank or missing GPP strings count as absent.
        return !_prefsStore?.gppString.isNullOrBlank()
    }

    /**
     * Checks if the user's country is listed for GDPR or, otherwise, for CCPA.
     */
    private fun isCountryInRegion(isGdpr: Boolean): Boolean {
        logFine(this, "Your country and region is: ${geoService?.geolocation}")

        val geoTargeting = if (isGdpr) {
            configurationService?.getConfiguration()?.getGeoTargeting()?.getGdpr()
        } else {
            configurationService?.getConfiguration()?.getGeoTargeting()?.getCcpa()
        }

        // No geo-targeting entry or no country list means the user is not in the region.
        val countries = geoTargeting?.getCountries() ?: return false
        return countries.contains(geoService?.geolocation?.getCountry())
    }

    fun requestEnvelope(id: LRIdentifierData, callback: EnvelopeListener){
        // The listener is registered first; if another request for the same identifier is in
        // flight, it only waits for that result.
        val isJobAlreadyInProgress = enqueueEnvelopeRequest(id, callback)

        if (isJobAlreadyInProgress) return

        // Because the request was already registered above, failing here notifies and removes the
        // entry so later requests can start again.
        if(sdkStatus != SdkStatus.READY){
            val message = "Unable to get the envelope for identifier. SDK is not initialized."
            logSevere(this, message)
            notifyEnvelopeCallbacks(null, AtsException(message), id)
            return
        }

        // The identifier's own validation result decides; its error is passed to all waiting
        // listeners.
        val dataValid = id.isValid()
        if(!dataValid.isValid()){
            logSevere(this, dataValid.getError()?.message)
            notifyEnvelopeCallbacks(null, dataValid.getError(), id)
            return;
        }

        // Only the request that created the queue entry launches a coroutine; envelopeJob keeps
        // the latest one for stopJobs.
        envelopeJob = CoroutineScope(Dispatchers.Main).launch(block = EnvelopeRequestCoroutine(id))
    }

    ///Creates the envelope repository if needed
    internal fun createEnvelopeService() {
        // Sets a repository only once, and only when an envelope service exists.
        if (envelopeService?.getRepository() == null) {
            envelopeService?.let {
                val repository: EnvelopeRepository =
                    if (configurationService?.getConfiguration()?.isPlacementApproved() == false) {
                        logWarning(this, "Placement is still not approved. All output generated by the SDK will be based on mocked data and should be used only for testing purposes.")
                        TestModeEnvelopeProvider(BaseUrl(AtsHosts.envelopeUrl), configurationService, consentData)
                    } else {
                        EnvelopeRepository(BaseUrl(AtsHosts.envelopeUrl), configurationService, consentData)
                    }
                it.setRepository(repository)
            }
        }
    }

    /**
     * Initializes the SDK with the AtsConfiguration
     *
     * @param lrConfiguration
     */
    fun initialize(lrConfiguration: LRAtsConfiguration, lrCompletionHandlerCallback: CompletionCallback) {
        // Only ERROR and NOT_INITIALIZED start a new initialization; the other states answer the
        // callback or queue it.
        when (sdkStatus) {
            SdkStatus.LOADING -> {
                // Configurations are compared with equals; a matching call waits for the running
                // initialization instead of starting another.
                if (lrConfiguration == _configuration) {
                    logWarning(this, "SDK is already loading...")
                    completionCallbacks.add(lrCompletionHandlerCallback)
                } else {
                    val message = "Initialization is not possible because SDK is already loading with a different configuration."
                    logSevere(this, message)
                    lrCompletionHandlerCallback.onComplete(false, AtsException(message))
                }
            }
            // A matching configuration succeeds at once; a different one fails, since the SDK must
            // be reset first.
            SdkStatus.READY -> {
                if (lrConfiguration == _configuration) {
                    logInfo(this, "SDK is already initialized.")
                    lrCompletionHandlerCallback.onComplete(true, null)
                } else {
                    val message = "Initialization is not possible because SDK is already initialized with a different configuration. Please reset SDK and initialize it again."
                    reportError(AtsException(message))
                    lrCompletionHandlerCallback.onComplete(false, AtsException(message))
                }
            }
            // The callback is answered before jobs are stopped; isDisabled must be switched back
            // before initialize can run.
            SdkStatus.DISABLED -> {
                lrCompletionHandlerCallback.onComplete(false, AtsException("Initialization is not possible, because SDK is disabled."))
                logSevere(this, "Initialization is not possible, because SDK is disabled.")
                stopJobs()
            }
            // The status becomes LOADING before anything is launched, so concurrent calls take the
            // LOADING branch above.
            SdkStatus.ERROR, SdkStatus.NOT_INITIALIZED -> {
                sdkStatus = SdkStatus.LOADING
                setConfiguration(lrConfiguration)
                completionCallbacks.add(lrCompletionHandlerCallback)

                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Waits for a running consent reset to finish so services are not built
                        // while data is being reset.
                        initJob?.join()
                        setConfiguration(lrConfiguration)
                        setUpServices(lrConfiguration)
                        // The order matters: the configuration and services must exist before
                        // logging reads the context and settings, and the listener and coroutines
                        // that follow use the services just built.
                        SelmeMexLoggingHandler.installHandler()
                        setupLogFiles()
                        registerPreferenceListener()
                        launchConsentRefresh()
                        startDataRefresh()
                        launchInitialChecks()
                    } catch (e: Exception) {
                        // Any exception during setup is logged and the failure is handed to
                        // InitializeFailureCoroutine on the main thread for this caller.
                        logSevereWithThrowable(this, "Unable to initialize ats library. Unknown error occurred.", e.fillInStackTrace())
                        withContext(Dispatchers.Main, InitializeFailureCoroutine(lrCompletionHandlerCallback))
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Launches the consent refresh.
     */
    internal fun launchConsentRefresh() {
        CoroutineScope(Dispatchers.Main).launch(block = ConsentRefreshCoroutine())
    }

    /**
     * Fetches configuration
     */
    internal suspend fun fetchConfiguration() {
        val config = _configuration?.getConfigID()

        // A missing or empty configID is reported and aborts loading with an exception.
        if (config == null || config.isEmpty()) {
            reportError(AtsException("No configID provided!"))
            throw IllegalArgumentException("No configID provided!")
        }

        // A missing configuration service counts as a failed load.
        var loadedConfig = configurationService?.loadConfig() ?: false

        // A failed load is fatal only when the stored check date is older than two weeks or
        // missing; otherwise loading continues.
        if(!loadedConfig && isConfigExpired){
            reportError(AtsException("Failed to validate. Provide valid configID!"))
            throw IllegalArgumentException("Failed to validate. Provide valid configID!")
        }

        logFine(this, "Configuration loaded.")

        // Verbose logging follows the loaded configuration's flag and is off when no configuration
        // is loaded.
        SelmeMexLoggingHandler.setVerboseLogging(configurationService?.getConfiguration()?.isLoggingEnabled() == true)
    }

    fun getLegalRule() : LegalRule? = legalRule

    /**
     * Sets the legal rule
     *
     * @param legalRule
     */
    fun setLegalRule(legalRule: LegalRule?) {
        this.legalRule = legalRule
    }

    fun isAllowAll() : Boolean = allowAll

    fun setAllowAll(allowAll: Boolean) {
        this.allowAll = allowAll
    }

    val isSyncInProgress: Boolean get() = syncInProgress

    fun setSyncInProgress(syncInProgress: Boolean) {
        this.syncInProgress = syncInProgress
    }

    internal fun notifyCompletionHandlers(success: Boolean, error: AtsException?) {
        // Every queued callback gets the same result, then the list is emptied so each callback is
        // answered once.
        for(cb in completionCallbacks)
            cb.onComplete(success, error)
        completionCallbacks.clear()
    }

    internal fun notifyEnvelopeCallbacks (envelope: Envelope?, error: AtsException?, identifierData: LRIdentifierData) {
        // Held under the same lock as enqueueEnvelopeRequest, so a new request cannot join a list
        // that is being answered.
        synchronized(envelopeRequestsOnHold) {
            val callbacks = envelopeRequestsOnHold[identifierData]
            // The entry is removed before the listeners run, so a request for the same identifier
            // made afterwards starts a new fetch.
            envelopeRequestsOnHold.remove(identifierData)
            callbacks?.let { listeners ->
                for(cb in listeners) {
                    // Every waiting listener receives the same envelope or error; the approval
                    // warning is logged once per listener.
                    cb.onEnvelope(envelope, error)
                    if(configurationService?.getConfiguration()?.isPlacementApproved() == false) {
                        logWarning(this, "Placement is not approved yet. Returned envelope is not functional and it's for test purposes only.")
                    }
                }
            }
        }
    }

    internal fun notifyBloomFilterCallbacks(status: BloomFilterSyncStatus?, error: AtsException?) {
        // The callbacks are copied and the shared list is cleared first, so a callback that calls
        // syncBloomFilters again starts a new sync instead of modifying the list being iterated.
        val syncCallbacksCopy = ArrayList<BloomFilterCallback?>()
        syncCallbacksCopy.addAll(syncCallbacks)
        syncCallbacks.clear()

        for(cb in syncCallbacksCopy)
            cb?.onResult(status, error)
    }

    private fun enqueueEnvelopeRequest(identifierData: LRIdentifierData, listener: EnvelopeListener):Boolean {
        synchronized(envelopeRequestsOnHold) {
            // Matching uses equals on LRIdentifierData, so two equal identifier objects share one
            // request.
            val lrIdentifierData = envelopeRequestsOnHold.keys.find { it == identifierData }
            return if(lrIdentifierData != null) {
                val requestsOnHold = envelopeRequestsOnHold[lrIdentifierData]
                requestsOnHold?.add(listener)

                logWarning(this, "Fetching envelope already in progress." )

                true
            }else{
                // The first listener for an identifier creates the entry; false tells
                // requestEnvelope to start the fetch itself.
                envelopeRequestsOnHold[identifierData] = arrayListOf(listener)
                false
            }
        }
    }

    fun getSdkVersion(): String {
        return "2.9.0"
    }

    internal fun fetchIdentifiers(identifier: HashMap<String, String>, identifierType: Int, identifierData: LRIdentifierData) {
        // An empty identifier map fails at once and answers every listener waiting on this
        // identifier.
        if(identifier.isEmpty()) {
            logSevere(this, "All identifiers provided are null or empty")
            notifyEnvelopeCallbacks(null, AtsException("All identifiers provided are null or empty"), identifierData)
            return
        }

        // identifierJob keeps the latest lookup so stopJobs can cancel it.
        identifierJob = CoroutineScope(Dispatchers.Main).launch(block = EnvelopeLookupCoroutine(identifierData, identifier, identifierType))
    }

    internal fun reportError(error: AtsException) {
        logSevere(this, error.message)
        // The error is logged synchronously and then passed to ReportErrorCoroutine on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch(block = ReportErrorCoroutine(error))
    }

    internal fun logEvent(event: LREvent) {
        CoroutineScope(Dispatchers.Main).launch(block = LogEventCoroutine(event))
    }

    internal suspend fun deleteSDKData() {
        // Without a context nothing is deleted.
        val context = this.context ?: return

        // Builds new non-test-mode storage and database instances instead of using the fields, so
        // deletion also works after clearServices.
        val storage = ConfigurationStorage(context)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val appSharedPreferences = context.applicationContext?.getSharedPreferences("com.selmemex.ats.preferences", Context.MODE_PRIVATE)
        val consentStorage =  ConsentStorage(defaultSharedPreferences, appSharedPreferences)
        val db = AtsDatabase(context, false)

        // Removes every key listed in PrivacyConstants.PrefKey from the consent preferences.
        PrivacyConstants.PrefKey.values().forEach {
            consentStorage.removeKey(it.value)
        }

        // Deletes the on-device configuration file and the bloom filter and log folders under the
        // app's files directory.
        storage.deleteFile(context.filesDir?.absolutePath?.let { "$it/ats_on_device_selmemex.json/" })
        storage.deleteFolder("${context.filesDir?.absolutePath}/bloom_filters/")
        storage.deleteFolder("${context.filesDir?.absolutePath}/logs/")

        // Clears the settings, bloom filter and envelope data, then the whole database.
        db.clearSettings()
        db.clearBloomFilters()
        db.clearEnvelopes()
        db.clearAll()
    }


    /** The connectivity checker that the bloom filter sync consults. */
    internal val connectivity: ConnectivityChecker? get() = connectivityHelper

    internal val bloomFilterStatus: BloomFilterSyncStatus? get() = lrBloomFilterSyncStatus

    internal val dealIdStatus: DealIDStatus? get() = lrDealIdStatus

    internal fun setBloomFilterStatus(status: BloomFilterSyncStatus?) {
        lrBloomFilterSyncStatus = status
    }

    internal fun setDealIdStatus(status: DealIDStatus?) {
        lrDealIdStatus = status
    }

    internal fun dispatchBloomFilterStatus(status: BloomFilterSyncStatus?, error: AtsException?) =
        notifyBloomFilterCallbacks(status, error)

    internal suspend fun checkDealIdChanged(): DealIDStatus = checkIfDealIdStatusChanged()

    internal fun triggerEvent(event: LREvent) = logEvent(event)

    fun getConfigService(): AtsConfigState? = configurationService

    /**
     * Looks up the envelope for the identifier values through the identifier service; null when
     * the service is not set up or has no envelope.
     */
    internal suspend fun lookupEnvelope(identifier: HashMap<String, String>, identifierType: Int): Envelope? =
        identifierService?.getEnvelope(identifier, identifierType, legalRule ?: LegalRule.NONE, geoService?.geolocation)

    /** Updates the consent record with the stored consent and the current legal rule. */
    internal fun refreshConsent() {
        // Does nothing before setUpServices or after clearServices, when consentData is null; a
        // null legalRule is passed through as is.
        consentData?.updateConsentValue(legalRule)
        consentData?.updateConsentType(legalRule, geoService?.geolocation)
    }

}
