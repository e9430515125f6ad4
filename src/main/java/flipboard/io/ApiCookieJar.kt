package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie jar that only keeps cookies of the API hosts.
 *
 *
 * Stores the cookies in memory only.
 */
class ApiCookieJar : CookieJar {
    /**
     * Only ever holds the list from the latest save for an API host. Each save replaces it whole,
     * with no merging by cookie name.
     */
    var cookies: List<Cookie> = emptyList()
        private set

    /**
     * Saves from other hosts are dropped, so their cookies never reach this jar.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            this.cookies = cookies
        }
    }

    /**
     * Cookies are sent back only to the two API hosts and never to other hosts.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isApiHost(url)) {
            cookies
        } else {
            emptyList()
        }
    }

    private fun isApiHost(url: HttpUrl): Boolean {
        // Compares the host exactly, so subdomains and other hosts don't match.
        return url.host == "api.service.example" || url.host == "test.service.example"
    }
}
