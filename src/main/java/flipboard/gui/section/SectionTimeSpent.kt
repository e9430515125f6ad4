/*
 * Pairs a section id with a time-spent value; no behavior of its own.
 */
package flipboard.gui.section

class SectionTimeSpent constructor(val sectionId: String, val timeSpent: Long) {
}
