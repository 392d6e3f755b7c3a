package app.ui

/* Left out of the build: library-internal role (see README, "Left out of the build").
import accessibility.ViewCommand
*/
import android.app.ActivityManager
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Parcel
import android.os.StatFs
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
/* Left out of the build: library-internal role (see README, "Left out of the build").
import androidx.fragment.app.q0_2
*/
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DiffUtil
/* Left out of the build: library-internal role (see README, "Left out of the build").
import androidx.recyclerview.widget.g_2
*/
import app.map.StreamConsumer
import app.map.HttpFetcher
/* Left out of the build: library-internal role (see README, "Left out of the build").
import datastore.Data
import datastore.Final
import datastore.ReadException
import datastore.State
import datastore.UnInitialized
*/
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.Encoder
/* Left out of the build: library-internal role (see README, "Left out of the build").
import flows.SourceFlow
import flowsupport.ForwardingCollector
*/
import app.ui2.EditFavoriteFragment
import app.ui2.FavoritesFragment
/* Left out of the build: library-internal role (see README, "Left out of the build").
import header.ByteReader
import header.EndOfStreamException
import holder.ValueHolder
import http.Client
import http.ClientBuilder
import http.ResponseCache
import http.Route
import imaging.ImageUtils
import imaging.MemoryCache
import loaders.HelperSourceLoader
*/
import app.route.GeoPlaceColumns
/* Left out of the build: library-internal role (see README, "Left out of the build").
import pages.ChildFragment
import pages.FragmentCallback
import pages.HostFragment
*/
import app.preference.dialog.TextPairDialog
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
/* Left out of the build: library-internal role (see README, "Left out of the build").
import supply.ValueSupplier
*/
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One class serving several unrelated roles; [kind] selects the role and
 * [delegate] holds the object that role works on.
 */
class DelegatingHelper : Encoder<InputStream>, StreamConsumer,
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Selects which role this instance plays; every method casts delegate to the type that role
     * expects, so a mismatched kind fails with ClassCastException.
     */
    @JvmField
    val kind: Int

    @JvmField
    val delegate: Any?

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
/* Left out of the build: library-internal role (see README, "Left out of the build").
            6 -> {
                val keyBuilder: StringBuilder = ImageUtils.KEY_BUILDER
                val file = File(context.applicationContext.cacheDir, "picasso-cache")
                if (!file.exists()) {
                    file.mkdirs()
                }
                // Used when StatFs rejects the path.
                var size = 5242880L
                try {
                    val fs = StatFs(file.absolutePath)
                    // One fiftieth of the disk holding the cache directory.
                    size = fs.blockCountLong * fs.blockSizeLong / 50L
                } catch (e: IllegalArgumentException) {
                }
                // Clamped to between 5 MiB and 50 MiB; a 100 GiB disk gives 2 GiB, so the cap of
                // 50 MiB applies.
                val max = Math.max(Math.min(size, 52428800L), 5242880L)
                val builder = ClientBuilder()
                builder.cache = ResponseCache(file, max)
                val client = Client(builder)
                this.delegate = client
            }
*/

            16 -> this.delegate = AlertDialog.Builder(context)

/* Left out of the build: library-internal role (see README, "Left out of the build").
            else -> {
                val keyBuilder: StringBuilder = ImageUtils.KEY_BUILDER
                val activityManager = context.getSystemService("activity") as ActivityManager
                // A seventh of the app's memory class, in bytes.
                val cacheSize = ((if ((context.applicationInfo.flags and 0x100000) != 0)
                    activityManager.largeMemoryClass else activityManager.memoryClass) * 1048576L / 7L).toInt()
                this.delegate = MemoryCache(cacheSize)
            }
*/
            else -> this.delegate = null
        }
    }

    constructor(value: Boolean) {
        this.kind = 27
        this.delegate = AtomicBoolean(value)
    }

    /**
     * Kinds without a branch here all get a SourceOpener with kind 7.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> this.delegate = com.bumptech.glide.util.LruCache<Any, Any>(500L)
            3 -> this.delegate = DelegatingHelper(1)
            8 -> this.delegate = AtomicReference<Any?>(null)
            17 -> this.delegate = AtomicInteger(0)
/* Left out of the build: library-internal role (see README, "Left out of the build").
            19 -> {
                val initial = UnInitialized
                this.delegate = MutableStateFlow<State<*>?>(initial)
            }

            20 -> this.delegate = LinkedHashSet<Route>()
            else -> this.delegate = SourceOpener(7)
*/
            else -> this.delegate = null
        }
    }

    @Throws(IOException::class)
    override fun consume(stream: InputStream) {
        val response = delegate as HttpFetcher
        // The stream is read line by line, so line terminators are not kept in the collected text.
        val reader = BufferedReader(InputStreamReader(stream), 65536)
        try {
            response.buffer = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: return
                response.buffer.append(line)
            }
        } finally {
            try {
                reader.close()
            } catch (e: IOException) {
            }
        }
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    override fun perform(view: View): Boolean {
        val drawerLayout = delegate as DrawerLayout
        // Only drawers that are not locked with mode 2 are closed by this command.
        if (DrawerLayout.o(view) && drawerLayout.getDrawerLockMode(view) != 2) {
            drawerLayout.closeDrawer(view, true)
            return true
        }
        return false
    }
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
    @Throws(IOException::class)
    override fun readUInt8(): Short {
        val read = (delegate as InputStream).read()
        // End of stream is raised as an exception rather than returned, so callers never see -1 as
        // a byte.
        if (read == -1) {
            throw EndOfStreamException()
        }
        return read.toShort()
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        val forwarding = ForwardingCollector(collector, 1)
        (delegate as SourceFlow).collect(forwarding)
    }

    @Throws(IOException::class)
    override fun readUInt16(): Int {
        // Big-endian: the first byte read is the high byte, so bytes 0x01 0x02 give 258.
        return (readUInt8().toInt() shl 8) or readUInt8().toInt()
    }
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
    fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val callback = delegate as q0_2
        val oldItem = callback.f.get(oldPosition)
        val newItem = callback.g.get(newPosition)
        if (oldItem != null && newItem != null) {
            @Suppress("UNCHECKED_CAST")
            return ((callback.i as g_2).b.b as DiffUtil.ItemCallback<Any>)
                .areContentsTheSame(oldItem, newItem)
        }
        // Exactly one of the two items being null is treated as an invalid state rather than a
        // difference.
        if (oldItem != null || newItem != null) {
            throw AssertionError()
        }
        return true
    }
*/

    override fun encode(data: InputStream, file: File, options: Options): Boolean {
        val stream = data as InputStream
        val bufferPool = delegate as ArrayPool
        val buffer = bufferPool.get(65536, ByteArray::class.java)
        var success = false
        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) {
                    break
                }
                output.write(buffer, 0, read)
            }
            // Closed inside the try so a failing close counts as failure; the second close in
            // finally covers early exits.
            output.close()
            success = true
        } catch (e: IOException) {
            Log.isLoggable("StreamEncoder", Log.DEBUG)
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (e: IOException) {
                }
            }
            // The buffer goes back to the pool on every path, including failure.
            bufferPool.put(buffer)
        }
        return success
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val callback = delegate as q0_2
        val oldItem = callback.f.get(oldPosition)
        val newItem = callback.g.get(newPosition)
        if (oldItem != null && newItem != null) {
            @Suppress("UNCHECKED_CAST")
            return ((callback.i as g_2).b.b as DiffUtil.ItemCallback<Any>)
                .areItemsTheSame(oldItem, newItem)
        }
        // Two null items count as the same item; one null and one not do not.
        return oldItem == null && newItem == null
    }

    override fun build(registry: SourceLoaderRegistry): SourceLoader {
        return when (kind) {
            0 -> OpenerSourceLoader(delegate as SourceOpener, 1)
            else -> HelperSourceLoader(delegate as DelegatingHelper)
        }
    }

    /**
     * Synchronized because the route set is a plain LinkedHashSet shared across callers.
     */
    @Synchronized
    fun routeConnected(route: Route) {
        (delegate as LinkedHashSet<*>).remove(route)
    }
*/

    /** Rearranges the dialog's two number fields side by side, each with a label below it. */
    fun buildPairView(): TextPairDialog {
        val dialog = (delegate as AlertDialog.Builder).create()
        val rangeDialog = TextPairDialog(dialog)
        val context = dialog.context
        val firstInput = rangeDialog.firstField
        val secondInput = rangeDialog.secondField
        // Without a ViewGroup parent the dialog is returned with its original layout.
        val parent = firstInput.parent
        if (parent is ViewGroup) {
            parent.removeView(firstInput)
            parent.removeView(secondInput)
            // Both inputs share one LayoutParams instance: full width, wrapped height, centred.
            val inputParams = LinearLayout.LayoutParams(-1, -2)
            inputParams.gravity = 17
            firstInput.layoutParams = inputParams
            firstInput.gravity = 17
            firstInput.setSelectAllOnFocus(true)
            firstInput.inputType = 2
            secondInput.layoutParams = inputParams
            secondInput.id = android.R.id.custom
            secondInput.gravity = 17
            secondInput.setSelectAllOnFocus(true)
            secondInput.inputType = 2
            val labelParams = LinearLayout.LayoutParams(-2, -2)
            labelParams.gravity = 17
            val firstLabel = AppCompatTextView(context, null)
            rangeDialog.firstTextView = firstLabel
            firstLabel.id = android.R.id.text1
            firstLabel.layoutParams = labelParams
            firstLabel.gravity = 17
            val secondLabel = AppCompatTextView(context, null)
            rangeDialog.secondTextView = secondLabel
            secondLabel.id = android.R.id.text2
            secondLabel.layoutParams = labelParams
            secondLabel.gravity = 17
            val firstColumn = LinearLayout(context)
            firstColumn.orientation = 1
            // Zero width with weight 1 gives the two columns equal halves of the row.
            firstColumn.layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            firstColumn.addView(firstInput)
            firstColumn.addView(firstLabel)
            val secondColumn = LinearLayout(context)
            secondColumn.orientation = 1
            secondColumn.layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
            secondColumn.addView(secondInput)
            secondColumn.addView(secondLabel)
            val row = LinearLayout(context)
            row.orientation = 0
            row.layoutParams = LinearLayout.LayoutParams(-1, -2)
            row.addView(firstColumn)
            row.addView(secondColumn)
            val value = TypedValue()
            // Resolved before the row is added; its dimension becomes the parent's horizontal
            // padding.
            context.theme.resolveAttribute(2130968986, value, true)
            parent.addView(row)
            val metrics = DisplayMetrics()
            val windowManager = context.getSystemService("window") as WindowManager?
            if (windowManager != null) {
                windowManager.defaultDisplay.getMetrics(metrics)
                // Padding is applied only when a window manager is available; otherwise the parent
                // keeps its padding.
                val padding = value.getDimension(metrics).toInt()
                parent.setPadding(padding, 0, padding, 0)
            }
        }
        return rangeDialog
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    fun getChangePayload(oldPosition: Int, newPosition: Int): Any? {
        val callback = delegate as q0_2
        val oldItem = callback.f.get(oldPosition)
        val newItem = callback.g.get(newPosition)
        if (oldItem == null || newItem == null) {
            throw AssertionError()
        }
        @Suppress("UNCHECKED_CAST")
        return ((callback.i as g_2).b.b as DiffUtil.ItemCallback<Any>)
            .getChangePayload(oldItem, newItem)
    }

    fun currentState(): State<*>? {
        @Suppress("UNCHECKED_CAST")
        return (delegate as MutableStateFlow<State<*>?>).value
    }

    fun newListSize(): Int {
        return (delegate as q0_2).g.size
    }
*/

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (kind) {
            25 -> CursorLoader(
                (delegate as EditFavoriteFragment).requireContext(),
                GeoPlaceColumns.favoritesFoldersOnlyUri,
                arrayOf("_data36"),
                null,
                null,
                "_data36 COLLATE NOCASE ASC"
            )

            else -> CursorLoader(
                (delegate as FavoritesFragment).requireContext(),
                GeoPlaceColumns.favoritesFoldersOnlyUri,
                arrayOf("_data36"),
                null,
                null,
                "_data36 COLLATE NOCASE ASC"
            )
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (kind) {
            25 -> {
                val paths = (delegate as EditFavoriteFragment).folders
                paths.clear()
                // The list is cleared first, so a null or empty cursor leaves it empty rather than
                // stale.
                if (data != null && data.moveToFirst()) {
                    do {
                        paths.add(data.getString(0))
                    } while (data.moveToNext())
                }
            }

            else -> {
                val paths = (delegate as FavoritesFragment).items
                paths.clear()
                if (data != null && data.moveToFirst()) {
                    do {
                        paths.add(data.getString(0))
                    } while (data.moveToNext())
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (kind) {
            25 -> (delegate as EditFavoriteFragment).folders.clear()
            else -> (delegate as FavoritesFragment).items.clear()
        }
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    fun oldListSize(): Int {
        return (delegate as q0_2).f.size
    }
*/

    fun readNullableInt(): Int? {
        val parcel = delegate as Parcel
        // Matches the writeNullable methods: a zero marker byte means null and no value follows.
        if (parcel.readByte().toInt() == 0) {
            return null
        }
        return parcel.readInt()
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    /** Only takes and releases the cache's monitor. */
    fun trackCacheHit() {
        synchronized(delegate as ResponseCache) {}
    }

    fun tryUpdate(newState: State<*>) {
        @Suppress("UNCHECKED_CAST")
        val cache = delegate as MutableStateFlow<State<*>?>
        do {
            val current = cache.value
            // A failed read or an uninitialised cache accepts any new state.
            val updated: State<*>? = if (current is ReadException || current == UnInitialized) {
                newState
            } else if (current is Data) {
                // Only a newer version replaces cached data.
                if (newState.version > current.version) newState else current
            } else if (current is Final) {
                // Final is terminal: once set, no later update replaces it.
                current
            } else {
                throw NoWhenBranchMatchedException()
            }
        } while (!cache.compareAndSet(current, updated))
    }
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
    @Throws(IOException::class)
    override fun skip(total: Long): Long {
        // A negative count skips nothing and reports zero.
        if (total < 0L) {
            return 0L
        }
        var remaining = total
        while (remaining > 0L) {
            val stream = delegate as InputStream
            val skipped = stream.skip(remaining)
            if (skipped > 0L) {
                remaining -= skipped
                continue
            }
            // skip() made no progress; fall back to reading a single byte.
            if (stream.read() == -1) {
                break
            }
            remaining -= 1L
        }
        // The number actually skipped, which is less than total when the stream ends first.
        return total - remaining
    }
*/

    fun writeDouble(value: Double) {
        (delegate as Parcel).writeDouble(value)
    }

    override fun toString(): String {
        return when (kind) {
/* Left out of the build: library-internal role (see README, "Left out of the build").
            22 -> super.toString() + "{fragment=" + (delegate as HostFragment) + "}"
            23 -> super.toString() + "{fragment=" + (delegate as ChildFragment) + "}"
*/
            else -> super.toString()
        }
    }

    fun writeNullableDouble(value: Double?) {
        val parcel = delegate as Parcel
        if (value == null) {
            // The marker byte is written before the value so readNullableInt can tell null apart
            // from a real value.
            parcel.writeByte(0.toByte())
            return
        }
        parcel.writeByte(1.toByte())
        parcel.writeDouble(value)
    }

    fun writeInt(value: Int) {
        (delegate as Parcel).writeInt(value)
    }

    fun writeNullableInt(value: Int?) {
        val parcel = delegate as Parcel
        if (value == null) {
            parcel.writeByte(0.toByte())
            return
        }
        parcel.writeByte(1.toByte())
        parcel.writeInt(value)
    }

    fun writeString(value: String?) {
        (delegate as Parcel).writeString(value)
    }

/* Left out of the build: library-internal role (see README, "Left out of the build").
    override fun supply(): Any? {
        return (delegate as ValueHolder).value
    }
*/
}
