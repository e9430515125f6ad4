package compose

/**
 * The compose-a-post screen under the name the section presenter uses: it is the flip screen,
 * [com.flipboard.flip.ItemFlipActivity], opened for a new item.
 */
typealias ComposeActivity = com.flipboard.flip.ItemFlipActivity
