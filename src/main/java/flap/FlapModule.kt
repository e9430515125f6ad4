package flap

import api.ApiClient
import api.ApiConfig
import api.ApiFactory
import api.ApiRequestFactory
import app.serialization.json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import user.UserInfoProvider

/** Builds the client of the content server's suspend API ([FlapService]). */
class FlapModule {

    /**
     * Names the user and the device on every request: the current user's id (unless the URL
     * already has a userid), udid and tuuid, and the user id in place of a "{uid}" path segment.
     */
    fun provideUserInterceptor(
        apiConfig: ApiConfig,
        apiFactory: ApiFactory,
        apiRequestFactory: ApiRequestFactory,
        apiClient: ApiClient,
        userInfoProvider: UserInfoProvider,
    ): Interceptor = Interceptor { chain ->
        val original = chain.request().url
        val userId = original.queryParameter("userid") ?: userInfoProvider.userId
        val url = original.newBuilder()
        if (original.queryParameter("userid") == null) {
            url.addQueryParameter("userid", userId)
        }
        apiFactory.addDeviceIds(url)
        val uidSegment = original.pathSegments.indexOf("{uid}")
        if (uidSegment >= 0) {
            url.setPathSegment(uidSegment, userId)
        }
        chain.proceed(chain.request().newBuilder().url(url.build()).build())
    }

    /**
     * The Retrofit service at the content server's base URL: the app's HTTP client with the
     * common parameters, the user and device ids and the request log, the given call adapters
     * (ApiResult), and kotlinx-serialization for the bodies.
     */
    fun provideFlapService(
        httpClient: OkHttpClient,
        apiClient: ApiClient,
        requestLogInterceptor: Interceptor,
        userInterceptor: Interceptor,
        commonParamsInterceptor: Interceptor,
        callAdapterFactories: Set<CallAdapter.Factory>,
    ): FlapService {
        val client = httpClient.newBuilder()
            .addInterceptor(commonParamsInterceptor)
            .addInterceptor(userInterceptor)
            .addInterceptor(requestLogInterceptor)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(apiClient.baseUrl)
            .client(client)
        callAdapterFactories.forEach { retrofit.addCallAdapterFactory(it) }
        retrofit.addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        return retrofit.build().create(FlapService::class.java)
    }
}
