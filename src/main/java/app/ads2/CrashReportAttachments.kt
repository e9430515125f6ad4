/*
 * Adds one plain-text attachment named additional_info.txt to App Center crash reports. When
 * Crashes asks for attachments, the listener reads the app version and the system, display, crash
 * and user details from the FlipboardManager singleton at that moment. It then joins them into a
 * single labelled text block.
 */
package app.ads2

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog

class CrashReportAttachments : AbstractCrashesListener() {
    override fun getErrorAttachments(report: com.microsoft.appcenter.crashes.model.ErrorReport): Iterable<ErrorAttachmentLog> {

        val flipboardManager = FlipboardManager.getInstance()
        val appVersion = flipboardManager.getContentService().getAppVersion()
        val systemInfo = flipboardManager.getSystemInfo()
        val displayInfo = flipboardManager.getDisplayInfo()
        val crashInfo = flipboardManager.getCrashInfo()
        val userInfo = flipboardManager.getUser().getUserInfo()

        // A one-element list, so each report gets exactly this one attachment.
        return listOf(
            ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n" +
                        "\nappVersion: $appVersion" +
                        "\n" +
                        "systemInfo: $systemInfo" +
                        "\n" +
                        "displayInfo: $displayInfo" +
                        "\n\ncrashInfo: $crashInfo" +
                        "\n\nuserInfo: $userInfo",
                "additional_info.txt"
            )
        )
    }
}
