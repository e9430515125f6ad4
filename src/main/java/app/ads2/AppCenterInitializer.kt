/*
 * Returns a starter that sets the crash-report listener, then starts App Center crash reporting
 * for the given application and secret.
 */
package app.ads2

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

class AppCenterInitializer {
    fun getAppCenterStarter(): (Application, String) -> Unit = { application, appSecret ->
        Crashes.setListener(CrashReportAttachments())
        AppCenter.start(
            application,
            appSecret,
            Crashes::class.java,
        )
    }
}
