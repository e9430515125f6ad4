/*
 * User-scoped request with a titlesChanged flag, defaulting false; Java also gets an overload
 * omitting it.
 */
package flipboard.service

class TitlesChangedRequest @JvmOverloads internal constructor(user: UserSession, val titlesChanged: Boolean = false) : UserScope(user)
