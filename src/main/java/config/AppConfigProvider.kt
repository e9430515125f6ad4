/*
 * Reads AppConfig.current() anew on each call; nothing is cached here.
 */
package config

import flipboard.service.AppConfig

/**
 * Provides the app's configuration that the application object is given when it is injected:
 * the current one.
 */
object AppConfigProvider {
    @JvmStatic
    fun provide(): AppConfig = AppConfig.current()
}
