/*
 * Base listener whose subclasses implement only onItemSelected, since onNothingSelected is a
 * no-op.
 */
package flipboard.gui

import android.widget.AdapterView

/**
 * An [AdapterView.OnItemSelectedListener] for listeners that only react to a selection: losing
 * the selection does nothing.
 */
abstract class ItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
