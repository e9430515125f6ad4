/*
 * Base class whose toString returns the object's JSON from Json.toJson.
 */
package flipboard.json

open class JsonObject2{
    override fun toString(): String {
        return Json.toJson(this)
    }
}
