/*
 * Wraps a parsed content guide so it can be emitted as a single value.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideHolder(configContentGuide: ConfigContentGuide) {
    private val guide: ConfigContentGuide

    init {
        this.guide = configContentGuide
    }

    fun getGuide(): ConfigContentGuide {
        return this.guide
    }
}
