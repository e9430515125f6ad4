/*
 * Lists every section page template in an AdapterView and builds each row with its name,
 * description and one or two previews. A lazily computed subset, filtered against the activity's
 * content size in dp, marks which templates can be paginated on this device. That subset drives
 * both the warning line and the flag passed to each preview. Tapping a row adds a fragment over
 * the activity content that prints the template as pretty JSON.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import app.math.CommonUtils
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.json.toJson
import flipboard.service.FlipboardManager

class TemplateListAdapter(private val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates = SectionPageTemplates.templates
    /**
     * Computed on first use, not at construction, so the content view's size is read when the
     * first row is built. Pixels are divided by density and truncated: a 1080-pixel width at
     * density 2.75 gives 392.
     */
    private val paginatableTemplates by lazy {
        val density = activity.resources.displayMetrics.density
        SectionPageTemplates.filterTemplates(
                (activity.contentView.width / density).toInt(),
                (activity.contentView.height / density).toInt()
        )
    }
    private val itemSpace = activity.resources.getDimensionPixelSize(R.dimen.item_space)

    override fun getItem(position: Int) = templates[position]

    override fun getCount() = templates.size

    override fun getItemId(position: Int) = position.toLong()

    /**
     * convertView is not reused, so each call builds a new row tree from scratch.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)

        val li = LinearLayout(activity)
        li.orientation = LinearLayout.VERTICAL
        val padding = li.resources.getDimensionPixelSize(R.dimen.item_space_extra)
        li.setPadding(padding, padding, padding, padding)

        val name = FLStaticTextView(activity)
        name.text = "Name: ${template.name}"
        li.addView(name)

        val description = FLStaticTextView(activity)
        description.text = "Description: ${template.description}"
        li.addView(description)

        if (!paginatableTemplates.contains(template)) {
            val paginatable = FLStaticTextView(activity)
            paginatable.text = "Unavailable for pagination on this device"
            li.addView(paginatable)
        }

        val templateLayout = LinearLayout(activity)
        templateLayout.orientation = LinearLayout.HORIZONTAL
        templateLayout.gravity = Gravity.CENTER_VERTICAL

        // Weights split the row width: on tablets the previews share 10:15, so the first gets 40%
        // and the second 60% less the margin. On phones the single weighted child takes the full
        // width.
        val leftSideParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f)
        templateLayout.addView(TemplatePreviewView(activity, template, true, paginatableTemplates.contains(template)), leftSideParams)
        if (FlipboardManager.instance.isTabletMode) {
            val rightSideParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15f)
            rightSideParams.leftMargin = itemSpace
            templateLayout.addView(TemplatePreviewView(activity, template, false, paginatableTemplates.contains(template)), rightSideParams)
        }
        li.addView(templateLayout)

        return li
    }

    /**
     * The fragment is added over android.R.id.content, so it sits above the activity's whole
     * content. The transaction does not call addToBackStack.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Local class declared inside the click handler. It takes the template's position from its
        // arguments, so the fragment manager can recreate it after rotation or process death.
        class TemplatePreviewFragment : FlipboardFragment() {
            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
                // This index matches the tapped row because the adapter reads the same
                // SectionPageTemplates.templates list.
                val template = SectionPageTemplates.templates[requireArguments().getInt("position")]
                val textView = FLStaticTextView(inflater.context)
                textView.setBackgroundResource(R.color.background_light)
                textView.text = CommonUtils.prettyJson(template.toJson())
                return textView
            }
        }
        activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TemplatePreviewFragment().apply { arguments = Bundle().apply { putInt("position", position) } })
                .commit()
    }
}
