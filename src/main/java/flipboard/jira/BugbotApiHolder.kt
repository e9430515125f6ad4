package flipboard.jira

import Qf.D_2
import Qf.w_2
import Qf.z_2
import flipboard.json.Json
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import og.K_2
import pg.h_2
import qg.a_2

class BugbotApiHolder {
    /**
     * Built on first access, so the network manager must be ready before api is first read.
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
    class HeaderInterceptor internal constructor() : w_2 {
        public override fun a(chain: w_2.a_2): D_2 {
            // The original request is not changed; a copy with the extra headers is sent instead.
            var builder = chain.a().i()
            builder.a("Accept", "application/json")
            // Tags every request with the current user and backend host so the service can trace
            // the reporter.
            builder.a("FlUserID", FlipboardManager.instance.user.uid)
            builder.a("FlBackendHost", FlapBaseUrlSettings.baseUrl)
            var request = builder.b()
            return chain.b(request)
        }
    }

    companion object {
        private fun createApi(): JiraApi {
            // Derived from the shared client, so it keeps that client's settings and adds the
            // header interceptor.
            val builder = FlipboardManager.instance.networkManager.client.E()
            builder.P().add(HeaderInterceptor())
            val client: z_2 = builder.b()

            val retrofitBuilder = K_2.b_2()
            // The base URL ends in a slash so the relative paths in JiraApi resolve beneath it.
            retrofitBuilder.d("https://issues.example/rest/api/2/")
            retrofitBuilder.g(client)
            retrofitBuilder.a(h_2.d())
            // Uses the app's shared Gson so models serialize the same way as elsewhere.
            retrofitBuilder.b(a_2.g(Json.getGson()))

            return retrofitBuilder.e().b(JiraApi::class.java)
        }
    }
}
