/*
 * Loads the content guide file, parses it and keeps its editions and current edition in memory for
 * the rest of the app. loadContentGuide chains fetch, parse, store and log. A guide that parses
 * with non-empty sections and editions updates the stored state and is then pushed on
 * guideUpdates. The content guide language and locale are kept in the settings preferences file;
 * storing "use_system_default" removes the key, so the getters fall back to the system values.
 */
package flipboard.service

import app.rx.EventSubject
import app.rx.Optional2
import io.reactivex.rxjava3.core.Observable
import android.util.Log
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import flipboard.json.Json
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.util.FlipLog
import app.di.LocaleOverrideManager
import java.util.Locale

object ContentGuideRepository {
    /**
     * Emits a holder each time a valid guide is loaded. Invalid or empty files emit nothing here.
     */
    private val guideUpdates = EventSubject<ContentGuideHolder>()
    private var editions: List<ConfigEdition> = emptyList()
    private var currentEdition: ConfigEdition? = null

    @JvmStatic
    fun loadContentGuide(): Observable<Optional2<ConfigContentGuide>> {
        // Parse failures become an empty Optional2 rather than an error, so GuideErrorHandler sees
        // only errors raised by the fetch or load steps, or thrown by the handlers. doOnError only
        // logs, and the error still reaches the subscriber.
        return ContentGuideFetcher.fetch(StaticFileInfo.CONTENT_GUIDE)
            .load()
            .map(GuideFileParser)
            .doOnNext(GuideLoadedHandler)
            .doOnError(GuideErrorHandler)
    }

    @JvmStatic
    fun getContentGuideLanguage(): String {
        // With no stored value, the device's current language is returned, for example "en".
        return settingsPreferences.getString("content_guide_language", null) ?: Locale.getDefault().language
    }

    @JvmStatic
    fun getContentGuideLocale(): String {
        // With no stored value, the locale tag comes from LocaleOverrideManager instead of the
        // system Locale.
        return settingsPreferences.getString("content_guide_locale", null) ?: LocaleOverrideManager.currentLocaleTag
    }

    @JvmStatic
    fun getCurrentEdition(): ConfigEdition? {
        return currentEdition
    }

    @JvmStatic
    fun getGuideUpdates(): EventSubject<ContentGuideHolder> {
        return guideUpdates
    }

    fun getEditions(): List<ConfigEdition> {
        return editions
    }

    fun setEditions(editions: List<ConfigEdition>): Unit {
        this.editions = editions
    }

    @JvmStatic
    fun setContentGuideLanguage(value: String): Unit {
        settingsPreferences.edit().apply {
            // The "use_system_default" choice is stored by deleting the key, so the getter's
            // fallback applies again.
            if (value == "use_system_default") {
                remove("content_guide_language")
            } else {
                putString("content_guide_language", value)
            }
            apply()
        }
    }

    @JvmStatic
    fun setContentGuideLocale(value: String): Unit {
        settingsPreferences.edit().apply {
            if (value == "use_system_default") {
                remove("content_guide_locale")
            } else {
                putString("content_guide_locale", value)
            }
            apply()
        }
    }

    @JvmStatic
    fun setCurrentEdition(configEdition: ConfigEdition?): Unit {
        currentEdition = configEdition
    }

    object GuideErrorHandler : Consumer<Throwable> {
        override fun accept(th: Throwable): Unit = logGuideError(th)

        fun logGuideError(th: Throwable): Unit {
            val fetcher = ContentGuideFetcher
            val tag = fetcher.getLog()
            if (tag.isEnabled()) {
                // The tag is the base log tag alone when the fetcher logs to the main log.
                // Otherwise the base tag is followed by ": " and the log's name.
                Log.d((if ((tag === FlipLog.mainLog)) FlipLog.getLogTag() else FlipLog.getLogTag() + ": " + tag.getName()), "[" + StaticFileInfo.CONTENT_GUIDE.filename + "] Error parsing file", th)
            }
        }
    }

    object GuideFileParser : Function<FileDownloadResult, Optional2<ConfigContentGuide>> {
        override fun apply(fileEvent: FileDownloadResult): Optional2<ConfigContentGuide> = parseContentGuide(fileEvent)

        /**
         * A guide is accepted only from a ByteFileResult with bytes that parse and contain at
         * least one section and one edition. For example, a file with sections but an empty
         * editions list yields an empty Optional2.
         */
        fun parseContentGuide(fileEvent: FileDownloadResult): Optional2<ConfigContentGuide> {
            var contentGuide: ConfigContentGuide? = null
            if (fileEvent is ByteFileResult) {
                val raw = fileEvent.fileBytes
                if (raw != null) {
                    Json.fromBytesAs(raw, ConfigContentGuide::class.java)?.let { configContentGuide ->
                        val sections = configContentGuide.sections
                        if (sections != null && !sections.isEmpty()) {
                            val editions = configContentGuide.editions
                            if (editions != null && !editions.isEmpty()) {
                                contentGuide = configContentGuide
                            }
                        }
                    }
                }
            }
            return Optional2(contentGuide)
        }
    }

    object GuideLoadedHandler : Consumer<Optional2<ConfigContentGuide>> {
        override fun accept(optionalConfigContentGuide: Optional2<ConfigContentGuide>): Unit = onGuideLoaded(optionalConfigContentGuide)

        fun onGuideLoaded(optionalConfigContentGuide: Optional2<ConfigContentGuide>): Unit {
            // An empty result leaves the stored editions, the current edition and guideUpdates
            // untouched, so the last valid guide stays in effect.
            val configContentGuide = optionalConfigContentGuide.get()
            if (configContentGuide != null) {
                ContentGuideRepository.setEditions(configContentGuide.editions)
                // The current edition is the first one flagged as current. If none is flagged, it
                // becomes null.
                val configEdition = configContentGuide.editions.firstOrNull { edition ->
                    edition.currentEdition
                }
                ContentGuideRepository.setCurrentEdition(configEdition)
                // The stored state is updated before the emit, so subscribers that call
                // getEditions or getCurrentEdition see the new guide.
                ContentGuideRepository.getGuideUpdates().onNext(ContentGuideHolder(configContentGuide))
            }
        }
    }
}
