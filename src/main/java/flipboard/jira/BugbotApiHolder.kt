/*
 * Builds the client for the bug reporting service once, on the first read of api, and reuses it
 * afterwards. createApi copies the app's shared OkHttp client and adds HeaderInterceptor to that
 * copy. It then points Retrofit at a base URL taken from a settings override or a default, with Rx
 * and Gson support.
 */
package flipboard.jira

import okhttp3.Response
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import flipboard.json.Json
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class BugbotApiHolder {
    /**
     * lazy defaults to synchronized mode, so if two threads read api for the first time together,
     * only one JiraApi is still created.
     */
    private val apiLazy: Lazy<JiraApi> = lazy { createApi() }

    val api: JiraApi
        /**
         * The API object for the middleware service we use to report bugs.
         */
        get() {
            return apiLazy.value
        }

    // Adds the headers the bug reporting service expects on every request.
    class HeaderInterceptor internal constructor() : Interceptor {
        /**
         * The headers are read on every request rather than when the client is built, so a user or
         * backend host that changes later shows up on the next request.
         */
        public override fun intercept(chain: Interceptor.Chain): Response {
            var builder = chain.request().newBuilder()
            builder.addHeader("Accept", "application/json")
            builder.addHeader("FlUserID", FlipboardManager.instance.user.uid)
            builder.addHeader("FlBackendHost", FlapBaseUrlSettings.baseUrl)
            var request = builder.build()
            return chain.proceed(request)
        }
    }

    companion object {
        private fun createApi(): JiraApi {
            // newBuilder shares the base client's settings and pool, and adding the interceptor to
            // the copy keeps these headers off the app's other requests.
            val builder = FlipboardManager.instance.networkManager.client.newBuilder()
            builder.interceptors().add(HeaderInterceptor())
            val client: OkHttpClient = builder.build()

            val retrofitBuilder = Retrofit.Builder()
            // When the settings value is present it replaces only the host part, and
            // '/rest/api/2/' is always appended. Retrofit needs that trailing slash so that
            // relative paths such as 'issue' resolve under it.
            retrofitBuilder.baseUrl((SettingsPreferences.getSettingsPreferences().getString("pref_key_bugbot_base_url_override", null) ?: "https://issues.example") + "/rest/api/2/")
            retrofitBuilder.client(client)
            retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Json.getGson()))

            return retrofitBuilder.build().create(JiraApi::class.java)
        }
    }
}
