/*
 * Gathers stateless helpers that a larger program calls by static reference: names for small
 * integer codes, view model creation through a factory, moving a view between visibility states
 * and back, and string building through StringBuilder. None of the helpers keeps state between
 * calls, so they can be called in any order. Several helpers take a caller's StringBuilder and add
 * to it, and the caller then sees those additions in its own builder.
 */
package app.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.IObjectWrapper
import kotlin.reflect.KClass
import support.EnumOrdinals

object UiHelpers {
    @JvmStatic
    fun tokenName(token: Int): String {
        // Codes 1 to 10 map to fixed names; any other value, including 0, gives the four-letter
        // text "null" and not a null reference.
        return when (token) {
            1 -> "BEGIN_ARRAY"
            2 -> "END_ARRAY"
            3 -> "BEGIN_OBJECT"
            4 -> "END_OBJECT"
            5 -> "NAME"
            6 -> "STRING"
            7 -> "NUMBER"
            8 -> "BOOLEAN"
            9 -> "NULL"
            10 -> "END_DOCUMENT"
            else -> "null"
        }
    }


    /**
     * Only modelClass reaches the factory here, through the one-argument create.
     */
    @JvmStatic
    fun <T : ViewModel> createViewModel(
        factory: ViewModelProvider.Factory,
        modelClass: Class<T>,
        extras: CreationExtras
    ): ViewModel =
        factory.create(modelClass)

    /**
     * Turns the Kotlin class into its Java class and hands extras to the factory's two-argument
     * create.
     */
    @JvmStatic
    fun <T : ViewModel> createViewModelFromKClass(
        factory: ViewModelProvider.Factory,
        modelClass: KClass<T>,
        extras: CreationExtras
    ): ViewModel =
        factory.create(modelClass.java, extras)


    @JvmStatic
    fun applyVisibility(view: View?, state: Int) {
        // The incoming state is first mapped through EnumOrdinals.ordinalOf, and that result picks
        // the branch: 0 detaches the view, 1 shows it, 2 sets GONE, 3 sets INVISIBLE, and any
        // other result leaves the view untouched.
        val desiredState: Int = EnumOrdinals.ordinalOf(state)
        when (desiredState) {
            0 -> {
                // Detaching needs a non-null view; a view with no parent is left as it is.
                val parent =
                    view!!.parent as ViewGroup?
                if (parent != null) {
                    if (FragmentManager.isLoggingEnabled(2)) {
                        view.toString()
                        parent.toString()
                    }
                    parent.removeView(view)
                }
            }

            1 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    view.toString()
                }
                view!!.setVisibility(View.VISIBLE)
            }

            3 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    view.toString()
                }
                view!!.setVisibility(View.INVISIBLE)
            }

            2 -> {
                if (FragmentManager.isLoggingEnabled(2)) {
                    view.toString()
                }
                view!!.setVisibility(View.GONE)
            }
        }
    }

    @JvmStatic
    fun visibilityToState(visibility: Int): Int {
        // Its numbering is separate from applyVisibility's: VISIBLE gives 2, GONE 3, INVISIBLE 4,
        // and any other int throws.
        return when (visibility) {
            View.VISIBLE -> 2
            View.INVISIBLE -> 4
            View.GONE -> 3
            else -> throw IllegalArgumentException("Unknown visibility $visibility")
        }
    }

    @JvmStatic
    fun getViewState(view: View?): Int {
        // A fully transparent but VISIBLE view reports 4, the same as INVISIBLE; for example alpha
        // 0 gives 4, while alpha 0.5 with VISIBLE goes through visibilityToState and gives 2.
        return if ((view!!.alpha == 0f) && (view.visibility == View.VISIBLE)) {
            4
        } else {
            visibilityToState(view.visibility)
        }
    }


    /**
     * Builds an explicit intent aimed at cls with the given action set on it.
     */
    @JvmStatic
    fun createIntent(ctx: Context, cls: Class<*>, action: String): Intent {
        val i = Intent(ctx, cls)
        i.action = action
        return i
    }

    /**
     * The transaction is begun on host.
     */
    @JvmStatic
    fun createTransaction(fm: FragmentManager, host: FragmentManager): FragmentTransaction =
        host.beginTransaction()

    @JvmStatic
    fun readObjectWrapper(parcel: Parcel): IObjectWrapper? {
        val ret: IObjectWrapper? = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
        // The parcel is recycled after its binder is read, so the caller must not use it after
        // this call.
        parcel.recycle()
        return ret
    }

    @JvmStatic
    fun unexpectedElementClass(iterator: Iterator<*>): ClassCastException? {
        // Takes one element from the iterator, so an empty iterator throws NoSuchElementException,
        // and a null element throws through the !! check.
        val elementClass: Class<*> = iterator.next()!!.javaClass
        val castException: ClassCastException = ClassCastException()
        return castException
    }

    /**
     * b comes first and c last, so concatIntBetween(5, "[", "]") gives "[5]".
     */
    @JvmStatic
    fun concatIntBetween(a: Int, b: String, c: String): String =
        StringBuilder(b).append(a).append(c).toString()

    /**
     * The prefix b is written before the Uri's text.
     */
    @JvmStatic
    fun concatUri(a: Uri, b: String): String =
        StringBuilder(b).append(a).toString()

    /**
     * Adds to the caller's builder, so the result also holds any text sb had before this call.
     */
    @JvmStatic
    fun appendLayoutInfo(v: RecyclerView, sb: StringBuilder): String {
        sb.append(" ").append(v).append(", adapter:").append(v.adapter)
            .append(", layout:").append(v.layoutManager).append(", context:").append(v.context)
        return sb.toString()
    }

    @JvmStatic
    fun concatMixed(a: String, b: Int, c: String, d: Int): String =
        StringBuilder(a).append(b).append(c).append(d).toString()

    @JvmStatic
    fun concatFragment(a: String, b: Fragment, c: String): String =
        StringBuilder(a).append(b).append(c).toString()

    @JvmStatic
    fun concatTwo(a: String, b: String): String =
        StringBuilder(a).append(b).toString()

    @JvmStatic
    fun concatThree(a: String, b: String, c: String): String =
        StringBuilder(a).append(b).append(c).toString()

    @JvmStatic
    fun concatFour(a: String, b: String, c: String, d: String): String =
        StringBuilder(a).append(b).append(c).append(d).toString()

    /**
     * StringBuilder writes a null argument as the text "null".
     */
    @JvmStatic
    fun appendTwo(sb: StringBuilder, a: String?, b: String?): String {
        sb.append(a); sb.append(b); return sb.toString()
    }

    @JvmStatic
    fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String): String {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d); return sb.toString()
    }

    /**
     * Gives back the builder itself so that callers can keep appending.
     */
    @JvmStatic
    fun newBuilderFive(a: String, b: String, c: String, d: String, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    /**
     * Any non-null value throws ClassCastException; null passes.
     */
    @JvmStatic
    fun requireNull(v: Any?) {
        if (v != null) throw ClassCastException()
    }

    /**
     * Changes only the caller's builder and returns nothing.
     */
    @JvmStatic
    fun appendFourVoid(sb: StringBuilder, a: String, b: String, c: String, d: String) {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d)
    }

    @JvmStatic
    fun isNotNull(v: Any?): Boolean = v != null

    @JvmStatic
    fun concatStrings(a: String, b: String): String = a + b

    @JvmStatic
    fun concatThreeStrings(a: String, b: String, c: String): String = a + b + c

    /**
     * Codes 1 to 6 name cache stages; other values give the text "null".
     */
    @JvmStatic
    fun cacheStageName(value: Int): String = when (value) {
        1 -> "INITIALIZE"
        2 -> "RESOURCE_CACHE"
        3 -> "DATA_CACHE"
        4 -> "SOURCE"
        5 -> "ENCODE"
        6 -> "FINISHED"
        else -> "null"
    }

}
