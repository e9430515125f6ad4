package flipboard.gui

/**
 * An interface for getting a int index.
 */
interface IndexProvider {
    /**
     * Implementers supply an integer index.
     */
    val index: Int
}
