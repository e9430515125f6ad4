/*
 * Fetches URL content through OkHttp backed by a disk cache, either only from the cache or over
 * the network. A lazily built client adds CacheControlInterceptor and CacheKeyInterceptor and uses
 * one lazily built Cache, whose directory comes from getCacheDir. Building the client therefore
 * also builds the cache, and clearCache empties that same cache. Cache lookups use FORCE_CACHE, so
 * they never reach the network. The async methods wrap blocking fetches in small RxJava mapper
 * classes.
 */
package flipboard.util

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import app.rx.Optional2
import app.ads2.CacheControlInterceptor
import app.math.CommonUtils
import app.math.io
import app.settings.CacheSettingsFragment
import android.content.Context
import android.util.Pair
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException

object HttpResponseCache {

    @JvmStatic
    fun clearCache() {
        // This goes through the lazy cache, so calling it first creates the cache and its
        // directory before every stored response is removed.
        cache.evictAll()
    }

    @JvmStatic
    fun getCachedBytes(url: String): Pair<ByteArray, MediaType?>? {
        // This uses the shared client, whose cache is the same one that clearCache empties.
        return readFromCache(url, client)
    }

    fun downloadBytesAsync(url: String, client: OkHttpClient): Observable<Optional2<Pair<ByteArray, String>>> {
        // Download failures come out as an empty Optional2 rather than as an error, because
        // downloadBytes returns null for them.
        return Observable.just(url).io().map(BytesFetchMapper(client))
    }

    /**
     * Unlike downloadBytesAsync, I/O errors reach the subscriber as errors. The subscriber owns
     * the returned body and must close it.
     */
    fun fetchResponseAsync(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url).io().map(ResponseBodyMapper(client))
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        // With FORCE_CACHE, OkHttp answers only from the cache and gives a 504 response when
        // nothing is stored, so isSuccessful is false on a miss. A malformed URL raises
        // IllegalArgumentException, which is also reported as false.
        try {
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val response = client.newCall(request).execute()
            response.close()
            return response.isSuccessful
        } catch (ex: IOException) {
            FlipLog.internalLog.takeIf { it.isEnabled }?.d("hasInCache failed for url: $url", ex)
        } catch (ex: IllegalArgumentException) {
            FlipLog.internalLog.takeIf { it.isEnabled }?.d("hasInCache failed for url: $url", ex)
        }
        return false
    }

    /**
     * The client is built on first use from the network manager's client builder, so it keeps that
     * builder's settings and adds the two interceptors and the disk cache.
     */
    private val client by lazy { buildClient() }

    private val cache by lazy { buildCache() }

    private fun buildClient(): OkHttpClient {
        val networkManager = FlipboardManager.instance().networkManager
        val builder = networkManager.clientBuilder().newBuilder()
        // interceptors().add and addInterceptor both append application interceptors, so
        // CacheControlInterceptor runs before CacheKeyInterceptor.
        builder.interceptors().add(CacheControlInterceptor())
        builder.addInterceptor(CacheKeyInterceptor())
        builder.cache(cache)
        return builder.build()
    }

    private fun buildCache(): Cache {
        val context = FlipboardManager.instance().context
        // Passing true schedules removal of whichever storage location is not chosen.
        val cacheDir = context.getCacheDir("download-cache", true)
        // 32 MiB
        return Cache(cacheDir, 33554432L)
    }

    fun readFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        return try {
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            // A null body gives null. A cache miss gives a 504 with an empty body, which the
            // isEmpty check below turns into null.
            val response = client.newCall(request).execute().body ?: return null
            val bytes = response.bytes()
            response.close()

            // An empty body is treated as not cached, so callers never receive a zero-length
            // array.
            if (bytes.isEmpty()) return null
            Pair(bytes, response.contentType())
        } catch (ex: IOException) {
            FlipLog.internalLog.takeIf { it.isEnabled }?.d("getFromCache failed for url: $url", ex)
            null
        }
    }

    /**
     * This is a blocking network fetch. Non-2xx responses, a missing body and I/O errors all give
     * null. The type is the string form of the content type, e.g. "image/png", or "null" when the
     * server sends none.
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        return try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                val body = response.body ?: return null
                val bytes = body.bytes()
                val type = body.contentType().toString()
                body.close()
                Pair(bytes, type)
            } else {
                response.close()
                null
            }
        } catch (e: IOException) {
            FlipLog.internalLog.takeIf { it.isEnabled }?.d("getBytes failed for url: $url", e)
            null
        }
    }

    private fun deleteCacheDir(cacheDir: File?) {
        CommonUtils.deleteRecursively(cacheDir)
    }

    /**
     * The readable external files dir is used unless it is missing or the saved setting asks for
     * internal storage; in those cases the private internal dir is used. The location not chosen
     * becomes oldDir, which is null when there is no external dir.
     */
    fun Context.getCacheDir(cacheDirName: String, deleteOldCache: Boolean): File {
        val location = CacheSettingsFragment.getSavedLocation()
        val internalDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val primaryDir = getExternalFilesDir(cacheDirName).takeIf { it?.canRead() ?: false }
        val selectedDir: File
        val oldDir: File?
        if (primaryDir == null || location == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            selectedDir = internalDir
            oldDir = primaryDir
        } else {
            selectedDir = primaryDir
            oldDir = internalDir
        }
        if (deleteOldCache) {
            // Remove the location that is not used for the cache
            FlipboardManager.instance().postOnBackground {
                deleteCacheDir(oldDir)
            }
        }
        return selectedDir
    }

    private class CacheKeyInterceptor : Interceptor {

        /**
         * Each request is rebuilt from its URL string and passed on, and the response is returned
         * as is.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val updatedUrl = request.url.toString()
            val newRequest = request.newBuilder().url(updatedUrl).build()
            val response = chain.proceed(newRequest)
            return response
        }
    }

    private class BytesFetchMapper(private val client: OkHttpClient) : Function<String, Optional2<Pair<ByteArray, String>>> {

        override fun apply(it: String): Optional2<Pair<ByteArray, String>> {
            return Optional2(downloadBytes(it, client))
        }
    }

    private class ResponseBodyMapper(private val client: OkHttpClient) : Function<String, ResponseBody> {

        @Throws(IOException::class)
        override fun apply(it: String): ResponseBody {
            try {
                val request = Request.Builder().url(it).build()
                val call = client.newCall(request)
                val response = call.execute()
                // The body is returned open, and a missing body is turned into a thrown exception
                // instead of a null.
                return response.body ?: throw NullPointerException("response body is null")
            } catch (ex: IOException) {
                ex.printStackTrace()
                throw ex
            }
        }
    }
}
