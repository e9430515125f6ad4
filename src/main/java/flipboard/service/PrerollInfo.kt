package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

/**
 * Pairs a preroll reason with an optional, mutable ad tag URI.
 */
data class PrerollInfo(val reason: UsageEvent.PrerollReason, var adTagUri: Uri? = null)
