/*
 * Data class holding a cookie's name, domain and value, all non-null.
 */
package flipboard.model

import flipboard.json.JsonObject2

data class Cookie(
        val name: String,
        val domain: String,
        val value: String) : JsonObject2()
