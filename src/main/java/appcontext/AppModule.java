/*
 * Holds the Context given at construction and hands the same reference back, for
 * ContextModule.provideContext to read.
 */
package appcontext;

import android.content.Context;

/**
 * The graph's module that holds the application context; ContextModule hands it to the providers.
 */
public final class AppModule {
    private final Context applicationContext;

    public AppModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
