package flipboard.gui.section

/**
 * The rows of the section content guide are the rows of the action list ([ActionListAdapter]):
 * a header (with an optional action such as "Edit"), an action row, and a row per section or
 * person with its image.
 */
typealias GuideRow = ViewTypedItem

/** A header row: its title and an optional action at its end. */
typealias GuideHeaderRow = MenuActionItem

/** A row that does something (add sources, invite contributors), with its icon. */
typealias GuideActionRow = ActionItem

/** The content guide's list: the action list's adapter. */
typealias ContentGuideAdapter = ActionListAdapter
