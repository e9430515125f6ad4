/*
 * The component is created lazily on first use, and the same instance is handed to Hilt through
 * generatedComponent, so Hilt and onCreate share one graph per Application object. onCreate
 * injects this object, binds the Custom Tabs session, and then starts the outside SDKs, which read
 * fields the injection filled.
 */
package flipboard.app

import android.app.Application
import app.ads2.AdjustTracker
import app.ads2.HelpshiftHelper
import app.ads2.logToServer
import app.customtabs.CustomTabsManager
import app.di.AppComponent
import app.di.AppInjector
import app.di.ComscoreHelper
import ats.helper.LRAtsManagerHelper
import appcontext.AppModule
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.ads.OmidManager
import flipboard.core.R
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager

/**
 * The app's Application. It builds the dependency graph of app/di once for the process and has it
 * inject this object, which creates [FlipboardManager] (binding 0) on the way.
 */
open class FlipboardApplication : Application(), GeneratedComponentManager<Any> {
    lateinit var flipboardManager: FlipboardManager
    lateinit var urlLauncher: (Application, String) -> Unit
    /**
     * Nullable and not set here, so readers must handle null.
     */
    var appConfig: AppConfig? = null

    /**
     * The default lazy is synchronized, so the component is built at most once even if two threads
     * touch it first.
     */
    private val component by lazy { AppComponent.builder().appModule(AppModule(this)).build() }

    override fun generatedComponent(): Any = component

    override fun onCreate() {
        super.onCreate()
        (component as AppInjector).injectApplication(this)
        // The browser's Custom Tabs session, for articles opened there (Settings > Item display).
        CustomTabsManager.bind(this)
        // Must come after injection, because startSdks reads the lateinit urlLauncher, which would
        // throw before injection assigned it.
        startSdks()
    }

    /**
     * Starts the outside SDKs: crash reports (App Center, through [urlLauncher]), install
     * attribution (Adjust), audience measurement (comScore), ad verification (OM SDK) and help
     * (Helpshift), and hands the ATS library the app's context for its setup. Their keys come
     * from the app's resources (values/sdk_keys.xml); an SDK whose key is empty there is not
     * started.
     */
    private fun startSdks() {
        val appCenterSecret = getString(R.string.app_center_secret)
        // isNotBlank also treats a key made only of spaces as empty.
        if (appCenterSecret.isNotBlank()) {
            urlLauncher(this, appCenterSecret)
        }
        val adjustToken = getString(R.string.adjust_app_token)
        if (adjustToken.isNotBlank()) {
            AdjustTracker.init(this, adjustToken)
        }
        // The publisher id is only checked here; it is not passed to start.
        if (getString(R.string.comscore_publisher_id).isNotBlank()) {
            ComscoreHelper.start(this)
        }
        // versionName can be null, in which case an empty string is passed.
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        OmidManager.activate(this, appVersion, resources.getBoolean(R.bool.om_demo), ::logToServer)
        // Helpshift and the ATS context are set up with no key check.
        HelpshiftHelper.init(this)
        LRAtsManagerHelper.setContext(this)
    }
}
