package composer

/**
 * The compose-a-post screen under the name the section pages use: it is the flip screen,
 * [com.flipboard.flip.ItemFlipActivity], opened for a new item.
 */
typealias FlipComposeActivity = com.flipboard.flip.ItemFlipActivity
