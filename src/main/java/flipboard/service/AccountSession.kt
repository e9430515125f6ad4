/*
 * Ties one Account to a user session, built on UserScope for that user.
 */
package flipboard.service

class AccountSession(user: UserSession, val account: Account) : UserScope(user)
