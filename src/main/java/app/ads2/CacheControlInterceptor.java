/*
 * Rewrites every response passing through the OkHttp chain to carry a public Cache-Control header
 * with a very large max-age.
 */
package app.ads2;

import okhttp3.Response;
import okhttp3.Interceptor;

public class CacheControlInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        return chain.proceed(chain.request().newBuilder().build()).newBuilder().header("Cache-Control", "public,max-age=30758400000").build();
    }
}
