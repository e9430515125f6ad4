package flipboard.json

/** [JsonObject2] under the name some models extend. */
typealias JsonObject = JsonObject2
