/*
 * A static entry point for obtaining the user interceptor: it forwards every argument to the given
 * module, which uses only the api factory and the user info provider.
 */
package flap

import api.ApiClient
import api.ApiConfig
import api.ApiFactory
import api.ApiRequestFactory
import okhttp3.Interceptor
import user.UserInfoProvider

/**
 * Provides FlapModule's interceptor that names the user and the device in FLAP requests.
 */
object FlapProviderFactory {
    @JvmStatic
    fun provide(
        module: FlapModule,
        apiConfig: ApiConfig,
        apiFactory: ApiFactory,
        apiRequestFactory: ApiRequestFactory,
        apiClient: ApiClient,
        userInfoProvider: UserInfoProvider
    ): Interceptor = module.provideUserInterceptor(apiConfig, apiFactory, apiRequestFactory, apiClient, userInfoProvider)
}
