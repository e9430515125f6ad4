/*
 * Wraps a SourcePicker and exposes its view. The callbacks are passed on as given, except
 * isAlreadyAdded, whose receiver lambda is turned into a plain one-argument lambda. The picker is
 * made in the constructor, so it exists as soon as the presenter does.
 */
package boards

import android.content.Context
import android.view.View
import flipboard.service.Section
import sourcepicker.SourceItem
import sourcepicker.SourcePicker

/**
 * The screen where sources are picked for a bag board: the user's followed sections, less those
 * for which [isAlreadyAdded] holds. [onSourcesSelected] gets the selected sources whenever the
 * selection changes; [showSearch] is asked to open the search for a source not in the list.
 */
class BagBoardSourcesPresenter(
    context: Context,
    onSourcesSelected: (List<SourceItem>) -> Unit,
    isAlreadyAdded: Section.() -> Boolean,
    showSearch: (SourcePicker) -> Unit,
) {
    private val picker = SourcePicker(context, onSourcesSelected, { it.isAlreadyAdded() }, showSearch)

    fun getView(): View = picker.view
}
