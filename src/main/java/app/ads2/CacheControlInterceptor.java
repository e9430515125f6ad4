package app.ads2;

import Qf.D_2;
import Qf.w_2;

public class CacheControlInterceptor implements w_2 {
    @Override
    public D_2 a(w_2.a_2 chain) {
        // Rewrites every response's Cache-Control so caches treat it as public and fresh for a
        // very long max-age.
        return chain.b(chain.a().i().b()).Q().a("Cache-Control", "public,max-age=30758400000").c();
    }
}
