package dialog

/** The alert dialog fragment is the same dialog as [ActionSheetBuilder]. */
typealias AlertDialogFragment = ActionSheetBuilder
