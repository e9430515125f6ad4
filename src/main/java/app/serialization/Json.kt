@file:JvmName("JsonKt")

package app.serialization

import kotlinx.serialization.json.Json

/**
 * The shared kotlinx Json setup. Server and SDK payloads (Branch link data, FLAP responses)
 * carry more keys than the models declare, so unknown keys are skipped rather than failing.
 */
val json: Json = Json {
    ignoreUnknownKeys = true
}
