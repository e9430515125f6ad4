package flipboard.service

/**
 * Posted on [FlipboardManager.eventBus] when the user has made a new board (custom magazine or
 * topic board) [boardRemoteId], so the board screens reload.
 */
class BoardCreatedEvent(val user: UserSession, val boardRemoteId: String?)
