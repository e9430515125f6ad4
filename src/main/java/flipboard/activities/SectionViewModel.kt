package flipboard.activities

/**
 * The section screen's view model: the Hilt view model that keeps which section is open, whether
 * an item was already opened from it, and the Branch invite dialog.
 */
typealias SectionViewModel = BranchInviteDialog
