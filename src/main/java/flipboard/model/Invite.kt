package flipboard.model

import flipboard.json.JsonObject2

data class Invite(
    val authorDisplayName: String? = null,
    val magazineTarget: String? = null,
    val inviteToken: String? = null,
    val title: String? = null,
    val authorImage: Image? = null,
    val description: String? = null,
    val image: Image? = null
) : JsonObject2() {

    /**
     * Marked transient so it stays out of serialized JSON; it is set locally to hold a failure
     * message.
     */
    @Transient
    var inviteFailureMessage: String? = null
}

/**
 * Stands for an invite link that turned out not to be valid: the magazine shows the invite cover
 * with the failure message instead of its content.
 */
@JvmField
val invalidInvite = Invite()
