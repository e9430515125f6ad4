/*
 * Builds a header row from code: back, title, search field, search button and a clear control.
 * Whether the field is visible is the only search state; isSearchActive reads it, and
 * setSearchActive is the one place that changes it. A text watcher reports edits only while the
 * field is visible, and back leaves search mode before it calls onBack.
 */
package sections

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.text.UiUtils
import flipboard.core.R

/**
 * The header of a list that can be searched (the reading history): a back arrow, the title, a
 * search button that swaps the title for a search field, and a "clear" button. While searching,
 * each change of the text is passed to the search callback; closing the search passes null.
 */
class SearchHeaderView(context: Context) : LinearLayout(context) {
    val titleView = TextView(context)
    /**
     * No click handler is set here. Both this and the title are public so the owner can set them.
     */
    val clearButton = TextView(context)
    private val backButton = ImageView(context)
    private val searchButton = ImageView(context)
    private val searchField = EditText(context)
    private var onSearchTextChanged: ((String?) -> Unit)? = null
    private var onSearchModeToggled: ((Boolean) -> Unit)? = null
    private var onBack: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)

        backButton.setImageResource(R.drawable.ic_arrow_back)
        backButton.setOnClickListener { onBackClicked() }
        addView(backButton)

        titleView.setPadding(padding, 0, padding, 0)
        titleView.setSingleLine()
        // The title and the search field share the same weighted slot. Only one of them is visible
        // at a time.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        searchField.setSingleLine()
        searchField.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Search starts inactive, because isSearchActive reads this visibility.
        searchField.visibility = View.GONE
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Edits are reported only while the field is visible, so clearing the text on
                // close reports nothing.
                if (isSearchActive()) {
                    onSearchTextChanged?.invoke(s?.toString())
                }
            }
        })
        addView(searchField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        searchButton.setImageResource(R.drawable.search)
        searchButton.setOnClickListener { setSearchActive(true) }
        addView(searchButton)

        clearButton.setText(R.string.compose_settings_clear_msg)
        clearButton.setPadding(padding, 0, 0, 0)
        addView(clearButton)
    }

    fun setOnClickBack(onBack: () -> Unit) {
        this.onBack = onBack
    }

    fun setSearchTextChangedCallback(callback: (String?) -> Unit) {
        onSearchTextChanged = callback
    }

    fun setSearchModeToggled(callback: (Boolean) -> Unit) {
        onSearchModeToggled = callback
    }

    /**
     * Field visibility is the search state, so there is no separate flag to keep in step.
     */
    fun isSearchActive(): Boolean = searchField.visibility == View.VISIBLE

    /** The back arrow closes the search first, then leaves. */
    private fun onBackClicked() {
        if (isSearchActive()) {
            setSearchActive(false)
        } else {
            onBack?.invoke()
        }
    }

    fun setSearchActive(active: Boolean) {
        // Calling with the current state does nothing, so the callbacks fire only on a real
        // change.
        if (active == isSearchActive()) {
            return
        }
        // The field is hidden before its text is cleared below. That way the clear does not report
        // an empty query; only the null sent after it is reported.
        searchField.visibility = if (active) View.VISIBLE else View.GONE
        titleView.visibility = if (active) View.GONE else View.VISIBLE
        searchButton.visibility = if (active) View.GONE else View.VISIBLE
        if (active) {
            searchField.requestFocus()
        } else {
            searchField.setText("")
            UiUtils.hideKeyboard(searchField)
            onSearchTextChanged?.invoke(null)
        }
        // When closing, this runs after the null text callback, so listeners see the query cleared
        // before the mode change.
        onSearchModeToggled?.invoke(active)
    }
}
