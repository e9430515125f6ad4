package flap

import api.ApiClient
import api.ApiConfig
import api.ApiFactory
import api.ApiRequestFactory
import okhttp3.Interceptor
import user.UserInfoProvider

/** The user and device ids interceptor of [FlapModule]. */
object FlapProviderFactory {
    @JvmStatic
    fun provide(
        module: FlapModule,
        apiConfig: ApiConfig,
        apiFactory: ApiFactory,
        apiRequestFactory: ApiRequestFactory,
        apiClient: ApiClient,
        userInfoProvider: UserInfoProvider,
    ): Interceptor = module.provideUserInterceptor(apiConfig, apiFactory, apiRequestFactory, apiClient, userInfoProvider)
}
