package config

import flipboard.service.AppConfig

/** The app-wide settings object the application is given. */
object AppConfigProvider {
    @JvmStatic
    fun provide(): AppConfig = AppConfig()
}
