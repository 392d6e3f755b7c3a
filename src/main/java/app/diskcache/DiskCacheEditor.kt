/*
 * Acts either as an editor for one cache entry or as a builder for a `name{key=value}` string,
 * chosen by the constructor and recorded in kind. Kind 0 keeps a linked list of named values: head
 * is an empty first node, tail is the last node, and toString renders the list. Kinds 1 and 2 keep
 * the cache in tail, its entry in entry, and, for an entry not yet readable, a flag per value in
 * head that is set when that value is written. For a DiskStore edit, sinks come from newSink, then
 * commit or abort is called once; a second call throws IllegalStateException.
 */
package app.diskcache

import app.filecache.FileCache
import app.filecache.FileCacheEntry
import app.io.DiskStore
import app.io.DiskStoreEntry
import app.io.EditorSink
import app.stream.DiscardingSink
import app.stream.FetchListener
import app.stream.GpsUtils
import app.stream.StreamSink
import app.stream.WriteTimeout
import app.util.BitmapIconBuilder
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays

/**
 * Edits the values for an entry, or collects named values for a `name{key=value}` string.
 */
class DiskCacheEditor {
    @JvmField
    val kind: Int
    /**
     * Holds the owning cache in kinds 1 and 2, and the last list node in kind 0.
     */
    @JvmField
    var tail: Any? = null
    /**
     * The class name in kind 0, or the cache entry being edited in kinds 1 and 2.
     */
    @JvmField
    val entry: Any?
    @JvmField
    val head: Any?
    @JvmField
    var done: Boolean = false

    /**
     * Head and tail start as the same empty node, so the first put links directly after it.
     */
    constructor(className: String?) {
        kind = 0
        head = BitmapIconBuilder(1)
        tail = head
        done = false
        this.entry = className
    }

    constructor(
        cache: FileCache,
        entry: FileCacheEntry,
    ) {
        kind = 1
        tail = cache
        done = false
        this.entry = entry
        head = if (entry.readable) null else BooleanArray(cache.valueCount)
    }
    constructor(
        cache: DiskStore,
        entry: DiskStoreEntry,
    ) {
        kind = 2
        tail = cache
        done = false
        this.entry = entry
        head = if (entry.readable) null else BooleanArray(cache.valueCount)
    }

    @Throws(IOException::class)
    fun abort() {
        // Kind 1 hands the abort straight to FileCache; any other kind runs the DiskStore path
        // below.
        when (kind) {
            1 -> {
                FileCache.completeEdit(tail as FileCache, this, false)
            }
            else -> {
                synchronized((tail as DiskStore)) {
                    if (done) {
                        throw IllegalStateException()
                    }
                    // The cache is told only while this editor is still current, but done is set
                    // either way, so a later commit or abort still throws.
                    if ((entry as DiskStoreEntry).currentEditor == this) {
                        (tail as DiskStore).completeEdit(this, false)
                    }
                    done = true
                }
            }
        }
    }
    /**
     * Appends a named value.
     */
    fun putValue(value: Any?, key: String?) {
        // Linking after tail and then moving tail keeps values in the order they were added.
        val newEntry = BitmapIconBuilder(1)
        (tail as BitmapIconBuilder).next = newEntry
        tail = newEntry
        newEntry.value = value
        newEntry.name = key
    }

    fun putLong(key: String?, value: Long) {
        putString(key, value.toString())
    }
    /**
     * Appends a named boolean value.
     */
    fun putBoolean(key: String?, value: Boolean) {
        putString(key, value.toString())
    }
    /**
     * Appends a named string value that is shown even when null values are left out.
     */
    fun putString(name: String?, value: String?) {
        // An UnconditionalEntry is printed by keysToString0 even when its value is null and nulls
        // are being dropped.
        val newEntry: BitmapIconBuilder = UnconditionalEntry(1)
        (tail as BitmapIconBuilder).next = newEntry
        tail = newEntry
        newEntry.value = value
        newEntry.name = name
    }
    /**
     * Commits this edit and marks the editor as done.
     */

    fun commit() {
        synchronized((tail as DiskStore)) {
            if (done) {
                throw IllegalStateException()
            }
            if ((entry as DiskStoreEntry).currentEditor == this) {
                (tail as DiskStore).completeEdit(this, true)
            }
            done = true
        }
    }
    /** Deletes the dirty files and detaches this editor from its entry. */
    fun detach() {
        // Each dirty file is deleted on its own, and an IOException is ignored, so one failed
        // delete does not stop the rest. Clearing currentEditor afterwards makes later commit or
        // abort skip completeEdit.
        if ((entry as DiskStoreEntry).currentEditor == this) {
            for (i in 0..<(tail as DiskStore).valueCount) {
                try {
                    (tail as DiskStore).fileSystem.delete(entry.dirtyFiles[i])
                } catch (ignore: IOException) {
                }
            }
            entry.currentEditor = null
        }
    }

    val file: File
        /**
         * Returns the first file to write, creating the cache directory if needed.
         */
        get() {
            synchronized(
                (tail as FileCache)
            ) {
                val c = (entry as FileCacheEntry)
                if (c.currentEditor != this) {
                    throw IllegalStateException()
                }
                // Marking value 0 as written happens only for an entry that is not yet readable,
                // because head is null otherwise.
                if (!c.readable) {
                    (head as BooleanArray)[0] = true
                }
                val file = c.dirtyFiles[0]
                // The dirty file sits in the cache directory, so the directory is created before
                // the file is handed out.
                if (!(tail as FileCache).directory.exists()) {
                    (tail as FileCache).directory.mkdirs()
                }
                return file
            }
        }

    /**
     * Returns a sink that writes to the file at `index`, or a discarding sink
     * if this editor is no longer current or the file can't be opened.
     */
    fun newSink(index: Int): FetchListener {
        synchronized((tail as DiskStore)) {
            if (done) {
                throw IllegalStateException()
            }
            val c = entry as DiskStoreEntry
            // An editor that has lost its entry gets a sink that drops all writes instead of an
            // exception.
            if (c.currentEditor != this) {
                return DiscardingSink()
            }
            // index must lie in 0 until valueCount, or this line and dirtyFiles throw.
            if (!c.readable) {
                (head as BooleanArray)[index] = true
            }
            val dirtyFile = c.dirtyFiles[index]
            val sink: StreamSink = try {
                try {
                    val logger = GpsUtils.logger
                    StreamSink(FileOutputStream(dirtyFile, false), WriteTimeout())
                } catch (e: FileNotFoundException) {
                    // The parent directory may be missing; create it and retry once.
                    dirtyFile.parentFile.mkdirs()
                    val logger = GpsUtils.logger
                    StreamSink(FileOutputStream(dirtyFile, false), WriteTimeout())
                }
            } catch (e: FileNotFoundException) {
                return DiscardingSink()
            }
            return EditorSink(this, sink, 1)
        }
    }

    override fun toString(): String {
        when (kind) {
            0
            -> return keysToString0()
            else ->   return super.toString()
        }
    }

    private fun keysToString0(): String {
        // In kind 0, done means null values are dropped. For example, with class name Foo and done
        // set, putValue(null, "a"), putString("b", null) and putValue(5, "c") print Foo{b=null,
        // c=5}.
        val filterNulls = done
        val sb = StringBuilder(32)
        sb.append((entry as String?)).append('{')
        var bi: BitmapIconBuilder? = ((head as BitmapIconBuilder).next as BitmapIconBuilder?)
        var s = ""
        while ( bi != null) {
            val v = bi.value
            if (bi is UnconditionalEntry || v != null || !filterNulls) {
                sb.append(s)
                val k = bi.name as String?
                if (k != null) sb.append(k).append('=')
                // Arrays are wrapped in a one-element array so that deepToString also formats
                // primitive arrays. Cutting off the outer brackets turns [[1, 2]] into [1, 2].
                if (v != null && v.javaClass.isArray()) {
                    val a = Arrays.deepToString(arrayOf<Any?>(v))
                    sb.append(a, 1, a.length - 1)
                } else {
                    sb.append(v)
                }
                // The separator stays empty until the first printed entry, so no comma comes
                // before it.
                s = ", "
            }
            bi = bi.next as BitmapIconBuilder?
        }
        return sb.append('}').toString()
    }


}
