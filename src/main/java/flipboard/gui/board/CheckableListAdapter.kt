/*
 * A multiple-choice list adapter that, as each row is built, sets the ListView's checked state
 * from a map keyed by the item value at that position. It shows the label at the same index, so
 * items must be at least as long as labels.
 */
package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.FlipboardActivity

class CheckableListAdapter internal constructor(private val listView: ListView, private val checkedStates: Map<String, Boolean>, private val items: Array<String>, activity: FlipboardActivity, labels: Array<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, labels) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val checked = checkedStates[items[position]]
        // Keys missing from the map count as unchecked.
        listView.setItemChecked(position, checked != null && checked)
        return super.getView(position, convertView, parent)
    }
}
