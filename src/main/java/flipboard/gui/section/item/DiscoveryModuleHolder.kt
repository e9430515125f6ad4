/*
 * Wraps a discovery module layout so a section feed can treat it as one ad-capable, activatable
 * item. The constructor picks and inflates a layout by display style and page template, finds the
 * DiscoveryModuleView inside it, and hands that view the usage tracker. After that, setActive,
 * getItem and bind go straight to that view, while getView returns the whole inflated layout.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import flipboard.gui.Activatable

class DiscoveryModuleHolder(
    context: Context,
    parent: ViewGroup?,
    sectionViewUsageTracker: SectionUsageTracker?,
    pageTemplate: SectionPageTemplate?,
    discoveryModuleDisplayStyle: DiscoModStyle
) : AdItemHost, Activatable {

    /**
     * The inflated layout that the feed places on screen; the delegate is a child inside it.
     */
    private val rootView: View
    private val delegate: DiscoveryModuleView

    /**
     * Returns false and never applies the margin.
     */
    override fun setTopMargin(topMargin: Int): Boolean = false

    override fun setActive(value: Boolean): Boolean {
        return delegate.setActive(value)
    }

    override fun getItem(): FeedItem = delegate.getItem()

    override fun getView(): View = rootView

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        delegate.bind(parentSection, section, item)
    }

    override fun allowsPrefetch(): Boolean = false

    init {
        when (discoveryModuleDisplayStyle) {
            DiscoModStyle.CAROUSEL -> {
                // Only the uneven team template gets the square-aspect carousel; a null template
                // or any other template falls through to the tall layout.
                val res = when (pageTemplate) {
                    SectionPageTemplates.unevenTeamTemplate -> {
                        R.layout.standard_square_aspect_disco_mod_carousel
                    }
                    else -> {
                        R.layout.tall_large_aspect_disco_mod_carousel
                    }
                }
                // With attachToRoot set to false, the parent only supplies layout params, and the
                // caller attaches the view.
                rootView = LayoutInflater.from(context).inflate(res, parent, false)
                // The !! throws if the chosen layout has no discovery_module_view.
                delegate = rootView.findViewById<DiscoveryModuleView>(R.id.discovery_module_view)!!
            }
            DiscoModStyle.GRID -> {
                rootView = LayoutInflater.from(context).inflate(R.layout.standard_square_aspect_disco_mod_grid, parent, false)
                delegate = rootView.findViewById<DiscoveryModuleView>(R.id.discovery_module_view)!!
            }
        }
        // Runs after both branches, so the tracker is set whichever layout was inflated.
        delegate.sectionViewUsageTracker = sectionViewUsageTracker
    }
}
