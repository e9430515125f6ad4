/*
 * Describes a cache as two views of an entry: get yields a snapshot of committed files, edit
 * yields an editor of files to write, and a snapshot can turn into an editor of the same entry.
 */
package app.diskcache

import okio.FileSystem
import okio.Path

/**
 * A cache of entries on a file system, each entry a metadata file and a data file.
 */
interface Cache {

    /** The file system that the entries' files are on. */
    val fileSystem: FileSystem

    /** The entry of [key] to read, or null when there is none; close it once read. */
    fun get(key: String): Snapshot?

    /** An editor of the entry of [key], or null when the entry is being edited already. */
    fun edit(key: String): Editor?

    /** A committed entry; its files stay in place until it is closed. */
    interface Snapshot : AutoCloseable {
        // Paths of the committed files, readable until close.
        val metadata: Path
        val data: Path

        /** Closes this snapshot and opens an editor of its entry (null when one is open). */
        fun edit(): Editor?

        override fun close()
    }

    /** Writes an entry's files; readers see them once [getSnapshot] commits them. */
    interface Editor {
        /**
         * Paths to write. What lands here stays invisible to get until getSnapshot succeeds.
         */
        val metadata: Path
        val data: Path

        /** Drops what was written. */
        fun abort()

        /** Commits the written files and returns a snapshot of the entry (null when it failed). */
        fun getSnapshot(): Snapshot?
    }
}
