/*
 * Bundles a section, a root topic id and an optional title with a user session.
 */
package flipboard.service

class SectionTopicRequest(user: UserSession, val section: Section, rootTopicId: String, val title: String?) : UserScope(user) {
    val rootTopicId: String = rootTopicId
}
