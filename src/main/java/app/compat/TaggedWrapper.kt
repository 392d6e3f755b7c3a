/*
 * Implements more than ten unrelated interfaces in one class, where the int kind set at
 * construction tells which object is held in value. Each constructor stores a matching object: a
 * gesture detector, an accessibility node bridge, content info or its builder, a suspend block,
 * and so on. Every interface method casts value to the type it expects, so calling a method that
 * does not fit the instance's kind throws ClassCastException. Only construct, onApplyWindowInsets,
 * get, collect and toString branch on kind; the rest assume a single type. build returns a new
 * instance of kind 15 that wraps the built ContentInfo.
 */
package app.compat

import accessibility.GpsUtils
import accessibility.NodeInfo
import accessibility.NodeProviderBridge
import accessibility.NodeProviderBridgeApi26
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.view.GestureDetector
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.credentials.CredentialProvider
import androidx.fragment.app.FragmentActivity
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import callbacks.ResultCodeCallback
import collections.CollectionsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.common.base.Joiner
import com.google.common.util.concurrent.FutureCallback
import emoji.EmojiInitTask
import flowsupport.RouteData
import futures.ResultValue
import futures.SettableResult
import futures.TaggedValue
import holders.AddressTaskBase
import host.ContextHost
import inject.InstanceSource
import inputcontent.ContentUriInfo
import json.InstanceConstructor
import json.RouteStep
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext
import platform.ContentBuilderCalls
import providers.BindingHolder
import reflection.ReflectionSupport
import scheduling.Dependency
import transport.EventBinding
import transport.EventSource
import transport.TransportAssembly
import transport.WorkUnit
import common.ValueProvider
import viewcompat.ContentAccess
import viewcompat.ContentBuilder
import viewcompat.ContentData
import viewcompat.InsetsListener
import viewcompat.WindowInsetsData
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

open class TaggedWrapper(
    val kind: Int,
) : WrapperContract, FutureCallback<Any?>, InsetsListener, GpsUtils, ResultCodeCallback, InstanceSource,
    InstanceConstructor, ContentBuilder, ContentAccess, ValueProvider, Flow<Any?> {
    /**
     * Set once by a secondary constructor and read by the interface methods; the primary
     * constructor alone leaves it null.
     */
    var value: Any? = null

    constructor(obj: Any?, tag: Int) : this(tag) {
        value = obj
    }

    constructor(context: Context) : this(25) {
        value = EmojiInitTask(context, 0)
    }

    constructor(context: Context, listener: GestureDetector.OnGestureListener) : this(16) {
        value = GestureDetector(context, listener, null)
    }

    /**
     * Passes this instance to the bridge, which is created by API level: the API 26 bridge from
     * Android 8.0 on, the plain one before.
     */
    constructor() : this(21) {
        value = if (Build.VERSION.SDK_INT >= 26) {
            NodeProviderBridgeApi26(this)
        } else {
            NodeProviderBridge(this)
        }
    }

    /**
     * From API 25 the Uri, description and link are kept in ContentUriInfo, and below that in a
     * TaggedValue tagged 5.
     */
    constructor(uri: Uri, description: ClipDescription?, linkUri: Uri?) : this(24) {
        value = if (Build.VERSION.SDK_INT >= 25) {
            ContentUriInfo(uri, description, linkUri)
        } else {
            TaggedValue(uri, description, linkUri, 5)
        }
    }

    constructor(function: suspend (FlowCollector<Any?>) -> Unit) : this(23) {
        value = function
    }

    constructor(info: ContentInfo) : this(15) {
        value = info
    }

    /**
     * Stores a ContentInfo builder, which setLinkUri, setFlags, setExtras and build then work on.
     */
    constructor(clip: ClipData, source: Int) : this(14) {
        value = ContentBuilderCalls.createBuilder(clip, source)
    }

    override fun getWrapped(): ContentInfo {
        return value as ContentInfo
    }

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    /**
     * Every code, known or not, is forwarded to the receiver at the end; unknown codes get an
     * empty message.
     */
    override fun onResultReceived(i: Int, `object`: Serializable?) {
        val msg: String
        when (i) {
            1 -> msg = "RESULT_INSTALL_SUCCESS"
            2 -> msg = "RESULT_ALREADY_INSTALLED"
            3 -> msg = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> msg = "RESULT_NOT_WRITABLE"
            5 -> msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> msg = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> msg = "RESULT_IO_EXCEPTION"
            8 -> msg = "RESULT_PARSE_EXCEPTION"
            10 -> msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> msg = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> msg = ""
        }

        // Only the three codes named by these ProfileInstaller constants are logged as errors, and
        // `object` must then be a Throwable or null, or the cast throws.
        if (i == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
            || i == ProfileInstaller.RESULT_IO_EXCEPTION
            || i == ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            Log.e("ProfileInstaller", msg, `object` as Throwable?)
        }

        (value as ProfileInstallReceiver).setResultCode(i)
    }

    override fun construct(): Any? {
        when (kind) {
            // Kind 12 holds a Class and asks RouteStep.DEFAULT for an instance, turning any
            // exception into a RuntimeException with setup advice.
            12 -> {
                val objectType = value as Class<*>
                try {
                    return RouteStep.DEFAULT.newInstance(objectType)
                } catch (e: Exception) {
                    throw RuntimeException(("Unable to create instance of "
                            + objectType + ". Registering an InstanceCreator"
                            + " or a TypeAdapter for this type, or adding a no-args"
                            + " constructor may fix this problem."),
                        e
                    )
                }
            }

            else -> {
                // The other kinds hold a no-argument Constructor.
                val constructor = value as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionSupport.describe(
                            constructor
                        ) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The target's cause is passed on, so the caller sees the exception the
                    // constructor body threw, not the reflective wrapper.
                    throw RuntimeException(
                        ("Failed to invoke constructor '"
                                + ReflectionSupport.describe(constructor) + "' with no args"),
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsData): WindowInsetsData {
        when (kind) {
            // Kind 3 holds a CoordinatorLayout, and everything below runs only when its q is not
            // equal to the incoming insets; when they are equal, the method falls through and
            // returns the insets untouched.
            3 -> {
                val coordinatorLayout = value as CoordinatorLayout
                if (coordinatorLayout.q != insets) {
                    coordinatorLayout.q = insets
                    // For example, a top inset of 24 sets z to true, which turns drawing on; with
                    // no top inset and no background the layout skips drawing.
                    val z = insets.topInset() > 0
                    coordinatorLayout.r = z
                    coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null)

                    val impl = insets.impl
                    var dispatched = insets
                    // Already-consumed insets skip the child loop and are returned as they came.
                    if (!impl.isConsumed()) {
                        val childCount = coordinatorLayout.getChildCount()
                        for (i in 0..<childCount) {
                            val child = coordinatorLayout.getChildAt(i)
                            val behavior = (child.layoutParams as CoordinatorLayout.LayoutParams).behavior
                            // Each fitting child with a behavior gets the insets in turn; the loop
                            // stops once one of them consumes them.
                            if (child.fitsSystemWindows && behavior != null) {
                                dispatched = behavior.onApplyWindowInsets(coordinatorLayout, child, dispatched)
                                if (dispatched.impl.isConsumed()) {
                                    break
                                }
                            }
                        }
                    }
                    // Layout is requested after any dispatch, and the value returned is the one
                    // the last behavior gave back, which may be consumed.
                    coordinatorLayout.requestLayout()
                    return dispatched
                }
            }

            else -> {
                val appbar = value as AppBarLayout

                // The app bar keeps the insets only when it fits system windows; otherwise null is
                // compared and stored.
                val updatedWindowInsets: WindowInsetsData? =
                    if (appbar.fitsSystemWindows) insets else null
                if (appbar.j != updatedWindowInsets) {
                    appbar.j = updatedWindowInsets
                    // Drawing is on only when x is non-null and the top inset is positive.
                    appbar.setWillNotDraw(!(appbar.x != null && appbar.getTopInset() > 0))
                    appbar.requestLayout()
                }
            }
        }

        return insets
    }

    /**
     * Returns true after dismissing the child when sdb.w accepts it, and false with nothing
     * changed otherwise.
     */
    override fun perform(child: View): Boolean {
        val sdb = value as SwipeDismissBehavior<*>

        if (sdb.w(child)) {
            // Move the view out by its width, the side depending on swipe direction and layout direction
            val isRtl = (child.layoutDirection
                    == View.LAYOUT_DIRECTION_RTL)
            val direction = sdb.g

            // The child moves left for start-to-end in RTL or end-to-start in LTR; for example a
            // 300-pixel child, end-to-start in LTR, moves by -300, and every other direction moves
            // it right by its width.
            if (((direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
                        && isRtl) || ((direction
                        == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START)
                        && !isRtl)
            ) {
                val offset = 0 - child.width
                child.offsetLeftAndRight(offset)
                child.alpha = 0f
            } else {
                val offset = child.width + 0
                child.offsetLeftAndRight(offset)
                child.alpha = 0f
            }
            // The owner is told, as after a swipe, so that it removes or dismisses the view.
            sdb.listener?.onDismiss(child)
            return true
        }
        return false
    }

    /**
     * These three setters need kind 14, whose value is a ContentInfo.Builder.
     */
    override fun setLinkUri(linkUri: Uri?) {
        ContentBuilderCalls.setLinkUri(value as ContentInfo.Builder, linkUri)
    }

    override fun setFlags(flags: Int) {
        ContentBuilderCalls.setFlags(value as ContentInfo.Builder, flags)
    }

    override fun setExtras(extras: Bundle?) {
        ContentBuilderCalls.setExtras(value as ContentInfo.Builder, extras)
    }

    override fun build(): ContentData {
        return ContentData(TaggedWrapper((value as ContentInfo.Builder).build()))
    }

    override fun get(): Any {
        when (kind) {
            // Kind 18 builds an EventBinding from the holder's source and tagged value; a field of
            // the wrong type fails its cast.
            18 -> {
                val holder = value as BindingHolder
                val eventSource = holder.eventSource as EventSource
                val taggedValue = holder.taggedValue as TaggedValue
                return EventBinding(eventSource, taggedValue)
            }

            else -> {
                val holder = value as AddressTaskBase
                val first = holder.firstDependency as Dependency
                val firstWorkUnit = holder.firstWorkUnit as WorkUnit
                val secondWorkUnit = holder.secondWorkUnit as WorkUnit
                val second = holder.secondDependency as Dependency
                val third = holder.thirdDependency as Dependency
                val fourth = holder.fourthDependency as Dependency
                val taggedValue = holder.taggedValue as TaggedValue
                // The four dependencies go first, then both work units, then the tagged value,
                // which is not the order they are read in above.
                return TransportAssembly(first, second, third, fourth, firstWorkUnit, secondWorkUnit, taggedValue)
            }
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            22 -> {
                // Kind 22 emits each element of the stored Iterable in iteration order.
                for (i in value as Iterable<Any?>) {
                    collector.emit(i)
                }
            }

            else -> {
                // The stored block runs with a RouteData that wraps the collector and the current
                // coroutine context.
                val owner = RouteData(collector, coroutineContext)
                try {
                    (value as suspend (RouteData) -> Unit)(owner)
                } finally {
                    // Released in finally, so this runs whether the block returns or throws.
                    owner.releaseIntercepted()
                }
            }
        }
    }

    /**
     * Defaults for subclasses: no node, no focus, and no action done.
     */
    open fun createNodeInfo(id: Int): NodeInfo? {
        return null
    }

    open fun findFocus(focusType: Int): NodeInfo? {
        return null
    }

    open fun performAction(id: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    val boundsOnScreen: Rect
        get() {
            val locationOnScreen = IntArray(2)
            (value as View?)!!.getLocationInWindow(locationOnScreen)
            val x = locationOnScreen[0]
            val y = locationOnScreen[1]

            // Uses the position in the window plus the measured size; at (10, 20) with a 100 by 50
            // measure this gives Rect(10, 20, 110, 70).
            return Rect(
                x, y, x + (value as View?)!!.measuredWidth,
                y + (value as View?)!!.measuredHeight
            )
        }

    val centerOnScreen: Point
        get() {
            val locationOnScreen = IntArray(2)
            (value as View?)!!.getLocationInWindow(locationOnScreen)
            val x = locationOnScreen[0]
            val y = locationOnScreen[1]

            // Uses the laid-out size with integer halving, so a width of 101 adds 50.
            return Point(x + (value as View?)!!.width / 2, y + (value as View?)!!.height / 2)
        }

    /**
     * Both callbacks pass the outcome to the stored SettableResult, as a value or as an exception.
     */
    override fun onSuccess(result: Any?) {
        val status = result as ResultValue?
        (value as SettableResult).set(status)
    }

    override fun onFailure(e: Throwable) {
        (value as SettableResult).setException(e)
    }

    val showcaseStatus: Int
        get() {
            val sp = (value as FragmentActivity).getSharedPreferences(
                "material_showcaseview_prefs",
                Context.MODE_PRIVATE
            )
            // Reads from private preferences, giving 0 when nothing has been stored yet.
            return sp.getInt("status_COACHMARKING_NAV_PANEL", 0)
        }

    fun setShowcaseStatus(status: Int) {
        val sp = (value as FragmentActivity).getSharedPreferences(
            "material_showcaseview_prefs", Context.MODE_PRIVATE
        )
        // apply writes in the background, so a read right after sees the new value in memory.
        sp.edit().putInt("status_COACHMARKING_NAV_PANEL", status).apply()
    }

    /**
     * Returns the single available provider named in this package's service meta-data, or null
     * when no provider is named, none is available, or more than one is available.
     */
    fun loadCredentialProviders(): CredentialProvider? {
        val context: Context = value as ContextHost
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(
            context.packageName,
            PackageManager.GET_SERVICES or PackageManager.GET_META_DATA
        )
        val allowedProviders: MutableList<String> = ArrayList<String>()

        val services = packageInfo.services
        if (services != null) {
            for (current in services) {
                val metaData = current.metaData
                if (metaData == null) {
                    continue
                }
                // This local value shadows the property; each service whose meta-data has the key
                // adds one class name.
                val value: String? = metaData.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")
                if (value != null) {
                    allowedProviders.add(value)
                }
            }
        }

        val allowedProviderList: List<String> = CollectionsCompat.toList(allowedProviders)

        if (allowedProviderList.isEmpty()) {
            return null
        }

        var resultProvider: CredentialProvider? = null

        for (allowedClassName in allowedProviderList) {
            try {
                // Each name must be a class that has a Context constructor and implements
                // CredentialProvider; any Throwable while loading or checking it is ignored, and
                // the loop moves on.
                val clazz = Class.forName(allowedClassName)

                val constructor = clazz.getConstructor(Context::class.java)
                val provider = constructor.newInstance(context) as CredentialProvider

                // Unavailable providers do not count; with A unavailable and B available, B is
                // returned.
                if (!provider.isAvailableOnDevice()) {
                    continue
                }
                if (resultProvider == null) {
                    resultProvider = provider
                } else {
                    Log.i("CredProviderFactory", "Only one active OEM CredentialProvider allowed")
                    // More than one available provider yields none
                    return null
                }
            } catch (ignored: Throwable) {
            }
        }

        return resultProvider
    }

    companion object {
        /**
         * Wraps a platform CollectionItemInfo as kind 20.
         */
        @JvmStatic
        fun obtainCollectionItem(
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int,
            heading: Boolean,
            selected: Boolean
        ): TaggedWrapper {
            return TaggedWrapper(
                AccessibilityNodeInfo.CollectionItemInfo
                    .obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected),
                20
            )
        }
    }

    @Throws(IOException::class)
    fun appendEntries(builder: StringBuilder, entries: Iterator<*>) {
        // An empty iterator appends nothing; otherwise each entry is written as Joiner.c of the
        // key, "=", then Joiner.c of the value, with joiner.a placed before each entry after the
        // first.
        if (entries.hasNext()) {
            // Every element must be a map entry, or the cast throws.
            val e = entries.next() as MutableMap.MutableEntry<*, *>
            val joiner = value as Joiner
            builder.append(Joiner.c(e.key))
            builder.append("=")
            builder.append(Joiner.c(e.value))
            while (entries.hasNext()) {
                builder.append(joiner.a)
                val entry = entries.next() as MutableMap.MutableEntry<*, *>
                builder.append(Joiner.c(entry.key))
                builder.append("=")
                builder.append(Joiner.c(entry.value))
            }
        }
    }

    /**
     * Only kind 15 gets the ContentInfoCompat form around value; the other kinds use the default
     * toString.
     */
    override fun toString(): String {
        when (kind) {
            15 -> return "ContentInfoCompat{" + value + "}"
            else -> return super.toString()
        }
    }
}
