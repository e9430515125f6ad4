/*
 * A UserScope that also carries a Section, readable as a property or through section().
 */
package flipboard.service

class SectionUserScope(user: UserSession, val section: Section) : UserScope(user) {
    fun section(): Section = section
}
