/*
 * Defines the fixed set of page layouts that place feed items on a section page, and picks which
 * of them fit a screen size. Each template lists Areas whose first four numbers are left, top,
 * width and height as fractions of the page. Some also give separate landscape areas.
 * filterTemplates scans only the templates list, while combinedTemplates adds two more layouts to
 * it.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

object SectionPageTemplates {

    /**
     * One area covering the whole page, from 0,0 with size 1 by 1; InviteCoverView uses it for its
     * placeholder group.
     */
    @JvmField
    val backupTemplate = SectionPageTemplate("Backup", "Backup 1up layout",
            listOf("1up"),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)),
            isDefaultTemplate = true,
            isPrimaryTemplate = true
    )

    /**
     * Two full-width halves stacked: the top starts at y 0 and the bottom at y 0.5, each 0.5 tall.
     */
    @JvmField
    val doubleTeamTemplate = SectionPageTemplate("Double Team", "2up layout",
            listOf("2up, halves"),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.5f), SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)),
            isPrimaryTemplate = true)

    /**
     * 0.33333334 and 0.6666667 are the nearest floats to 1/3 and 2/3, so the three rows end at
     * about 1.0; landscape repeats the same rows.
     */
    @JvmField
    val partyOfThreeTemplate = SectionPageTemplate("Party of 3", "3up even split",
            listOf("3up, halves"),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f), SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f), SectionPageTemplate.Area(0f, 0.6666667f, 1f, 0.33333334f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f, false, false, true), SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f, false, false, true), SectionPageTemplate.Area(0f, 0.6666667f, 1f, 0.33333334f, false, false, true)),
            isPrimaryTemplate = true
    )

    val pillarsTemplate = SectionPageTemplate("Pillars", "4up layout, all portrait",
            listOf("4up"),
            minWidthDp = 550,
            landscapeColumnsRatio = (1f / 4),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.5f, 0.5f), SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.5f), SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f), SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.25f, 1f, false, false, true), SectionPageTemplate.Area(0.25f, 0f, 0.25f, 1f, false, false, true), SectionPageTemplate.Area(0.5f, 0f, 0.25f, 1f, false, false, true), SectionPageTemplate.Area(0.75f, 0f, 0.25f, 1f, false, false, true))
    )

    /**
     * The top cell takes 0.65 of the height and the bottom cell the remaining 0.35.
     */
    val unevenTeamTemplate = SectionPageTemplate("Uneven team", "2up layout",
            listOf("2up"),
            minWidthDp = 550,
            stretchBottomCell = true,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.65f, true), SectionPageTemplate.Area(0f, 0.65f, 1f, 0.35f))
    )

    /**
     * A 55/45 vertical split; being private, it is reachable only through templates and
     * combinedTemplates.
     */
    private val template03 = SectionPageTemplate("Winning", "2up layout",
            listOf("2up"),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.55f), SectionPageTemplate.Area(0f, 0.55f, 1f, 0.45f)))

    /**
     * Two half-width columns, each spanning the full height.
     */
    private val template04 = SectionPageTemplate("Narrow team", "2up layout for portrait items",
            listOf("narrow"),
            minWidthDp = 550,
            landscapeColumnsRatio = (1f / 4),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.5f, 1f), SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1f)))

    /**
     * A full-width top half over two half-width cells that fill the bottom half.
     */
    private val template05 = SectionPageTemplate("Head", "3up with main item",
            listOf("3up, halves"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true), SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f), SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)),
            isPrimaryTemplate = true,
            isDefaultTemplate = true)

    /**
     * Same shape as Head but with a 0.7-tall top cell; the right variant below uses 0.6 and splits
     * its bottom row 0.6 to 0.4.
     */
    private val template06 = SectionPageTemplate("Power picture", "3up",
            listOf("hugeLeft"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.7f, true), SectionPageTemplate.Area(0f, 0.7f, 0.5f, 0.3f), SectionPageTemplate.Area(0.5f, 0.7f, 0.5f, 0.3f)),
            isPrimaryTemplate = true,
            isDefaultTemplate = true)

    private val template07 = SectionPageTemplate("Power picture, right", "3up",
            listOf("3up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true), SectionPageTemplate.Area(0f, 0.6f, 0.6f, 0.4f), SectionPageTemplate.Area(0.6f, 0.6f, 0.4f, 0.4f)),
            isPrimaryTemplate = true,
            isDefaultTemplate = true)

    /**
     * minWidthDp is 320 rather than the 550 of the other bounded templates, so on a 400 dp wide
     * screen it can pass filterTemplates while they cannot.
     */
    private val template08 = SectionPageTemplate("Trio", "3up, one bigger two smaller",
            listOf("3up, thirds"),
            minWidthDp = 320,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.5f), SectionPageTemplate.Area(0f, 0.5f, 1f, 0.25f), SectionPageTemplate.Area(0f, 0.75f, 1f, 0.25f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.4f, 1f, false, false, true), SectionPageTemplate.Area(0.4f, 0f, 0.6f, 0.5f, false, false, true), SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f, false, false, true)),
            isPrimaryTemplate = true)

    /**
     * Portrait puts a 0.4-tall top row over two 0.6-tall halves; landscape switches to three equal
     * columns.
     */
    private val template09 = SectionPageTemplate("Trio alt", "3up, 1 landscape 2 portrait split in portrait",
            listOf("3up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.4f, true), SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.6f), SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.6f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, false, false, true), SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, false, false, true), SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, 1f, false, false, true)))

    /**
     * The portrait columns split at different heights: the left at 2/3 over 1/3, the right at 0.6
     * over 0.4, so cells do not line up across.
     */
    private val template10 = SectionPageTemplate("Tempo", "4up layout, 2 square",
            listOf("4up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.5f, 0.6666667f), SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.6f), SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, false, false, true), SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, false, false, true), SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, 0.5f, false, false, true), SectionPageTemplate.Area(0.6666667f, 0.5f, 0.33333334f, 0.5f, false, false, true)))

    /**
     * Row widths are mirrored: 0.6 then 0.4 on top, 0.4 then 0.6 below.
     */
    private val template11 = SectionPageTemplate("ZigZag", "4up layout",
            listOf("4up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.6f, 0.5f), SectionPageTemplate.Area(0.6f, 0f, 0.4f, 0.5f), SectionPageTemplate.Area(0f, 0.5f, 0.4f, 0.5f), SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f)))

    /**
     * Portrait puts a 0.7-tall cell in the right half beside two 0.35-tall left cells, with a
     * full-width 0.3 strip below; landscape keeps a 0.35-wide right column beside three stacked
     * thirds.
     */
    private val tweetieTemplate = SectionPageTemplate("Tweetie", "status item layout",
            listOf("status"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.7f), SectionPageTemplate.Area(0f, 0f, 0.5f, 0.35f), SectionPageTemplate.Area(0f, 0.35f, 0.5f, 0.35f), SectionPageTemplate.Area(0f, 0.7f, 1f, 0.3f)),
            landscapeAreas = listOf(SectionPageTemplate.Area(0.65f, 0f, 0.35f, 1f, false, false, true), SectionPageTemplate.Area(0f, 0f, 0.65f, 0.33333334f, false, false, true), SectionPageTemplate.Area(0f, 0.33333334f, 0.65f, 0.33333334f, false, false, true), SectionPageTemplate.Area(0f, 0.6666667f, 0.65f, 0.33333334f, false, false, true)),
            allowBigLastCell = true,
            isPrimaryTemplate = true)

    /**
     * A full-width top third over a 2x2 grid of half-width, one-third-tall cells.
     */
    private val template13 = SectionPageTemplate("Adagio", "5up layout, 4 square",
            listOf("5up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f), SectionPageTemplate.Area(0f, 0.33333334f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0.33333334f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0.6666667f, 0.5f, 0.33333334f)))

    /**
     * Two columns by three rows, each cell 0.5 wide and one third tall.
     */
    private val sixesTemplate = SectionPageTemplate("Sixes", "6up layout, all square",
            listOf("6up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0f, 0.33333334f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0.33333334f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0f, 0.6666667f, 0.5f, 0.33333334f), SectionPageTemplate.Area(0.5f, 0.6666667f, 0.5f, 0.33333334f)))

    /**
     * A 0.6-tall full-width cell over two half-width 0.4-tall cells, with stretchBottomCell set
     * and no minWidthDp given.
     */
    @JvmField
    val homeFeedCoverSideBySideTemplate = SectionPageTemplate("Home Feed Cover Side By Side", "1 huge item with two side-by-side items",
            listOf("3up"),
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.6f), SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f), SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)),
            stretchBottomCell = true)

    /**
     * Areas run column by column: the first five fill the left half top to bottom in 0.2 steps,
     * the next five do the same for the right half.
     */
    @JvmField
    val nytMostEmailedTemplate = SectionPageTemplate("NYTMostEmailed", "10 up 2x5 partitioned equally",
            listOf("10up"),
            minWidthDp = 550,
            areas = listOf(SectionPageTemplate.Area(0f, 0f, 0.5f, 0.2f), SectionPageTemplate.Area(0f, 0.2f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.2f), SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.8f, 0.5f, 0.2f), SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.2f, 0.5f, 0.2f), SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.2f), SectionPageTemplate.Area(0.5f, 0.8f, 0.5f, 0.2f)))

    /**
     * Holds 17 entries; filterTemplates keeps this order in its result and combinedTemplates
     * appends to it.
     */
    @JvmField
    val templates: List<SectionPageTemplate> = listOf(backupTemplate, doubleTeamTemplate, partyOfThreeTemplate, unevenTeamTemplate,
            template03, template04, template05, template06, template07, template08, template09,
            template10, pillarsTemplate, template11, tweetieTemplate, template13, sixesTemplate)

    /**
     * Set once in init to the 17 templates followed by the two extra layouts, 19 in all; plus
     * builds new lists, so templates itself is unchanged.
     */
    val combinedTemplates: List<SectionPageTemplate>

    /**
     * Runs after the property initializers above it, so every template referenced here is already
     * built.
     */
    init {
        // the home feed cover and most-emailed templates are never offered by filterTemplates
        combinedTemplates = templates.plus(homeFeedCoverSideBySideTemplate).plus(nytMostEmailedTemplate)
    }

    @JvmStatic
    fun filterTemplates(screenWidthDp: Int, screenHeightDp: Int): List<SectionPageTemplate> {
        val filteredTemplates = ArrayList<SectionPageTemplate>()
        for (template in templates) {
            // All four bounds are strict: with minWidthDp 550, a width of exactly 550 dp is
            // rejected while 551 passes, and the height limits must hold too.
            if (screenWidthDp > template.minWidthDp && screenWidthDp < template.maxWidthDp &&
                    screenHeightDp > template.minHeightDp && screenHeightDp < template.maxHeightDp) {
                filteredTemplates += template
            }
        }
        // A new list in templates order, empty when no template fits.
        return filteredTemplates
    }
}
