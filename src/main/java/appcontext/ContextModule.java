/*
 * Static provider that returns the AppModule's Context; the private constructor forbids instances.
 */
package appcontext;

import android.content.Context;

/**
 * Provides the application context that AppModule holds.
 */
public final class ContextModule {
    private ContextModule() {
    }

    public static Context provideContext(AppModule appModule) {
        return appModule.getApplicationContext();
    }
}
