/*
 * Runs the local-news flow as a chain of steps. A prompt entry point leads to the soft prompt,
 * then the system permission request, an optional one-time re-prompt, and finally findLocalTopics.
 * findLocalTopics fetches a position as a Single, looks up nearby topics on an io thread and hands
 * the result or a LocationException back to the topic dialog on the main thread. Every failure
 * reaches showLocationException, whose buttons may open settings or restart the search.
 * cachedLocation is shared state: findLocalTopics writes each found position into it and
 * getLastLocation reads it.
 */
package app.ads2

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.location.LocationManagerCompat
import android.os.CancellationSignal
import dialog.TopicSelectionDialog
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getSettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Local news by location: asks for the location (first with the app's own soft prompt, then the
 * system's permission dialog, and again once when it was refused), finds the device's position,
 * looks up the topics near it and offers them to follow. Also keeps the last position found, which
 * ad requests send when the user allowed it.
 */
object LocationHelper {
    /** Request code of the system's location-settings screen (see [LocationErrorHandler]). */
    const val REQUEST_CODE_LOCATION_SETTINGS = 120

    /**
     * Settings-preferences flag that this file only ever sets to true, so the launch prompt
     * appears at most once.
     */
    private const val KEY_PROMPT_SHOWN = "local_topics_location_prompt_shown"
    /**
     * Both timeouts in findLocalTopics use this value. A Single timeout counts from subscription,
     * so the outer one also bounds the location step.
     */
    private const val LOCATION_TIMEOUT_SECONDS = 20L
    /** A stored fix younger than this is used as it is, without asking the device for a new one. */
    private const val FRESH_FIX_MILLIS = 30 * 60 * 1000L

    /**
     * Once set, this is returned by getLastLocation without another permission check.
     */
    private var cachedLocation: Location? = null

    /** The last position found, or the device's last known one when location is allowed. */
    @get:JvmName("lastLocationValue")
    val lastLocation: Location?
        get() = getLastLocation()

    /**
     * Checks in this order: the cache, then the permission, then the newest stored provider fix,
     * which is cached. The result is null without permission or when no enabled provider has a
     * fix.
     */
    @JvmStatic
    fun getLastLocation(): Location? {
        cachedLocation?.let { return it }
        val context = FlipboardManager.instance.context
        if (!hasLocationPermission(context)) {
            return null
        }
        return lastKnownLocation(context)?.also { cachedLocation = it }
    }

    /** Local news is offered only in the locales the configuration names. */
    @JvmStatic
    fun isFlagged(): Boolean {
        // Locale.toString() gives forms such as "en_US", so the configured entries must match that
        // exact form; "en" alone would not match.
        return ConfigManager.config.LocationAvailableLocales.contains(Locale.getDefault().toString())
    }

    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean {
        // Either a coarse or a fine grant counts as permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows the local-news prompt once (on app launch, say) when local news is offered here and
     * location is not allowed yet; returns whether it was shown.
     */
    @JvmStatic
    fun showLocationPromptIfNeeded(activity: BaseActivity, source: String): Boolean {
        val prefs = getSettingsPreferences()
        // Any one of these skips the prompt: the locale is not offered, the prompt was shown
        // before, or location is already allowed.
        if (!isFlagged() || prefs.getBoolean(KEY_PROMPT_SHOWN, false) || hasLocationPermission(activity)) {
            return false
        }
        // The flag is stored before the prompt appears, so a dismissed prompt or a killed app
        // still never shows it again at launch.
        prefs.edit { putBoolean(KEY_PROMPT_SHOWN, true) }
        showSoftPrompt(activity, source)
        return true
    }

    /**
     * Offers the topics near the user (from settings, say): at once when location is allowed,
     * else after the prompts.
     */
    @JvmStatic
    fun promptForLocation(activity: BaseActivity, source: String) {
        // With permission already granted, the soft prompt and system dialog are skipped and the
        // search starts at once.
        if (hasLocationPermission(activity)) {
            findLocalTopics(activity, source)
        } else {
            showSoftPrompt(activity, source)
        }
    }

    /**
     * The result of the location-settings screen that a resolvable location error opened: when
     * the user turned location on, the search for local topics runs again.
     */
    @JvmStatic
    fun onLocationPermissionActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, source: String) {
        // Other request codes are ignored, so a caller can forward every activity result here.
        if (requestCode != REQUEST_CODE_LOCATION_SETTINGS) {
            return
        }
        // Only RESULT_OK counts as the user turning location on; any other code is logged as 0 and
        // the flow stops.
        val success = resultCode == Activity.RESULT_OK
        UsageEvent.create(EventAction.exit, EventCategory.alert, source).apply {
            set(CommonEventData.type, EventDataType.gps_prompt_location_services)
            set(CommonEventData.success, if (success) 1 else 0)
        }.submit(doNotAggregate = true)
        // Only a successful return restarts the search.
        if (success) {
            findLocalTopics(activity, source)
        }
    }

    /** Follows each of the [choices] that the user does not follow yet. */
    @JvmStatic
    fun followLocalTopics(activity: BaseActivity, choices: Set<TopicInfo>, source: String) {
        val user = FlipboardManager.instance.user
        for (topic in choices) {
            // A topic without a remoteid cannot become a Section and is skipped.
            if (topic.remoteid == null) continue
            val section = Section(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)
            // The isFollowing check keeps repeated or overlapping choices from adding a section
            // twice.
            if (!user.isFollowing(section)) {
                user.addSectionWithDefaults(section, true, true, source, null, null)
            }
        }
    }

    /**
     * Tells the user why local news could not be found, with a way to the settings that fix it
     * where there is one.
     */
    @JvmStatic
    fun showLocationException(activity: BaseActivity, err: LocationException, source: String) {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
        when (err.kind) {
            // Sends the user to this app's details screen, where the permission can be allowed
            // after the system stops asking.
            LocationException.LocationErrorKind.PERMISSION_DENIED -> builder
                .setTitle(R.string.location_error_permission_title)
                .setMessage(R.string.location_error_permission_message)
                .setPositiveButton(R.string.settings_button) { _, _ -> openAppSettings(activity) }
                .setNegativeButton(R.string.not_now_button, null)

            // Opens the system screen where location services are switched on.
            LocationException.LocationErrorKind.LOCATION_DISABLED -> builder
                .setTitle(R.string.location_error_disabled_title)
                .setMessage(R.string.location_error_disabled_message)
                .setPositiveButton(R.string.settings_button) { _, _ ->
                    startSettings(activity, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(R.string.not_now_button, null)

            LocationException.LocationErrorKind.NO_LOCATION -> builder
                .setTitle(R.string.location_error_no_location_title)
                .setMessage(R.string.location_error_no_location_message)
                .setPositiveButton(R.string.ok_button, null)

            // A timeout is the only kind that offers a retry, and the retry runs the whole search
            // again.
            LocationException.LocationErrorKind.LOCAL_TOPIC_TIMEOUT -> builder
                .setTitle(R.string.location_error_timeout_title)
                .setMessage(R.string.please_try_again_later)
                .setPositiveButton(R.string.retry_button) { _, _ -> findLocalTopics(activity, source) }
                .setNegativeButton(R.string.not_now_button, null)

            LocationException.LocationErrorKind.LOCAL_TOPIC_ERROR -> builder
                .setTitle(R.string.location_error_failed_title)
                .setMessage(R.string.please_try_again_later)
                .setPositiveButton(R.string.ok_button, null)
        }
        // The settings buttons leave the result-handling to the caller; only the location-settings
        // screen is tied to REQUEST_CODE_LOCATION_SETTINGS elsewhere.
        builder.show()
    }

    /** The app's own prompt, before the system's permission dialog. */
    private fun showSoftPrompt(activity: BaseActivity, source: String) {
        // The enter event is logged before the dialog is built, so it is counted even if showing
        // fails.
        UsageEvent.create(EventAction.enter, EventCategory.alert, source).apply {
            set(CommonEventData.type, EventDataType.gps_prompt_soft)
        }.submit(doNotAggregate = true)
        TopicSelectionDialog.DialogBuilder(
            activity = activity,
            multiChoice = false,
            titleRes = R.string.location_prompt_soft_title,
            messageRes = R.string.location_prompt_soft_message,
            positiveRes = R.string.location_prompt_allow_button,
            negativeRes = R.string.not_now_button,
            positiveListener = { requestPermission(activity, source, reprompt = true) },
            negativeListener = null,
            cancelAction = null
        ).addListener(SoftPromptLogger(source)).build().show()
    }

    /** Asks once more after the system's dialog was refused, as long as the system lets us ask. */
    private fun showReprompt(activity: BaseActivity, source: String) {
        UsageEvent.create(EventAction.enter, EventCategory.alert, source).apply {
            set(CommonEventData.type, EventDataType.gps_reprompt)
        }.submit(doNotAggregate = true)
        TopicSelectionDialog.DialogBuilder(
            activity = activity,
            multiChoice = false,
            titleRes = R.string.location_prompt_reprompt_title,
            messageRes = R.string.location_prompt_reprompt_message,
            positiveRes = R.string.location_prompt_allow_button,
            negativeRes = R.string.not_now_button,
            positiveListener = { requestPermission(activity, source, reprompt = false) },
            negativeListener = null,
            cancelAction = null
        ).addListener(GpsRepromptLogger(source)).build().show()
    }

    /** The system's permission dialog; a refusal leads to the re-prompt once ([reprompt]). */
    private fun requestPermission(activity: BaseActivity, source: String, reprompt: Boolean) {
        // Only coarse location is requested, though hasLocationPermission also accepts a fine
        // grant.
        val permission = Manifest.permission.ACCESS_COARSE_LOCATION
        // After "don't ask again" the system shows nothing: the user can only allow it in settings.
        if (!reprompt && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // This round was meant to be the second ask, but the system will show nothing, so the
            // user goes straight to the settings dialog.
            showLocationException(activity, LocationException(LocationException.LocationErrorKind.PERMISSION_DENIED), source)
            return
        }
        UsageEvent.create(EventAction.enter, EventCategory.alert, source).apply {
            set(CommonEventData.type, EventDataType.gps_prompt_system)
        }.submit(doNotAggregate = true)
        // The success callback receives whether the permission was granted; an error from the
        // request becomes LOCAL_TOPIC_ERROR.
        activity.requestPermission(permission).subscribe({ granted ->
            UsageEvent.create(EventAction.exit, EventCategory.alert, source).apply {
                set(CommonEventData.type, EventDataType.gps_prompt_system)
                set(CommonEventData.success, if (granted) 1 else 0)
            }.submit(doNotAggregate = true)
            when {
                // A grant goes straight into the search, with the same dialog and timeouts as a
                // user who already had permission.
                granted -> findLocalTopics(activity, source)
                // A re-prompt needs both the first round and the system still willing to ask;
                // after "don't ask again" the rationale check is false.
                reprompt && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> showReprompt(activity, source)
                else -> showLocationException(activity, LocationException(LocationException.LocationErrorKind.PERMISSION_DENIED), source)
            }
        }, { error ->
            showLocationException(activity, LocationException(LocationException.LocationErrorKind.LOCAL_TOPIC_ERROR, error), source)
        })
    }

    /**
     * Shows the topic dialog loading, finds the position, then the topics near it
     * ([NearbyResultsConsumer]) or tells what failed ([LocationErrorHandler]).
     */
    private fun findLocalTopics(activity: BaseActivity, source: String) {
        // Starts as null and is shared by the dialog's logger and the results consumer, which both
        // read and write the same reference.
        val pageNum = AtomicReference<Int?>(null)
        val dialog = TopicSelectionDialog.DialogBuilder(
            activity = activity,
            multiChoice = true,
            titleRes = R.string.follow_local_prompt_fallback_title,
            messageRes = null,
            positiveRes = R.string.follow_local_prompt_success_button,
            negativeRes = null,
            positiveListener = null,
            negativeListener = null,
            cancelAction = null
        ).addListener(TopicSelectionLogger(source, pageNum)).build()
        // The dialog shows its loading state before the request is built, so progress is visible
        // through the whole wait.
        dialog.startLoading()
        dialog.show()
        // The order matters: the fix is cached as soon as it arrives, observeOn(io) runs
        // NearbyLocationFetcher off the main thread, and the final observeOn lets the consumer and
        // error handler touch the dialog on the main thread.
        val request = currentLocation(activity.applicationContext)
            .timeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .doOnSuccess { cachedLocation = it }
            .observeOn(Schedulers.io())
            .flatMap<NearbyLocationResponse>(NearbyLocationFetcher)
            .timeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                NearbyResultsConsumer(dialog, activity, source, pageNum),
                LocationErrorHandler(dialog, source, activity)
            )
        // Closing the dialog before the topics arrive stops the search.
        dialog.setOnDismissListener { request.dispose() }
    }

    /** One position of the device: a recent stored one, else a new fix. */
    private fun currentLocation(context: Context): Single<Location> {
        // Checks run in order: permission, location services, a fresh stored fix, an enabled
        // provider, and finally a new fix. Each failure is emitted as a typed LocationException,
        // which LocationErrorHandler receives.
        return Single.create { emitter ->
            if (!hasLocationPermission(context)) {
                emitter.onError(LocationException(LocationException.LocationErrorKind.PERMISSION_DENIED))
                return@create
            }
            // A missing LocationManager is treated like location being switched off.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager)) {
                emitter.onError(LocationException(LocationException.LocationErrorKind.LOCATION_DISABLED))
                return@create
            }
            val recent = lastKnownLocation(context)
            // A fix exactly 1,800,000 ms old is not fresh, because the comparison is strict.
            if (recent != null && ageMillis(recent) < FRESH_FIX_MILLIS) {
                emitter.onSuccess(recent)
                return@create
            }
            // Providers are tried in the order network, GPS, passive, and the first enabled one is
            // used.
            val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .firstOrNull { locationManager.isProviderEnabled(it) }
            if (provider == null) {
                emitter.onError(LocationException(LocationException.LocationErrorKind.LOCATION_DISABLED))
                return@create
            }
            val cancellation = CancellationSignal()
            // Disposing the request, by a timeout or by closing the dialog, cancels the pending
            // fix request.
            emitter.setCancellable { cancellation.cancel() }
            try {
                LocationManagerCompat.getCurrentLocation(
                    locationManager, provider, cancellation, ContextCompat.getMainExecutor(context)
                ) { location ->
                    val found = location ?: recent
                    // When the new fix comes back null, the older stored fix is used (it has
                    // already failed the freshness test), and NO_LOCATION is raised only when
                    // there is neither.
                    if (found != null) {
                        emitter.onSuccess(found)
                    } else {
                        emitter.onError(LocationException(LocationException.LocationErrorKind.NO_LOCATION))
                    }
                }
            } catch (e: SecurityException) {
                // Permission can be revoked between the check above and the request; that case is
                // reported as PERMISSION_DENIED with the cause.
                emitter.onError(LocationException(LocationException.LocationErrorKind.PERMISSION_DENIED, e))
            }
        }
    }

    /** The newest fix that any provider has stored, or null. */
    private fun lastKnownLocation(context: Context): Location? {
        // getProviders(true) lists only enabled providers. The newest fix across them wins by
        // elapsedRealtimeNanos, and a SecurityException yields null.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
        } catch (e: SecurityException) {
            null
        }
    }

    private fun ageMillis(location: Location): Long {
        // Both values are on the elapsed-realtime clock. For example, a device at
        // 5,000,000,000,000 ns with a fix at 3,200,000,000,000 ns gives 1,800,000,000,000 /
        // 1,000,000 = 1,800,000 ms.
        return (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
    }

    private fun openAppSettings(activity: Activity) {
        // A "package:" URI built from this app's package name opens its own details screen.
        startSettings(
            activity,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    private fun startSettings(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no activity handles the specific screen, the general settings screen opens
            // instead.
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
