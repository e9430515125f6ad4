/*
 * Holds remote ids, header details and two boolean flags; every field has a default, so a
 * no-argument call gives empty ids, null header fields and false flags.
 */
package flipboard.model

import flipboard.json.JsonObject2

class NglFeedConfig(
    val remoteIds: List<String> = emptyList(),
    val headerImageURL: String? = null,
    val headerAuthorRemoteId: String? = null,
    val headerAuthorAvatarURL: String? = null,
    val headerAuthorName: String? = null,
    val headerDescription: String? = null,
    val hideHeaderBrackets: Boolean = false,
    val numberFirst10Items: Boolean = false,
) : JsonObject2()
