/*
 * Fills in the locale query parameters of an outgoing FLAP URL, checking the original URL first so
 * that the defaults do not duplicate what the request already set.
 */
package api

import okhttp3.HttpUrl

/**
 * Adds the locales to a FLAP request url. A "locale" or "lang" that the request names already is
 * kept; the defaults are added only when absent.
 */
class ApiRequestFactory(private val apiCache: ApiCache) {

    /**
     * The presence checks read original, while additions go to url, so both must describe the same
     * request.
     */
    fun addLocales(original: HttpUrl, url: HttpUrl.Builder): HttpUrl.Builder {
        if (original.queryParameter("locale") == null) {
            url.addQueryParameter("locale", apiCache.localeTag)
        }
        if (original.queryParameter("lang") == null) {
            url.addQueryParameter("lang", apiCache.language)
        }
        return url.addQueryParameter("locale_cg", apiCache.contentGuideLocale)
    }
}
