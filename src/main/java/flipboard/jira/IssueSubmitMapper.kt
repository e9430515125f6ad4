/*
 * Runs once an issue has been created: it stores the new key, turns the app's diagnostic state
 * into request bodies and returns the upload of those bodies to that issue. Most diagnostics are
 * turned into JSON with Gson and wrapped by jsonPart. Any whose source or JSON is null stays null
 * and is left out of the upload. All gathering happens synchronously inside apply, including a
 * blocking read of favorites, on whatever thread delivers the issue response.
 */
package flipboard.jira

import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.functions.Function
import androidx.core.net.toFile
import flipboard.abtest.ExperimentManager
import flipboard.io.CacheManager
import flipboard.jira.model.IssueResponse
import flipboard.json.toJsonWithGson
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.util.FlipLog
import java.util.concurrent.atomic.AtomicReference

// Uploads the diagnostic attachments for a freshly created issue.
internal class IssueSubmitMapper(
    private val keyRef: AtomicReference<String?>,
    private val activity: ReportIssueActivity
) : Function<IssueResponse, CompletableSource> {
    public override fun apply(issueResponse: IssueResponse): CompletableSource {
        // The key is stored first, so the shared reference holds the created issue's key even if a
        // later step throws.
        keyRef.set(issueResponse.key)
        val requests: List<RequestLogEntry> = activity.requestLogger.loadEntries()
        // takeLast keeps the final 200 entries of the loaded list, or all of them when there are
        // fewer (150 stays 150). Both the request attachment and the ad-request attachment are
        // built from this trimmed list.
        val recentRequests: List<RequestLogEntry> = requests.takeLast(200)

        val manager = FlipboardManager.instance
        val api = manager.jiraReporter.api
        val issueKey = issueResponse.key

        val historyPart = toJsonWithGson(manager.crashInfo)?.let { jsonPart(it) }

        val section = activity.currentSection
        // This part is present only when the activity has a current section, and it bundles that
        // section's state flags and content into one JSON document.
        val selectedSectionPart = section?.let {
            toJsonWithGson(
                mapOf(
                    "inUserToc" to it.isFollowed,
                    "loading" to it.isLoading,
                    "EOF" to it.isEndOfFeed,
                    "actionRefresh" to it.eofState,
                    "toc_data" to it.tocSection,
                    "meta" to it.meta,
                    "sidebar" to it.sidebarGroupList,
                    "items" to it.items
                )
            )?.let { json -> jsonPart(json) }
        }

        // The intent extra already holds text, so it is wrapped as it is, without passing through
        // Gson.
        val itemsOnPagePart = activity.intent.getStringExtra("extra_items_on_page")?.let { jsonPart(it) }

        val userState = manager.user.state
        val userPart = userState?.let { state -> toJsonWithGson(state)?.let { jsonPart(it) } }

        val settingsMap = SettingsPreferences.appPreferences().all
        val settingsSp = toJsonWithGson(settingsMap)?.let { jsonPart(it) }

        val userSettingsMap = SettingsPreferences.userPreferences().all
        val userSettingsSp = toJsonWithGson(userSettingsMap)?.let { jsonPart(it) }

        // blockingFirst waits on this thread for the first emission of favorites, or falls back to
        // an empty list if the stream completes without one. Each favorite is reduced to its toc
        // sections.
        var magazines = toJsonWithGson(CacheManager.fetchFavorites().map { it.userFavorites.map { section -> section.tocSection } }.blockingFirst(emptyList()))?.let { jsonPart(it) }
        val sentApiRequests = toJsonWithGson(recentRequests)?.let { jsonPart(it) }

        // collect the ad api requests
        val filteredAdApiRequests = ArrayList<RequestLogEntry>()
        // isAdApiRequest decides by URL alone, so the ad list is a subset of the requests already
        // attached.
        for (requestLogEntry in recentRequests) {
            if (RequestLogEntry.isAdApiRequest(requestLogEntry.url)) {
                filteredAdApiRequests.add(requestLogEntry)
            }
        }
        val sentAdApiRequests = toJsonWithGson(filteredAdApiRequests)?.let { jsonPart(it) }

        // toFile accepts only file-scheme URIs and throws otherwise. With no screenshot URI, the
        // part stays null.
        val path = activity.screenshotUri?.let { it.toFile() }
        val screenshot = path?.let { it.asRequestBody("image/*".toMediaType()) }
        // This part is plain text rather than JSON, and it is always built.
        val experiments = ExperimentManager.getAllExperiments().toRequestBody(
            "text/plain".toMediaType()
        )

        val networkManager = manager.networkManager
        val netInfo = mapOf(
            "connected" to networkManager.isNetworkUsable(),
            "wifi" to networkManager.isOnWifi(),
            "paused" to networkManager.isBackgroundPaused,
            "network_type" to networkManager.networkType,
            "is_metered" to networkManager.isMetered(),
            "reduce_data_use_setting" to networkManager.mobileDataMode,
            "available" to networkManager.isConstrained()
        )
        val networkInfo = toJsonWithGson(netInfo)?.let { jsonPart(it) }
        val configPart = toJsonWithGson(ConfigManager.config)?.let { jsonPart(it) }

        // When readLogcat returns null, the logcat part is left out.
        val logcat = FlipLog.readLogcat()?.let { jsonPart(it) }

        // The arguments must follow uploadAttachments' parameter order exactly. Every part is a
        // nullable RequestBody, so a swap still compiles but files the data under the wrong file
        // name.
        return api.uploadAttachments(
            issueKey,
            historyPart,
            selectedSectionPart,
            itemsOnPagePart,
            userPart,
            settingsSp,
            userSettingsSp,
            magazines,
            sentApiRequests,
            sentAdApiRequests,
            screenshot,
            experiments,
            networkInfo,
            configPart,
            logcat
        )
    }
}

/** A JSON attachment's body. */
private fun jsonPart(json: String): RequestBody = json.toRequestBody("application/json".toMediaType())
