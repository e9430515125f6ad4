/*
 * Moves the flip view to each position the scrubber reports, without the true flag; when scrubbing
 * stops, nothing happens.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class ScrubberListener internal constructor(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPositionChanged(position: Int) {
        flipView.setCurrentPage(position, false)
    }

    override fun onScrubbingStopped() {
    }
}
