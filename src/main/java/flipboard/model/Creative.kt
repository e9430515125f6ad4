/*
 * Wraps one optional Linear value, which may be null.
 */
package flipboard.model

import flipboard.json.JsonObject2

class Creative(
        val Linear: Linear?) : JsonObject2()
