/*
 * Reports no elements: next always throws, and close has nothing to release.
 */
package flipboard.json

/**
 * A [CloseableIterator] with no elements, for a stream that could not be read.
 */
class EmptyCloseableIterator<T> : CloseableIterator<T> {
    override fun hasNext(): Boolean = false

    override fun next(): T = throw NoSuchElementException()

    override fun close() {}
}
