/*
 * Lets a brick that stands for a whole row show the display values of the row's first brick.
 */
package flipboard.model

/** Takes over [other]'s image, size and display switches, and its section. */
internal fun ConfigBrick.copyFrom(other: ConfigBrick) {
    // Copies field by field onto the receiver; other is only read.
    section = other.section
    imageURL = other.imageURL
    smallURL = other.smallURL
    mediumURL = other.mediumURL
    largeURL = other.largeURL
    perRow = other.perRow
    showTitle = other.showTitle
    showAuthor = other.showAuthor
    showAddButton = other.showAddButton
    videoIcon = other.videoIcon
    width = other.width
    height = other.height
}

/**
 * A row of two bricks (perRow 2): the brick's own values are those of the first brick
 * ([brick]), and [childBrick] is the second one, when there is one.
 */
class DualBrick : ConfigBrick() {
    /**
     * Setting a brick copies its values onto this row brick once, so later changes to that brick
     * are not picked up. Setting null keeps the values copied before.
     */
    var brick: ConfigBrick? = null
        set(value) {
            field = value
            value?.let { copyFrom(it) }
        }

    @JvmField
    var childBrick: ConfigBrick? = null

    override fun isDualBrick(): Boolean = true
}

/**
 * A row of three bricks (perRow 3): the brick's own values are those of the first brick
 * ([brick]); [secondColumn] and [thirdColumn] follow, when there are such.
 */
class TripleBrick : ConfigBrick() {
    /**
     * The same copy-on-set rule as DualBrick.brick.
     */
    var brick: ConfigBrick? = null
        set(value) {
            field = value
            value?.let { copyFrom(it) }
        }

    @JvmField
    var secondColumn: ConfigBrick? = null

    @JvmField
    var thirdColumn: ConfigBrick? = null

    override fun isTripleBrick(): Boolean = true
}
