/*
 * Lets callers read the configuration without knowing where it is kept.
 */
package configuration

import com.selmemex.ats.model.Configuration

/**
 * Gives the placement configuration that was last loaded, or null before one is loaded.
 */
interface ConfigurationProvider {
    fun getConfiguration(): Configuration?
}
