/*
 * Everything is built once in init: title and text over a row of two buttons whose listeners never
 * change, while binding only fills the texts from the item. The not-now button hides the whole
 * view with INVISIBLE, which keeps its space in the layout, and bindItem does not change
 * visibility.
 */
package flipboard.gui.section.item

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The item asking the user to rate the app: its prompt, a button that opens the app's store page
 * and one that puts the prompt away.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChildViewHolder {

    private var item: FeedItem? = null
    private val titleView = TextView(context)
    private val textView = TextView(context)
    /**
     * The OK label stays until an item supplies a call to action.
     */
    private val rateButton = Button(context).apply { setText(android.R.string.ok) }
    private val notNowButton = Button(context).apply { setText(R.string.not_now_button) }

    init {
        orientation = VERTICAL
        val padding = (resources.displayMetrics.density * 16).toInt()
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(textView)
        addView(LinearLayout(context).apply {
            addView(notNowButton)
            addView(rateButton)
        })
        rateButton.setOnClickListener { openStorePage() }
        notNowButton.setOnClickListener { visibility = INVISIBLE }
    }

    private fun openStorePage() {
        val packageName = context.packageName
        // The store app's market scheme is tried first; a device with nothing to handle it gets
        // the web page of the same listing instead.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns early and keeps the previous texts.
        this.item = item ?: return
        titleView.text = item.title
        textView.text = item.text
        // Without callToActionText, the button keeps its current label, which after an earlier
        // bind may be that item's text.
        item.callToActionText?.let { rateButton.text = it }
    }
}
