/*
 * Replaces the app's Application class in tests. Each onCreate starts a FlapServer on the data
 * file and records it in current. It writes the server's base URL as the override for each service
 * into two preference files, then clears FeedUpdater's in-flight map. Only after all that does it
 * run the real onCreate, so the app reads the overrides. onTerminate stops the server.
 */
package flipboard.start

import android.content.Context
import flipboard.app.FlipboardApplication
import flipboard.service.FeedUpdater
import stubs.server.FlapServer
import java.io.File

/**
 * The app as the start command and the tests run it: before the app starts, the content-server
 * stand-in (stubs/server) starts on a free local port with the example data (or the data file that -Dstart.data names), and the app's
 * base-URL settings point at it.
 */
open class LocalServerApplication : FlipboardApplication() {
    override fun onCreate() {
        // Each test's app gets a fresh server, on the port of the one before: settings that the app
        // keeps in static fields (FlapBaseUrlSettings) then still point at a running server.
        val server = FlapServer.start(File(System.getProperty("start.data") ?: "stubs/server/example-data.json"), port)
        current = server
        // The chosen port is saved in the companion so the next app's server binds the same one.
        port = server.port()
        // Both the app's own settings file and the default preferences file get the overrides.
        // commit writes synchronously, so they are stored before super.onCreate reads them.
        for (file in listOf("flipboard_settings", packageName + "_preferences")) {
            getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString("pref_key_flap_base_url_override", server.baseUrl())
                .putString("pref_key_flint_base_url_override", server.baseUrl())
                .putString("pref_key_ats_base_url_override", server.baseUrl())
                .putString("pref_key_bugbot_base_url_override", server.baseUrl())
                .commit()
        }
        // FeedUpdater outlives a test: a fetch that an earlier test left running would keep this
        // test's fetch of the same section from starting.
        (FeedUpdater::class.java.getDeclaredField("inFlight").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The real start must come last, after the overrides and the cleared map are in place.
        super.onCreate()
    }

    override fun onTerminate() {
        // current is cleared here, so a later call to stop on a terminated app does nothing.
        current?.stop()
        current = null
        super.onTerminate()
    }

    companion object {
        /** The server of the running app. */
        var current: FlapServer? = null

        /**
         * Zero until the first server starts; afterwards it holds that server's port for every
         * later app in the same process.
         */
        private var port = 0
    }
}
