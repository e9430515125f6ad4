package toolbox

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The web host this text names, when it is a URL or a bare domain ("www.example.com/news" gives
 * "example.com"); null for any other text, such as a title with spaces.
 */
val String.host: String?
    get() {
        val text = trim()
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        val url = (if (text.contains("://")) text else "https://$text").toHttpUrlOrNull() ?: return null
        val host = url.host
        // Single-label hosts such as "localhost" are rejected.
        if (!host.contains('.')) return null
        return host.removePrefix("www.")
    }
