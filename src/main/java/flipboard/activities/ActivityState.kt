package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * The state of a screen that outlives its activity instance (kept across rotation): a view model
 * that the screen reads back when it is created again.
 */
abstract class ActivityState : ViewModel()
