package flipboard.app

import android.app.Application
import app.di.AppComponent
import app.di.AppInjector
import appcontext.AppModule
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager

/**
 * The app's Application. It builds the dependency graph of app/di once for the process and has it
 * inject this object, which creates [FlipboardManager] (binding 0) on the way.
 */
class FlipboardApplication : Application(), GeneratedComponentManager<Any> {
    lateinit var flipboardManager: FlipboardManager
    lateinit var urlLauncher: (Application, String) -> Unit
    var appConfig: AppConfig? = null

    private val component by lazy { AppComponent.builder().appModule(AppModule(this)).build() }

    override fun generatedComponent(): Any = component

    override fun onCreate() {
        super.onCreate()
        (component as AppInjector).injectApplication(this)
    }
}
