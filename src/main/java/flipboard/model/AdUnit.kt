/*
 * Mutable ad unit entry holding a type, unit id and key-value map, all nullable.
 */
package flipboard.model

import flipboard.json.JsonObject2

class AdUnit : JsonObject2() {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
