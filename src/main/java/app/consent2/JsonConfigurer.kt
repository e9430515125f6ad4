package app.consent2

import kotlinx.serialization.json.JsonBuilder

/**
 * Configures the [JsonBuilder] used to decode envelope segments.
 */
object JsonConfigurer {

    fun configureJson(builder: JsonBuilder) {
        // Decoding reads its settings from this one place.
        builder.ignoreUnknownKeys = true
    }
}
