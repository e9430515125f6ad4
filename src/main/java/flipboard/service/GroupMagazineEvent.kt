package flipboard.service

/**
 * Posted on [FlipboardManager.eventBus] when the user has made the group magazine [section] for
 * the topic [rootTopicId] (shown as [boardTitle]).
 */
class GroupMagazineEvent(val user: UserSession, val section: Section, val rootTopicId: String, val boardTitle: String?)
