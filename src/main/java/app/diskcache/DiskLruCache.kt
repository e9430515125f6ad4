/*
 * Keeps the cache's index in one access-ordered map guarded by a single lock, which every public,
 * snapshot and editor call takes. The index is built from the directory on the first get, edit or
 * remove. An edit has three steps: edit hands out an Editor, newFile gives it temporary files to
 * fill, and snapshot or abort ends it through completeEdit, which either moves the files into
 * place or deletes them. Snapshots pin their entry; removing a pinned entry only marks it, and
 * closing the last snapshot finishes the removal.
 */
package app.diskcache

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.IOException
import okio.Path

/**
 * A cache of at most [maxSize] bytes in [directory]: each entry (named by a key of letters, digits,
 * '_' and '-') has [valueCount] files, "KEY.i" once committed and "KEY.i.tmp" while an editor
 * writes them. When the cache grows past [maxSize], the least recently used entries are removed on
 * [cleanupDispatcher]. The entries and their order of use are read back from the files' times when
 * the cache is opened; a leftover ".tmp" file or an entry that lacks one of its files is deleted
 * then. [appVersion] names the layout of the values that the caller writes.
 */
class DiskLruCache(
    private val fileSystem: FileSystem,
    private val directory: Path,
    cleanupDispatcher: CoroutineDispatcher,
    private val maxSize: Long,
    private val appVersion: Int,
    private val valueCount: Int
) {
    private val lock = Any()
    /**
     * Access-ordered (third argument true): each get or edit lookup moves the entry to the end.
     * Iteration therefore starts at the least recently used entry, which trimToSize removes first.
     */
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    private val cleanupScope = CoroutineScope(SupervisorJob() + cleanupDispatcher)
    /**
     * Sum of the committed file lengths of all entries; zombies stay counted until their last
     * snapshot closes.
     */
    private var size = 0L
    private var initialized = false

    init {
        require(maxSize > 0L) { "maxSize <= 0" }
        require(valueCount > 0) { "valueCount <= 0" }
    }

    internal inner class Entry(val key: String) {
        val lengths = LongArray(valueCount)
        val cleanFiles = List(valueCount) { directory / "$key.$it" }
        val dirtyFiles = List(valueCount) { directory / "$key.$it.tmp" }
        /**
         * True once a commit has succeeded; a fresh entry made by edit stays false, so get skips
         * it.
         */
        var readable = false
        var currentEditor: Editor? = null
        /**
         * Number of open snapshots. While above zero, the files can't be deleted and edit refuses
         * the key.
         */
        var readers = 0
        var zombie = false
    }

    /** Reads the committed entries from the directory, oldest first. */
    private fun initialize() {
        if (initialized) return
        fileSystem.createDirectories(directory)
        val found = HashMap<String, MutableList<Path>>()
        for (file in fileSystem.list(directory)) {
            val name = file.name
            // For KEY.0 the key is KEY and the index is 0. KEY.0.tmp ends in .tmp and is deleted
            // below, as is any index outside 0 until valueCount.
            val key = name.substringBeforeLast('.')
            val index = name.substringAfterLast('.').toIntOrNull()
            if (name.endsWith(".tmp") || index == null || index !in 0 until valueCount) {
                fileSystem.delete(file)
            } else {
                found.getOrPut(key) { mutableListOf() }.add(file)
            }
        }
        // Sorting by each entry's newest file time inserts the oldest entry first, which puts it
        // first in line for eviction.
        found.entries
            .sortedBy { (_, files) -> files.maxOf { fileSystem.metadata(it).lastModifiedAtMillis ?: 0L } }
            .forEach { (key, files) ->
                if (files.size != valueCount) {
                    files.forEach { fileSystem.delete(it) }
                } else {
                    val entry = Entry(key)
                    for (i in 0 until valueCount) {
                        entry.lengths[i] = fileSystem.metadata(entry.cleanFiles[i]).size ?: 0L
                    }
                    entry.readable = true
                    entries[key] = entry
                    size += entry.lengths.sum()
                }
            }
        initialized = true
    }

    /** The committed entry of [key], or null; the snapshot must be closed once read. */
    fun get(key: String): Snapshot? = synchronized(lock) {
        validateKey(key)
        initialize()
        val entry = entries[key] ?: return null
        // A key that was never committed, or was already removed, yields null; otherwise the
        // snapshot pins the entry until it is closed.
        if (!entry.readable || entry.zombie) return null
        entry.readers++
        Snapshot(entry)
    }

    /** An editor of the entry of [key], or null while another editor of it is open. */
    fun edit(key: String): Editor? = synchronized(lock) {
        validateKey(key)
        initialize()
        var entry = entries[key]
        // Allows at most one editor per entry and none while a snapshot is open; Snapshot.edit
        // closes its own snapshot first for this reason.
        if (entry?.currentEditor != null) return null
        if (entry != null && entry.readers > 0) return null
        if (entry == null) {
            entry = Entry(key)
            entries[key] = entry
        }
        Editor(entry).also { entry.currentEditor = it }
    }

    /** Removes the entry of [key]; true when there was one. */
    fun remove(key: String): Boolean = synchronized(lock) {
        validateKey(key)
        initialize()
        val entry = entries[key] ?: return false
        removeEntry(entry)
        true
    }

    private fun removeEntry(entry: Entry) {
        // An open editor loses its .tmp files and its claim on the entry, so its later commit
        // returns null.
        entry.currentEditor?.detach()
        if (entry.readers > 0) {
            // The files are deleted once the last snapshot of the entry is closed.
            entry.zombie = true
            return
        }
        for (i in 0 until valueCount) {
            fileSystem.delete(entry.cleanFiles[i])
            fileSystem.delete(entry.dirtyFiles[i])
            // Size drops by the committed lengths: removing an entry of 300 and 400 bytes from a
            // total of 1200 leaves 500.
            size -= entry.lengths[i]
            entry.lengths[i] = 0
        }
        entries.remove(entry.key)
    }

    private fun completeEdit(editor: Editor, success: Boolean) = synchronized(lock) {
        val entry = editor.entry
        check(entry.currentEditor == editor)
        // An update may leave files unwritten, which keeps their committed versions. A new entry
        // needs every index written, or the edit fails as if aborted.
        val allWritten = (0 until valueCount).all { editor.written[it] || entry.readable }
        if (success && allWritten && !entry.zombie) {
            for (i in 0 until valueCount) {
                val dirty = entry.dirtyFiles[i]
                if (editor.written[i] && fileSystem.exists(dirty)) {
                    val clean = entry.cleanFiles[i]
                    fileSystem.atomicMove(dirty, clean)
                    val length = fileSystem.metadata(clean).size ?: 0L
                    // Adds only the change: replacing a 300-byte file with a 450-byte one adds
                    // 150.
                    size += length - entry.lengths[i]
                    entry.lengths[i] = length
                } else if (!entry.readable) {
                    // A new entry needs every one of its files.
                    fileSystem.createDirectories(directory)
                    // Reached for a new entry when a written index has no .tmp file; an empty
                    // committed file fills the gap so the entry is complete.
                    fileSystem.write(entry.cleanFiles[i]) {}
                }
            }
            entry.readable = true
        } else {
            // On failure or abort only the .tmp files are deleted; the committed files of a
            // readable entry stay.
            for (i in 0 until valueCount) {
                fileSystem.delete(entry.dirtyFiles[i])
            }
        }
        entry.currentEditor = null
        // An entry that never became readable, or was removed during the edit, is cleared now.
        if (!entry.readable || entry.zombie) {
            removeEntry(entry)
        }
        // Trimming runs later on the cleanup dispatcher, so the commit returns without waiting.
        // With maxSize 1000, committing 500 bytes onto 700 gives 1200 and schedules a trim.
        if (size > maxSize) {
            cleanupScope.launch { trimToSize() }
        }
    }

    private fun closeSnapshot(entry: Entry) = synchronized(lock) {
        // The last reader of a removed entry finishes its deletion.
        entry.readers--
        if (entry.readers == 0 && entry.zombie) {
            removeEntry(entry)
        }
    }

    /** Removes the least recently used entries until the cache fits in [maxSize]. */
    private fun trimToSize() = synchronized(lock) {
        try {
            while (size > maxSize) {
                // Skips zombies and entries being edited. The loop stops when nothing removable is
                // left, even if the size is still above maxSize.
                val entry = entries.values.firstOrNull { !it.zombie && it.currentEditor == null } ?: break
                removeEntry(entry)
            }
        } catch (e: IOException) {
            // The next edit retries.
        }
    }

    private fun validateKey(key: String) {
        // Empty keys are rejected; "a b" fails on the space, while "cover_2-x" passes.
        require(key.isNotEmpty() && key.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            "keys must contain only letters, digits, '_' and '-': \"$key\""
        }
    }

    /** A committed entry being read: its files stay in place until [close]. */
    inner class Snapshot internal constructor(private val entry: Entry) : AutoCloseable {
        private var closed = false

        fun getFile(index: Int): Path {
            check(!closed) { "snapshot is closed" }
            return entry.cleanFiles[index]
        }

        override fun close() {
            if (!closed) {
                closed = true
                closeSnapshot(entry)
            }
        }

        /** Closes this snapshot and opens an editor of its entry (null when one is open already). */
        fun edit(): Editor? {
            // Closing first takes this snapshot out of readers; any other open snapshot still
            // makes edit return null.
            close()
            return this@DiskLruCache.edit(entry.key)
        }
    }

    /** Writes the files of an entry; nothing is seen by readers until [snapshot] commits them. */
    inner class Editor internal constructor(internal val entry: Entry) {
        internal val written = BooleanArray(valueCount)
        private var done = false

        /** The file to write the value [index] into (empty; the committed value stays until commit). */
        fun newFile(index: Int): Path = synchronized(lock) {
            check(!done) { "editor is closed" }
            written[index] = true
            val file = entry.dirtyFiles[index]
            fileSystem.createDirectories(directory)
            // Creates or empties the .tmp file, so calling newFile twice for one index starts that
            // value over.
            fileSystem.write(file) {}
            file
        }

        internal fun detach() {
            if (entry.currentEditor == this) {
                // The entry is gone: what was written is dropped, and a later commit gets null.
                for (i in 0 until valueCount) fileSystem.delete(entry.dirtyFiles[i])
                entry.currentEditor = null
            }
        }

        /** Commits the written files and returns a snapshot of the entry (null when it failed). */
        fun snapshot(): Snapshot? = synchronized(lock) {
            check(!done) { "editor is closed" }
            done = true
            // Detached by a removal: the editor is finished but commits nothing.
            if (entry.currentEditor != this) return null
            completeEdit(this, true)
            // A fresh snapshot, already counted as a reader; null when the commit left no readable
            // entry.
            this@DiskLruCache.get(entry.key)
        }

        /** Drops what was written; the committed entry, if any, stays. */
        fun abort() {
            synchronized(lock) {
                check(!done) { "editor is closed" }
                done = true
                if (entry.currentEditor != this) return
                completeEdit(this, false)
            }
        }
    }
}
