package flipboard.io

import Qf.m_2
import Qf.n_2
import Qf.v_2

/**
 * Cookie jar that only keeps cookies of the API hosts.
 *
 *
 * Stores the cookies in memory only.
 */
class ApiCookieJar : n_2 {
    /**
     * Only ever holds the list from the latest save for an API host. Each save replaces it whole,
     * with no merging by cookie name.
     */
    var cookies: List<m_2> = emptyList()
        private set

    /**
     * Saves from other hosts are dropped, so their cookies never reach this jar.
     */
    override fun a(url: v_2, cookies: List<m_2>) {
        if (isApiHost(url)) {
            this.cookies = cookies
        }
    }

    /**
     * Cookies are sent back only to the two API hosts and never to other hosts.
     */
    override fun b(url: v_2): List<m_2> {
        return if (isApiHost(url)) {
            cookies
        } else {
            emptyList()
        }
    }

    private fun isApiHost(url: v_2): Boolean {
        // Compares the host exactly, so subdomains and other hosts don't match.
        return url.i() == "api.service.example" || url.i() == "test.service.example"
    }
}
