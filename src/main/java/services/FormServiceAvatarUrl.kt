package services

import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The badge image of the server that a fediverse user id (the URL of the account, as
 * "https://host/users/name") belongs to: the configured icon of that host's service, or of the
 * "activity" service when the host is not known; null when neither has an icon.
 */
fun String.formServiceAvatarUrl(): String? =
    FlipboardManager.instance.getServiceIcon("activity", toHttpUrlOrNull()?.host)
