package config

import app.settings.FeatureSettingsFragment
import flipboard.service.ConfigManager

/** Switches for the magazine redesign ("Venetia") parts of the section screen. */
object FeatureConfig {
    /** The redesigned magazine header, turned on by the server config's magazine advancement flag. */
    @JvmStatic
    fun isAlternateHeaderEnabled(): Boolean = ConfigManager.config.enableVenetiaMagazineAdvancement

    /** The magazine info sheet, a developer switch of the feature settings. */
    @JvmStatic
    fun isMagazineInfoDialogEnabled(): Boolean = FeatureSettingsFragment.isVenetiaInfoSheetEnabled
}
