/*
 * Open user-scoped request carrying its section; subclasses add nothing but type.
 */
package flipboard.service

open class SectionRequest constructor (user: UserSession, val section: Section) : UserScope(user)
