/*
 * Wraps an optional caller callback for a contributor removal: failures pass straight through,
 * while success first drops that user's commentary from the section, then informs the caller and
 * section listeners.
 */
package flipboard.service

import flipboard.model.Commentary

internal class RemoveContributorCallback(
    private val section: Section,
    private val callback: FlapApi2.Callback<Map<String, Any>>?,
    private val userId: String,
) : FlapApi2.Callback<Map<String, @JvmSuppressWildcards Any>> {

    override fun onFailure(msg: String) {
        callback?.onFailure(msg)
    }

    override fun onSuccess(result: Map<String, Any>) {
        section.getCommentary()?.removeIf { it: Commentary -> it.userid == userId }
        callback?.onSuccess(result)
        section.notifyChanged(Section.UpdateType.CONTRIBUTORS_CHANGED, null)
    }
}
