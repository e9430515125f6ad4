package common

import flipboard.service.FlipboardManager
import java.util.Locale

/**
 * The name of this service id as users know it ("twitter" gives the configured "Twitter"); a
 * service the config does not know shows its id with a capital first letter.
 */
fun String.serviceDisplayName(): String =
    FlipboardManager.instance.getConfigService(this)?.displayName()
        ?: replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
