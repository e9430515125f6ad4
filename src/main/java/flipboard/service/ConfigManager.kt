package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import com.google.gson.reflect.TypeToken
import app.ads2.CrashReporter
import flipboard.json.Json
import flipboard.model.ConfigSetting
import java.io.File
import app.rx.ApiSubscriber
import app.rx.EventSubject
import utils.MapUtil
import app.math.subscribeOnIo

/**
 * Manages all config.json changes and provides up-to-date [ConfigSetting] to observing objects.
 */
object ConfigManager {

    private var cachedConfig: ConfigSetting? = null
    private val configSubject = EventSubject<ConfigSetting>()
    private val lock = Any()
    private var readyFetcher: RemoteFileCache? = null

    fun getConfigSubject(): EventSubject<ConfigSetting> = configSubject

    /**
     * Gets the up to date version of [ConfigSetting]
     */
    val config: ConfigSetting
        @JvmName("currentConfig")
        get() = synchronized(lock) {
            // Once cached, later reads skip file access; the first read also registers for future
            // updates.
            cachedConfig ?:
                    FlipboardManager.instance.getOrCreateFetcher("config.json").let {
                        if (readyFetcher !== it) {
                            readyFetcher = it
                            it.observeReady().doOnNext(ConfigLoadCallback).subscribe()
                        }
                        // Falls back to default settings, and reports it, when no usable
                        // config.json exists; that default is not cached, so the next read
                        // retries.
                        processConfigFile(it)?.also(::cacheConfig) ?: ConfigSetting().also {
                            CrashReporter.logException(IllegalStateException("Didn't have a valid config.json at launch"))
                        }
                    }
        }

    /** [config], for callers that read it through a function. */
    @JvmStatic
    fun getConfig(): ConfigSetting = config

    /** [config], for callers that read it through a function. */
    fun config(): ConfigSetting = config

    /** [config], for callers that read it through a function. */
    fun getConfigData(): ConfigSetting = config

    private fun processConfigFile(fileCache: RemoteFileCache): ConfigSetting? {
        val file = fileCache.localFile
        val processedFile = File("${file.absolutePath}_processed")

        // If the file has changed since the last time we processed it, process it.
        // Otherwise we can just re-use our processed file until the next config file update.
        val lastModifiedDate = fileCache.cacheHeaders.second

        // The processed copy is reused only if the Last-Modified header matches the stored one and
        // the file still exists; an unreadable copy falls through to a full reparse.
        if (lastModifiedDate == FlipboardManager.instance.sharedPreferences.getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
            // File up to date, just return the processed version
            val tempConfig = Json.readFileAs(processedFile, ConfigSetting::class.java)
            if (tempConfig != null) {
                return tempConfig
            }
        }
        val bytes = fileCache.readBytes()
        // Parse into a map, and perform various changes to the object, and then map it into ConfigSetting.
        @Suppress("UNCHECKED_CAST")
        val map = try {
            Json.fromBytes(bytes, object : TypeToken<MutableMap<String, Any>>() {}) as MutableMap<String, Any>?
        } catch (e: Exception) {
            return null // Exception probably  means a bad config file, don't process
        } ?: return null

        val type = FlipboardManager.instance.deviceType
        // Overwrite base config parameters with any extra idiom specific data
        if (map.containsKey("idioms")) {
            val idioms = MapUtil.getMap(map, "idioms")

            // Idiom data for this device type overwrites top-level keys; "idioms" is removed only
            // when a match was found.
            if (idioms.containsKey(type)) {
                val idiomData = MapUtil.getMap(idioms, type)!!
                map.putAll(idiomData)
                map.remove("idioms")
            }
        }

        val config = Json.fromStringAs(Json.toJson(map), ConfigSetting::class.java) ?: return null

        SettingsPreferences.getSettingsPreferences().edit().run {
            ConfigSetting.stringConfigFlagsToSharedPrefMap.forEach {
                // Copies each mapped string property into settings preferences by reflection; a
                // missing or non-string property stores null.
                putString(it.value, runCatching { ConfigSetting::class.java.getDeclaredField(it.key).apply { isAccessible = true }.get(config) }.getOrNull() as? String)
            }
            apply()
        }

        // The processed file and its timestamp are written on an IO thread, so the timestamp is
        // saved only after the write succeeds.
        io.reactivex.rxjava3.core.Observable.just(processedFile)
                .subscribeOnIo()
                .doOnNext {
                    Json.writeFile(config, processedFile)
                    FlipboardManager.instance.sharedPreferences.edit().putString("pref_key_config_json_last_modified_timestamp", fileCache.cacheHeaders.second).apply()
                }
                .doOnError(ConfigErrorLogger)
                .subscribe(ApiSubscriber())

        return config
    }

    private fun cacheConfig(value: ConfigSetting?) {
        cachedConfig = value
        // Observers are notified only for non-null configs.
        value?.let { configSubject.emit(it) }
    }

    private object ConfigErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) = it.printStackTrace()
    }

    private object ConfigLoadCallback : Consumer<RemoteFileCache> {
        override fun accept(fileCache: RemoteFileCache) {
            processConfigFile(fileCache)?.let { cacheConfig(it) }
        }
    }
}

/** The current config.json settings ([ConfigManager.config]). */
fun getConfig(): ConfigSetting = ConfigManager.config
