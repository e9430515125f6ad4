package flipboard.model

import serialization.JsonName

/**
 * Each constant maps to a lowercase JSON name.
 */
enum class UserCommsActionType {
    @JsonName("url")
    URL,

    @JsonName("sequence")
    SEQUENCE,

    @JsonName("custom")
    CUSTOM
}
