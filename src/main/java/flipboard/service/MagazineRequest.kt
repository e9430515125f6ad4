/*
 * Pairs a user session, passed to UserScope, with a magazine remote id.
 */
package flipboard.service

class MagazineRequest(user: UserSession, val magazineRemoteId: String) : UserScope(user)
