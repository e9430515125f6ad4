/*
 * Holds one process-wide binding to the default browser's Custom Tabs service. bind starts the
 * binding at most once while connected. The connection callback warms the browser up and stores a
 * new session and the provider's package. A disconnect clears the session, the package and the
 * connection, so the next bind connects again.
 */
package app.customtabs

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

/**
 * Keeps the connection to the browser's Custom Tabs service and the session that the open tab
 * belongs to, so that its toolbar can be updated after a tap on one of its actions.
 */
object CustomTabsManager {

    /** The session of the tab opened last; null until the browser's service is connected. */
    var session: CustomTabsSession? = null
        private set

    /** The package of the browser that the session is with; null while none is connected. */
    var providerPackageName: String? = null
        private set

    private var connection: CustomTabsServiceConnection? = null

    /**
     * Connects to the Custom Tabs service of the default browser and starts a session; does
     * nothing when already connected or when no browser offers Custom Tabs.
     */
    fun bind(context: Context) {
        if (connection != null) {
            return
        }
        // When no installed browser offers Custom Tabs, this returns without binding and session
        // stays null.
        val packageName = CustomTabsClient.getPackageName(context, null) ?: return
        val newConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0L)
                // The session is replaced on every reconnect, so callers should read
                // CustomTabsManager.session each time rather than keep an old one.
                session = client.newSession(null)
                providerPackageName = name.packageName
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
                providerPackageName = null
                connection = null
            }
        }
        // The connection is kept only when binding succeeded, so a failed bind leaves it null and
        // a later call tries again. Binding with the application context keeps the service binding
        // from holding an activity.
        if (CustomTabsClient.bindCustomTabsService(context.applicationContext, packageName, newConnection)) {
            connection = newConnection
        }
    }
}
