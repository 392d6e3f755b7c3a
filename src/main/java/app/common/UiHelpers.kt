package app.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.a_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.dynamic.IObjectWrapper
import kotlin.reflect.KClass
import support.EnumOrdinals

object UiHelpers {
    /**
     * Codes outside 1 to 10 give the literal text "null", not a null reference.
     */
    fun tokenName(token: Int): String {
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
     * extras is not forwarded, so the factory's single-argument create runs.
     */
    fun <T : ViewModel> createViewModel(
        factory: ViewModelProvider.Factory,
        modelClass: Class<T>,
        extras: CreationExtras
    ): ViewModel =
        factory.create(modelClass)

    fun <T : ViewModel> createViewModelFromKClass(
        factory: ViewModelProvider.Factory,
        modelClass: KClass<T>,
        extras: CreationExtras
    ): ViewModel =
        factory.create(modelClass.java, extras)


    /**
     * The state passes through EnumOrdinals.ordinalOf first. Ordinal 0 detaches the view, 1 shows
     * it, 2 sets GONE and 3 sets INVISIBLE. Any other ordinal does nothing.
     */
    fun applyVisibility(view: View?, state: Int) {
        val desiredState: Int = EnumOrdinals.ordinalOf(state)
        when (desiredState) {
            0 -> {
                // view must be non-null for every handled ordinal. A view with no parent is left
                // alone.
                val parent =
                    view!!.parent as ViewGroup?
                if (parent != null) {
                    // These strings are built and discarded. They are only evaluated when verbose
                    // logging is on.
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

    /**
     * VISIBLE maps to 2, GONE to 3 and INVISIBLE to 4. Any other value throws.
     */
    fun visibilityToState(visibility: Int): Int {
        return when (visibility) {
            View.VISIBLE -> 2
            View.INVISIBLE -> 4
            View.GONE -> 3
            else -> throw IllegalArgumentException("Unknown visibility $visibility")
        }
    }

    /**
     * A visible view with alpha 0 reports 4, the same as INVISIBLE.
     */
    fun getViewState(view: View?): Int {
        return if ((view!!.alpha == 0f) && (view.visibility == View.VISIBLE)) {
            4
        } else {
            visibilityToState(view.visibility)
        }
    }


    fun createIntent(ctx: Context, cls: Class<*>, action: String): Intent {
        val i = Intent(ctx, cls)
        i.action = action
        return i
    }

    fun createTransaction(fm: FragmentManager, host: FragmentManager): a_2 =
        a_2(host)

    /**
     * The parcel is recycled here, so callers must not touch it after this returns.
     */
    fun readObjectWrapper(parcel: Parcel): IObjectWrapper? {
        val ret: IObjectWrapper? = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
        parcel.recycle()
        return ret
    }

    /**
     * Consumes one element. The returned exception carries no message.
     */
    fun unexpectedElementClass(iterator: Iterator<*>): ClassCastException? {
        val elementClass: Class<*> = iterator.next()!!.javaClass
        val castException: ClassCastException = ClassCastException()
        return castException
    }

    /**
     * Order is b, a, c. For example, (5, "x=", ";") gives "x=5;".
     */
    fun concatIntBetween(a: Int, b: String, c: String): String =
        StringBuilder(b).append(a).append(c).toString()

    fun concatUri(a: Uri, b: String): String =
        StringBuilder(b).append(a).toString()

    fun appendLayoutInfo(v: RecyclerView, sb: StringBuilder): String {
        sb.append(v.C())
        return sb.toString()
    }

    fun concatMixed(a: String, b: Int, c: String, d: Int): String =
        StringBuilder(a).append(b).append(c).append(d).toString()

    fun concatFragment(a: String, b: Fragment, c: String): String =
        StringBuilder(a).append(b).append(c).toString()

    fun concatTwo(a: String, b: String): String =
        StringBuilder(a).append(b).toString()

    fun concatThree(a: String, b: String, c: String): String =
        StringBuilder(a).append(b).append(c).toString()

    fun concatFour(a: String, b: String, c: String, d: String): String =
        StringBuilder(a).append(b).append(c).append(d).toString()

    /**
     * Mutates the given builder as well as returning its contents.
     */
    fun appendTwo(sb: StringBuilder, a: String, b: String): String {
        sb.append(a); sb.append(b); return sb.toString()
    }

    fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String): String {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d); return sb.toString()
    }

    fun newBuilderFive(a: String, b: String, c: String, d: String, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    /**
     * Any non-null argument throws.
     */
    fun requireNull(v: Any?) {
        if (v != null) throw ClassCastException()
    }

    fun appendFourVoid(sb: StringBuilder, a: String, b: String, c: String, d: String) {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d)
    }

    fun isNotNull(v: Any?): Boolean = v != null

    fun concatStrings(a: String, b: String): String = a + b

    fun concatThreeStrings(a: String, b: String, c: String): String = a + b + c

    /**
     * Values outside 1 to 6 give the literal text "null".
     */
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
