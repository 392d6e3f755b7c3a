package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
/* Left out of the build: library saved states whose classes or fields are package-private.
import androidx.fragment.app.X_2
import androidx.fragment.app.b0_2
import androidx.fragment.app.e0
import androidx.recyclerview.widget.U0_2
import androidx.recyclerview.widget.V0_2
*/
import androidx.versionedparcelable.ParcelImpl
/* Left out of the build: library saved states whose classes or fields are package-private.
import app.badge.BadgeSavedState
*/
import app.map.PurchaseData
import app.preference.dialog.SavedState
import app.preference.dialog.SavedTextState
import app.route.AccountInfo
import app.route.AlertNotificationResult
import app.route.GradeInfo
import app.route.Placemark
import app.route.RouteLeg
import app.route.StringListParcel
/* Left out of the build: library saved states whose classes or fields are package-private.
import app.state.NullableIntSavedState
import app.view.IntSavedState
*/
import com.google.android.material.datepicker.DateValidatorPointForward
/* Left out of the build: library saved states whose classes or fields are package-private.
import com.google.android.material.datepicker.p_2
*/
import com.albetia.route_lib.model.EldStatusInfo
import java.util.Locale

/** Parcelable creator shared by several types; [kind] picks the type. */
class ParcelCreator<T>(@JvmField val kind: Int) : Parcelable.Creator<T> {

    /**
     * Each branch reads fields in the exact order its writer wrote them; reordering, adding or
     * skipping a read shifts every later value.
     */
    override fun createFromParcel(parcel: Parcel): T = when (kind) {
/* Left out of the build: library saved states whose classes or fields are package-private.
        // The defaults set first are overwritten by the parcel reads that follow; only fields
        // never read keep them.
        0 -> FlexLayoutParams(0, 0).also {
            it.order = 1
            it.flexGrow = 0.0f
            it.flexShrink = 1.0f
            it.alignSelf = -1
            it.flexBasisPercent = -1.0f
            it.minWidth = -1
            it.minHeight = -1
            // 16777215 is 0xFFFFFF, the largest value a 24-bit field holds, used as the unbounded
            // maximum.
            it.maxWidth = 16777215
            it.maxHeight = 16777215
            it.order = parcel.readInt()
            it.flexGrow = parcel.readFloat()
            it.flexShrink = parcel.readFloat()
            it.alignSelf = parcel.readInt()
            it.flexBasisPercent = parcel.readFloat()
            it.minWidth = parcel.readInt()
            it.minHeight = parcel.readInt()
            it.maxWidth = parcel.readInt()
            it.maxHeight = parcel.readInt()
            // Booleans travel as one byte, and any nonzero byte reads as true.
            it.wrapBefore = parcel.readByte() != 0.toByte()
            it.bottomMargin = parcel.readInt()
            it.leftMargin = parcel.readInt()
            it.rightMargin = parcel.readInt()
            it.topMargin = parcel.readInt()
            it.height = parcel.readInt()
            it.width = parcel.readInt()
        }
        // Unlike kind 0, this layout carries no order field, so reading starts at flexGrow.
        1 -> FlexItemLayoutParams(-2, -2).also {
            it.flexGrow = 0.0f
            it.flexShrink = 1.0f
            it.alignSelf = -1
            it.flexBasisPercent = -1.0f
            it.maxWidth = 16777215
            it.maxHeight = 16777215
            it.flexGrow = parcel.readFloat()
            it.flexShrink = parcel.readFloat()
            it.alignSelf = parcel.readInt()
            it.flexBasisPercent = parcel.readFloat()
            it.minWidth = parcel.readInt()
            it.minHeight = parcel.readInt()
            it.maxWidth = parcel.readInt()
            it.maxHeight = parcel.readInt()
            it.wrapBefore = parcel.readByte() != 0.toByte()
            it.bottomMargin = parcel.readInt()
            it.leftMargin = parcel.readInt()
            it.rightMargin = parcel.readInt()
            it.topMargin = parcel.readInt()
            it.height = parcel.readInt()
            it.width = parcel.readInt()
        }
        // The three p_2 values and the d_2 value are read in start, end, openAt, validator order,
        // but the constructor takes validator before openAt.
        18 -> {
            val start = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
            val end = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
            val openAt = parcel.readParcelable<p_2>(p_2::class.java.classLoader)
            val validator = parcel.readParcelable<com.google.android.material.datepicker.d_2>(
                com.google.android.material.datepicker.d_2::class.java.classLoader
            )
            val firstDayOfWeek = parcel.readInt()
            com.google.android.material.datepicker.b_2(start, end, validator, openAt, firstDayOfWeek)
        }
*/
        19 -> DateValidatorPointForward.from(parcel.readLong())
/* Left out of the build: library saved states whose classes or fields are package-private.
        3 -> BadgeSavedState(0).also {
            it.alpha = 255
            it.number = -2
            it.maxCharacterCount = -2
            it.maxNumber = -2
            it.visible = true
            it.badgeResId = parcel.readInt()
            // Nullable Ints travel as serializables so that null can be told apart from a value;
            // the cast fails if another type was written.
            it.backgroundColor = parcel.readSerializable() as Int?
            it.badgeTextColor = parcel.readSerializable() as Int?
            it.badgeTextAppearanceResId = parcel.readSerializable() as Int?
            it.badgeShapeAppearanceResId = parcel.readSerializable() as Int?
            it.badgeShapeAppearanceOverlayResId = parcel.readSerializable() as Int?
            it.badgeWithTextShapeAppearanceResId = parcel.readSerializable() as Int?
            it.badgeWithTextShapeAppearanceOverlayResId = parcel.readSerializable() as Int?
            it.alpha = parcel.readInt()
            // Text, contentDescriptionForText and contentDescriptionNumberless may be null.
            it.text = parcel.readString()
            it.number = parcel.readInt()
            it.maxCharacterCount = parcel.readInt()
            it.maxNumber = parcel.readInt()
            it.contentDescriptionForText = parcel.readString()
            it.contentDescriptionNumberless = parcel.readString()
            it.contentDescriptionQuantityStrings = parcel.readInt()
            it.badgeGravity = parcel.readSerializable() as Int?
            it.badgeHorizontalPadding = parcel.readSerializable() as Int?
            it.badgeVerticalPadding = parcel.readSerializable() as Int?
            it.horizontalOffsetWithoutText = parcel.readSerializable() as Int?
            it.verticalOffsetWithoutText = parcel.readSerializable() as Int?
            it.horizontalOffsetWithText = parcel.readSerializable() as Int?
            it.verticalOffsetWithText = parcel.readSerializable() as Int?
            it.largeFontVerticalOffsetAdjustment = parcel.readSerializable() as Int?
            it.additionalHorizontalOffset = parcel.readSerializable() as Int?
            it.additionalVerticalOffset = parcel.readSerializable() as Int?
            it.visible = parcel.readSerializable() as Boolean?
            it.numberLocale = parcel.readSerializable() as Locale?
            it.autoAdjustToWithinGrandparentBounds = parcel.readSerializable() as Boolean?
        }
        // Kind 2 carries exactly two ints, size then count.
        2 -> AutoSyncListener().also {
            it.size = parcel.readInt()
            it.count = parcel.readInt()
        }
        13 -> U0_2().also {
            it.d = parcel.readInt()
            it.e = parcel.readInt()
            it.g = parcel.readInt() == 1
            // A count of zero or less leaves f unset, so no array is allocated for an empty list.
            val n = parcel.readInt()
            if (n > 0) {
                it.f = IntArray(n)
                parcel.readIntArray(it.f)
            }
        }
        14 -> V0_2().also {
            it.d = parcel.readInt()
            it.e = parcel.readInt()
            // The count is kept in f even when it is zero or negative, while g is only set for a
            // positive count.
            val n = parcel.readInt()
            it.f = n
            if (n > 0) {
                it.g = IntArray(n)
                parcel.readIntArray(it.g)
            }
            // A second count and array, i, follow the first with the same rule.
            val n1 = parcel.readInt()
            it.h = n1
            if (n1 > 0) {
                it.i = IntArray(n1)
                parcel.readIntArray(it.i)
            }
            it.k = parcel.readInt() == 1
            it.l = parcel.readInt() == 1
            it.m = parcel.readInt() == 1
            // The list is read last, using U0_2's class loader for its elements.
            it.j = parcel.readArrayList(U0_2::class.java.classLoader)
        }
        12 -> androidx.recyclerview.widget.b0_2().also {
            it.d = parcel.readInt()
            it.e = parcel.readInt()
            it.f = parcel.readInt() == 1
        }
        11 -> e0(parcel)
*/
        4 -> ParcelImpl.CREATOR.createFromParcel(parcel)
        16 -> SavedTextState(parcel)
        17 -> SavedState(parcel)
        15 -> PurchaseData(parcel)
/* Left out of the build: library saved states whose classes or fields are package-private.
        // The constructor reads its own fields first, then the nullable value is read with
        // readValue so null survives the round trip.
        5 -> NullableIntSavedState(parcel).also { it.value = parcel.readValue(NullableIntSavedState::class.java.classLoader) as Int? }
        // Here the value is a plain int, so it cannot be null.
        6 -> IntSavedState(parcel).also { it.value = parcel.readInt() }
        7 -> androidx.fragment.app.b_2(parcel)
        8 -> androidx.fragment.app.c_2(parcel)
        9 -> X_2().also { it.d = parcel.readString(); it.e = parcel.readInt() }
        // h, i and j get defaults that the parcel reads replace; a null string read leaves h null.
        10 -> b0_2().also {
            it.h = null
            it.i = ArrayList()
            it.j = ArrayList()
            it.d = parcel.createStringArrayList()
            it.e = parcel.createStringArrayList()
            it.f = parcel.createTypedArray(androidx.fragment.app.b_2.CREATOR)
            it.g = parcel.readInt()
            it.h = parcel.readString()
            it.i = parcel.createStringArrayList()
            it.j = parcel.createTypedArrayList(androidx.fragment.app.c_2.CREATOR)
            it.k = parcel.createTypedArrayList(X_2.CREATOR)
        }
        20 -> p_2.b(parcel.readInt(), parcel.readInt())
*/
        21 -> ActivityResult.CREATOR.createFromParcel(parcel)
        // The IntentSender must be present, since a null read throws here; the Intent may be null.
        22 -> IntentSenderRequest.CREATOR.createFromParcel(parcel)
        23 -> AccountInfo(parcel)
        24 -> AlertNotificationResult(parcel)
        25 -> GradeInfo(parcel)
        26 -> RouteLeg(parcel)
        27 -> Placemark(parcel)
        28 -> StringListParcel(parcel)
        else -> EldStatusInfo(parcel)
    } as T

    /**
     * Each array branch must name the same type as its createFromParcel branch, or typed array
     * reads fail with a store error.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = when (kind) {
/* Left out of the build: library saved states whose classes or fields are package-private.
        0 -> arrayOfNulls<FlexLayoutParams>(size)
        1 -> arrayOfNulls<FlexItemLayoutParams>(size)
        2 -> arrayOfNulls<AutoSyncListener?>(size)
        3 -> arrayOfNulls<BadgeSavedState?>(size)
        13 -> arrayOfNulls<U0_2?>(size)
        14 -> arrayOfNulls<V0_2?>(size)
        12 -> arrayOfNulls<androidx.recyclerview.widget.b0_2?>(size)
        11 -> arrayOfNulls<e0?>(size)
*/
        4 -> arrayOfNulls<ParcelImpl?>(size)
        16 -> arrayOfNulls<SavedTextState?>(size)
        17 -> arrayOfNulls<SavedState?>(size)
        15 -> arrayOfNulls<PurchaseData?>(size)
/* Left out of the build: library saved states whose classes or fields are package-private.
        5 -> arrayOfNulls<NullableIntSavedState?>(size)
        6 -> arrayOfNulls<IntSavedState?>(size)
        18 -> arrayOfNulls<com.google.android.material.datepicker.b_2?>(size)
*/
        19 -> arrayOfNulls<DateValidatorPointForward?>(size)
/* Left out of the build: library saved states whose classes or fields are package-private.
        7 -> arrayOfNulls<androidx.fragment.app.b_2>(size)
        8 -> arrayOfNulls<androidx.fragment.app.c_2>(size)
        9 -> arrayOfNulls<X_2?>(size)
        10 -> arrayOfNulls<b0_2?>(size)
        20 -> arrayOfNulls<p_2?>(size)
*/
        21 -> arrayOfNulls<ActivityResult?>(size)
        22 -> arrayOfNulls<IntentSenderRequest?>(size)
        23 -> arrayOfNulls<AccountInfo?>(size)
        24 -> arrayOfNulls<AlertNotificationResult?>(size)
        25 -> arrayOfNulls<GradeInfo?>(size)
        26 -> arrayOfNulls<RouteLeg?>(size)
        27 -> arrayOfNulls<Placemark?>(size)
        28 -> arrayOfNulls<StringListParcel?>(size)
        else -> arrayOfNulls<EldStatusInfo?>(size)
    } as Array<T?>

}
