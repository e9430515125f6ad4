/*
 * A factory whose get() and static provide() build a new ApiConfig on every call. create() always
 * returns the one shared factory, which a nested holder class creates lazily on first use.
 */
package app.di;

import api.ApiConfig;

import dagger.internal.Factory;

/**
 * Returns a new ApiConfig, the app's identity in FLAP requests; the root component caches it
 * (binding 14).
 */
public final class ApiConfigProvider implements Factory<ApiConfig> {
    @Override
    public ApiConfig get() {
        return provide();
    }

    public static ApiConfigProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static ApiConfig provide() {
        return new ApiConfig();
    }

    private static final class InstanceHolder {
        private static final ApiConfigProvider INSTANCE = new ApiConfigProvider();
    }
}
