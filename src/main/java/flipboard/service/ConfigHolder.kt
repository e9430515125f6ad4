package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Gives static access to the current [ConfigSetting].
 */
object ConfigHolder {
    /**
     * Delegates to ConfigManager, which may load config.json on first call.
     */
    @JvmStatic
    fun getConfigSetting(): ConfigSetting {
        return ConfigManager.config
    }

    /** [getConfigSetting], for callers that take the holder's instance. */
    @JvmStatic
    fun getInstance(): ConfigSetting {
        return ConfigManager.config
    }

    /** [getConfigSetting], for Kotlin callers that read it as the holder's instance. */
    val instance: ConfigSetting
        @JvmName("instanceProperty")
        get() = ConfigManager.config

    /** [getConfigSetting], for Kotlin callers that read it as a property. */
    val configSetting: ConfigSetting
        @JvmName("configSettingProperty")
        get() = ConfigManager.config
}
