package app.diskcache

import okio.Path
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem

import kotlinx.coroutines.CoroutineDispatcher

/**
 * [Cache] that stores its entries on the file system through a [DiskLruCache].
 *
 * Each entry holds two values: the metadata at index 0 and the data at index 1.
 *
 * @property maxSize maximum size handed to the underlying [DiskLruCache]
 * @property directory where to store the data
 * @property fileSystem interface to the file system
 * @param cleanupDispatcher dispatcher handed to the underlying [DiskLruCache]
 */
class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    cleanupDispatcher: CoroutineDispatcher
) : Cache {

    /**
     * valueCount 2 matches the two values per entry: metadata at index 0 and data at index 1.
     */
    private val lruCache = DiskLruCache(
        fileSystem = fileSystem,
        directory = directory,
        cleanupDispatcher = cleanupDispatcher,
        maxSize = maxSize,
        appVersion = 1,
        valueCount = 2
    )

    // Derives the key used by the underlying DiskLruCache from the given key.
    private fun String.toKey(): String = encodeUtf8().sha256().hex()

    /**
     * Returns null when the underlying cache has no snapshot for this key.
     */
    override fun get(key: String): Cache.Snapshot? = lruCache.get(key.toKey())?.let(::SnapshotViewer)

    /**
     * Returns null when the underlying cache gives no editor for this key.
     */
    override fun edit(key: String): Cache.Editor? = lruCache.edit(key.toKey())?.let(::Editor)

    companion object {



    }

    /**
     * Adapts a DiskLruCache editor; index 0 is the metadata file and index 1 the data file.
     */
    private class Editor(private val editor: DiskLruCache.Editor) : Cache.Editor {

        override val metadata: Path
            get() = editor.newFile(0)

        override val data: Path
            get() = editor.newFile(1)

        override fun abort() = editor.abort()

        /**
         * Null when the underlying editor yields no snapshot.
         */
        override fun getSnapshot(): Cache.Snapshot? = editor.snapshot()?.let(::SnapshotViewer)
    }

    /**
     * Adapts a DiskLruCache snapshot using the same index layout as Editor.
     */
    private class SnapshotViewer(private val snapshot: DiskLruCache.Snapshot) : Cache.Snapshot, AutoCloseable {

        /**
         * Null when the underlying snapshot gives no editor.
         */
        override fun edit(): Cache.Editor? = snapshot.edit()?.let(::Editor)

        override val metadata: Path
            get() = snapshot.getFile(0)

        override val data: Path
            get() = snapshot.getFile(1)

        override fun close() = snapshot.close()
    }
}
