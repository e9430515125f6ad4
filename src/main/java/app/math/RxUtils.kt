/*
 * Most public methods are aliases that forward to a few core ones (subscribeOnIo, observeOnMain,
 * observeOnIo, applySchedulers), so changing a scheduler there changes every alias. IO and main
 * schedulers come from BackgroundSchedulers and UiSchedulers; only subscribeOnComputation uses
 * RxJava's Schedulers directly. The string helpers trim their input and return null for blank
 * text. ampToWebUrl depends on the two path regexes declared after it.
 */
package app.math

import android.content.Context
import android.net.Uri
import androidx.core.text.HtmlCompat
import app.rx.BackgroundSchedulers
import app.rx.UiSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Small shared helpers: thread hopping for Rx streams (background work runs on the IO scheduler,
 * results are delivered on the main thread), plus a few string, number and collection helpers.
 */
object RxUtils {

    // --- Rx threading ---

    /** Subscribes (does the upstream work) on the IO scheduler. */
    @JvmStatic
    fun <T : Any> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOn(BackgroundSchedulers.io())

    /**
     * Single overload; its success value is computed on IO.
     */
    @JvmStatic
    fun <T : Any> subscribeOnIo(source: Single<T>): Single<T> = source.subscribeOn(BackgroundSchedulers.io())

    /**
     * Completable overload: the completing work runs on IO.
     */
    @JvmStatic
    fun subscribeOnIo(source: Completable): Completable = source.subscribeOn(BackgroundSchedulers.io())

    /**
     * Alias of subscribeOnIo, as is subscribeInBackground below.
     */
    @JvmStatic
    fun <T : Any> subscribeOnBackground(source: Observable<T>): Observable<T> = subscribeOnIo(source)

    @JvmStatic
    fun <T : Any> subscribeInBackground(source: Observable<T>): Observable<T> = subscribeOnIo(source)

    /** Subscribes on the computation scheduler, for CPU-bound work. */
    @JvmStatic
    fun <T : Any> subscribeOnComputation(source: Observable<T>): Observable<T> = source.subscribeOn(Schedulers.computation())

    /** Delivers the events on the main thread. */
    @JvmStatic
    fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = source.observeOn(UiSchedulers.main())

    /**
     * Single overload; the success or error reaches its subscriber on the main thread.
     */
    @JvmStatic
    fun <T : Any> observeOnMain(source: Single<T>): Single<T> = source.observeOn(UiSchedulers.main())

    /**
     * Alias of observeOnMain, as are mainThread and wrapForUi.
     */
    @JvmStatic
    fun <T : Any> observeOnMainThread(source: Observable<T>): Observable<T> = observeOnMain(source)

    @JvmStatic
    fun <T : Any> mainThread(source: Observable<T>): Observable<T> = observeOnMain(source)

    /** Delivers the events on the UI thread, for streams whose handlers touch views. */
    @JvmStatic
    fun <T : Any> wrapForUi(source: Observable<T>): Observable<T> = observeOnMain(source)

    /** Delivers the events on the IO scheduler. */
    @JvmStatic
    fun <T : Any> observeOnIo(source: Observable<T>): Observable<T> = source.observeOn(BackgroundSchedulers.io())

    @JvmStatic
    fun <T : Any> observeOnBackground(source: Observable<T>): Observable<T> = observeOnIo(source)

    /** Work on the IO scheduler, results on the main thread. */
    @JvmStatic
    fun <T : Any> applySchedulers(source: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(source))

    /**
     * Single overload: the work is computed on IO and the result delivered on the main thread.
     */
    @JvmStatic
    fun <T : Any> applySchedulers(source: Single<T>): Single<T> = observeOnMain(subscribeOnIo(source))

    /**
     * This and schedule below are aliases of the Observable applySchedulers.
     */
    @JvmStatic
    fun <T : Any> ioToMain(source: Observable<T>): Observable<T> = applySchedulers(source)

    @JvmStatic
    fun <T : Any> schedule(source: Observable<T>): Observable<T> = applySchedulers(source)

    /** Work and the operators that follow both on the IO scheduler (nothing on the main thread). */
    @JvmStatic
    fun <T : Any> applyBackgroundSchedulers(source: Observable<T>): Observable<T> = observeOnIo(subscribeOnIo(source))

    /** The blocking work of the stream and the steps chained after it run on the IO scheduler. */
    @JvmStatic
    fun <T : Any> withSchedulers(source: Observable<T>): Observable<T> = applyBackgroundSchedulers(source)

    /** The first item of [source], or an error if it completes empty. */
    @JvmStatic
    fun <T : Any> toSingle(source: Observable<T>): Single<T> = source.firstOrError()

    /**
     * Emits the success value and then completes; a Single error becomes an Observable error.
     */
    @JvmStatic
    fun <T : Any> toObservable(source: Single<T>): Observable<T> = source.toObservable()

    /**
     * An empty Maybe gives an Observable that completes without items.
     */
    @JvmStatic
    fun <T : Any> toObservable(source: Maybe<T>): Observable<T> = source.toObservable()

    /** [source] itself, for callers that pass any reactive type. */
    @JvmStatic
    fun <T : Any> toObservable(source: Observable<T>): Observable<T> = source

    /** One item (Unit) once [source] completes, so work can be chained after it. */
    @JvmStatic
    fun toObservable(source: Completable): Observable<Unit> = source.andThen(Observable.just(Unit))

    // --- Strings ---

    /** Trimmed text, or null when it is blank. */
    @JvmStatic
    fun normalizeOrNull(text: String): String? = text.trim().takeIf { it.isNotEmpty() }

    /** A URL (or other server text) trimmed, or null when it is blank. */
    @JvmStatic
    fun normalizeUrl(url: String): String? = normalizeOrNull(url)

    /** Text as a key: trimmed and lower case. */
    @JvmStatic
    fun normalize(text: String): String = text.trim().lowercase(Locale.US)

    /** The text itself, or null when it is null or blank. */
    @JvmStatic
    fun nullIfBlank(text: String?): String? = if (text.isNullOrBlank()) null else text

    /** The plain text of an HTML fragment (tags dropped, entities decoded), or null when blank. */
    @JvmStatic
    fun stripHtml(html: String): String? =
        normalizeOrNull(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())

    /**
     * The publisher's page behind an AMP cache link (`https://www.google.com/amp/s/site/path`,
     * `https://site-com.cdn.ampproject.org/c/s/site/path`); any other URL is returned as is.
     */
    @JvmStatic
    fun ampToWebUrl(url: String): String {
        // A string without a host, such as a relative path, has a null host here and is returned
        // unchanged.
        val uri = Uri.parse(url)
        val host = uri.host ?: return url
        // encodedPath keeps percent escapes, so the rebuilt URL carries them as they were.
        val path = uri.encodedPath ?: return url
        val rest = when {
            host.endsWith("cdn.ampproject.org") -> AMP_CACHE_PATH.matchEntire(path)
            host.startsWith("www.google.") || host.startsWith("google.") -> GOOGLE_AMP_PATH.matchEntire(path)
            else -> null
        } ?: return url
        val secure = rest.groupValues[1].isNotEmpty()
        val target = rest.groupValues[2]
        // A bare prefix such as /amp/ or /c/s/ leaves nothing to point to, so the input is kept.
        if (target.isEmpty()) return url
        val query = uri.encodedQuery?.let { "?$it" } ?: ""
        return (if (secure) "https://" else "http://") + target + query
    }

    /**
     * Cache paths start with a single lower-case letter segment (such as /c/) before the optional
     * s/, and matchEntire needs the whole path to fit.
     */
    private val AMP_CACHE_PATH = Regex("^/[a-z]/(s/)?(.*)$")
    private val GOOGLE_AMP_PATH = Regex("^/amp/(s/)?(.*)$")

    // --- Numbers ---

    /** [value] kept within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = CommonUtils.clampFloat(value, min, max)

    /** Where [value] lies between [min] (0) and [max] (1). */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

    /** The point at [fraction] (0..1) of the way from [start] to [end]. */
    @JvmStatic
    fun interpolate(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction

    // --- Collections and objects ---

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    /**
     * Null items are skipped. The result of add is ignored, so a Set that already holds the item
     * stays as it was.
     */
    @JvmStatic
    fun <T> addIfNotNull(collection: MutableCollection<T>, item: T?) {
        if (item != null) collection.add(item)
    }

    /** The items from [fromIndex] to [toIndex] (exclusive), with both indexes kept within the list. */
    @JvmStatic
    fun <T> safeSubList(list: List<T>, fromIndex: Int, toIndex: Int): List<T> {
        // Example with size 5: from -2 and to 10 become 0 and 5, while from 4 and to 2 become 4
        // and 4, an empty list. This way subList never throws for these indexes.
        val from = fromIndex.coerceIn(0, list.size)
        val to = toIndex.coerceIn(from, list.size)
        // subList returns a view backed by list, not a copy, so later changes to list show through
        // it.
        return list.subList(from, to)
    }

    /**
     * Kotlin == handles nulls: two nulls are equal and one null is not; otherwise a.equals(b)
     * decides.
     */
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    // --- Files ---

    /** A new empty file in the app's cache folder with the given extension, or null if none could be made. */
    @JvmStatic
    fun createTempFile(context: Context, extension: String): File? =
        try {
            // The prefix meets createTempFile's minimum of three characters. An extension of jpg
            // gives a name like tmp123.jpg, whose random part keeps separate calls from colliding.
            File.createTempFile("tmp", ".$extension", context.cacheDir)
        } catch (e: IOException) {
            // Only IOException is turned into null; other exceptions reach the caller.
            null
        }
}
