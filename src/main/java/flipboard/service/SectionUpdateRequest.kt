/*
 * SectionRequest subclass with no extra members; only its type distinguishes it.
 */
package flipboard.service

class SectionUpdateRequest constructor (user: UserSession, section: Section) : SectionRequest(user, section)
