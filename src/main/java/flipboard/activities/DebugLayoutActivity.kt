/*
 * Debug screen that lists the built-in layout templates through TemplateListAdapter, which also
 * handles item clicks. Phones use the list view from the settings layout, while tablets replace it
 * with a two-column grid.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * Simple wrapper activity to display the different built in templates.
 */
class DebugLayoutActivity : FlipboardActivity() {
    override fun getPageName(): String {
        return "debug_layout"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.settings_screen)
        // A second copy of the layout is inflated and configured, then replaces the content set
        // above.
        val viewGroup = View.inflate(this, R.layout.settings_screen, null) as ViewGroup
        val simpleListAdapter = TemplateListAdapter(this)
        if (FlipboardManager.instance.isTabletMode) {
            // On tablets the list view is removed and the grid is appended as the last child.
            viewGroup.removeView(viewGroup.findViewById(R.id.settings_listview))
            val gridView = GridView(this)
            gridView.setAdapter(simpleListAdapter)
            gridView.setNumColumns(2)
            gridView.setOnItemClickListener(simpleListAdapter)
            viewGroup.addView(gridView)
        } else {
            val listView = viewGroup.requireViewById<ListView>(R.id.settings_listview)
            listView.setAdapter(simpleListAdapter)
            listView.setOnItemClickListener(simpleListAdapter)
        }
        toolbar.setTitle("Layout templates")
        setContentView(viewGroup)
    }
}
