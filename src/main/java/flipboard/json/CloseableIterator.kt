package flipboard.json

interface CloseableIterator<T> : Iterator<T> {
    fun close()
}
