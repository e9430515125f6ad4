package api

import okhttp3.HttpUrl

/** Adds the languages to a request URL: locale and lang unless the URL has them, and locale_cg. */
class ApiRequestFactory(private val apiCache: ApiCache) {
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
