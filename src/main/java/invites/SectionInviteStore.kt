/*
 * Holds received contributor invites in memory, keyed by magazine id, and accepts them through the
 * content service's API. Callers add an invite when it arrives, read it with getInvite, call
 * acceptInvite on a background thread, and then remove the entry themselves, because acceptInvite
 * never touches the map.
 */
package invites

import android.content.Context
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import java.util.concurrent.ConcurrentHashMap

/**
 * The invites to contribute to magazines that this app has received, kept by the magazine's
 * remote id until they are accepted. Accepting sends the invite's token to the server.
 */
object SectionInviteStore {

    /** The store, for callers that read it as a property. */
    val instance: SectionInviteStore
        get() = this

    /**
     * A Java-style accessor that returns the same object as the instance property.
     */
    @JvmStatic
    fun instance(): SectionInviteStore = this

    /**
     * The concurrent map lets invites be added and read from different threads. Its contents last
     * only as long as the process.
     */
    private val invites = ConcurrentHashMap<String, Invite>()

    /** Keeps [invite] for the magazine [sectionId], replacing an earlier one. */
    fun addInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
    }

    /** The invite kept for the magazine [sectionId], or null. */
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { invites[it] }

    /** Forgets the invite of the magazine [sectionId] (accepted, or no longer valid). */
    fun removeInvite(sectionId: String) {
        invites.remove(sectionId)
    }

    /**
     * Accepts the invite [token] to the magazine [magazineTarget]. Blocks until the server has
     * answered, so it must run off the main thread; null when the request could not be made.
     */
    fun acceptInvite(context: Context, magazineTarget: String, token: String): AcceptResult? {
        return try {
            val response = FlipboardManager.instance.contentService.api
                .acceptContributorInvite(magazineTarget, token)
                .blockingFirst()
            // errormessage is preferred, and displaymessage is used only when it is null; both may
            // be null.
            AcceptResult(response.success, response.errormessage ?: response.displaymessage)
        } catch (e: Exception) {
            // Any exception, whether from the network or from parsing, gives null. This lets
            // callers tell a failed request apart from a server refusal, where isSuccess is false.
            null
        }
    }

    /** The server's answer to an accepted invite: success, or the message to show. */
    class AcceptResult(val isSuccess: Boolean, private val message: String?) {
        fun errorMessage(): String? = message
    }
}
