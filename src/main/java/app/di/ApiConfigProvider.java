package app.di;

import api.ApiConfig;

/**
 * Builds the ApiConfig (app, version and device sent to the content server).
 */
public final class ApiConfigProvider {
    public static ApiConfig provide() {
        return new ApiConfig();
    }
}
