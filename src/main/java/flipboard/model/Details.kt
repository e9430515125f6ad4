/*
 * Holds one optional Customizations value, which may be null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Details(
        val customizations: Customizations?

) : JsonObject2()
