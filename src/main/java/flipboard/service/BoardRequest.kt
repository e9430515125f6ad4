/*
 * User-scoped request carrying the remote id of the board it targets.
 */
package flipboard.service

class BoardRequest constructor(user: UserSession, val boardRemoteId: String) : UserScope(user)
