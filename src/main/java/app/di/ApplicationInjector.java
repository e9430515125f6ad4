/*
 * Assigns the application's injected members one at a time. Each static method takes an instance
 * the graph already built, and the class itself can't be instantiated.
 */
package app.di;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Sets the fields that the graph injects into the application.
 */
public final class ApplicationInjector {
    private ApplicationInjector() {
    }

    public static void injectFlipboardManager(FlipboardApplication application, FlipboardManager flipboardManager) {
        application.flipboardManager = flipboardManager;
    }

    public static void injectUrlLauncher(FlipboardApplication application, Function2<Application, String, Unit> urlLauncher) {
        application.urlLauncher = urlLauncher;
    }

    /**
     * Goes through setAppConfig rather than assigning a field, unlike the two members above.
     */
    public static void injectAppConfig(FlipboardApplication application, AppConfig appConfig) {
        application.setAppConfig(appConfig);
    }
}
