package flipboard.gui.section

/** The set of core action buttons a bar shows, under the name the detail screen uses. */
typealias CoreActionsStyle = ServiceType
