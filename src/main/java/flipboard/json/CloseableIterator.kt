package flipboard.json

interface CloseableIterator<T> : Iterator<T> {
    fun close()

    /** Every remaining element, in order; the iterator is closed afterwards. */
    fun readAll(): List<T> {
        val all = ArrayList<T>()
        try {
            while (hasNext()) {
                all.add(next())
            }
        } finally {
            close()
        }
        return all
    }
}
