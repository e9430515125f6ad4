/*
 * OkHttp interceptor that records the URL in the manager's crashInfo when
 * RequestLogEntry.isFlipboardApiRequest accepts it, then passes the request on and returns the
 * response unchanged.
 */
package flipboard.service

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Response

internal class NetworkLogInterceptor(private val manager: FlipboardManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.crashInfo.trackNetworkUrl(url)
        }
        return chain.proceed(request)
    }
}
