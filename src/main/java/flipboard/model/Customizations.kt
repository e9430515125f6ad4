/*
 * Holds an optional title and image string; either may be null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Customizations(
        val title: String?,
        val image: String?

) : JsonObject2()
