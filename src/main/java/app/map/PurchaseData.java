/*
 * Copies a billing Purchase into an immutable value that can be written to and rebuilt from a
 * Parcel. One constructor reads a Purchase and takes product ids from either the newer product
 * list or the older SKU list, as the caller chooses; the other rebuilds an instance from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order, and product ids travel
 * as a JSON array string. Equality and hashing compare every field.
 */
package app.map;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.parcel.ParcelCreator;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase data wrapper
 */
public final class PurchaseData implements Parcelable {
	public final boolean acknowledged;
	public final boolean autoRenewing;
	public final String orderId;
	public final String packageName;
	/**
	 * Raw list of product id strings; which billing call filled it depends on useNewItemList.
	 */
	public final ArrayList productIds;
	public final long purchaseTime;
	public final int purchaseState;
	public final String developerPayload;
	public final String purchaseToken;
	public final String obfuscatedAccountId;
	public final String obfuscatedProfileId;
	public final String purchaseData;
	public final String signature;

	/**
	 * BillingManager passes logAndCheckReady() and ResponseListener passes true or false by query
	 * kind, so the flag follows product-details support.
	 */
	public PurchaseData(Purchase purchase, boolean useNewItemList) {
		this.acknowledged = purchase.isAcknowledged();
		this.autoRenewing = purchase.isAutoRenewing();
		String orderId = purchase.getOrderId();
		// TextUtils.isEmpty treats null and the empty string alike, so both become null and equals
		// cannot tell them apart.
		this.orderId = TextUtils.isEmpty(orderId) ? null : orderId;
		this.packageName = purchase.getPackageName();

		if (useNewItemList) {
			this.productIds = (ArrayList) purchase.getProducts();
		} else {
			this.productIds = purchase.getSkus();
		}

		this.purchaseTime = purchase.getPurchaseTime();
		this.purchaseState = purchase.getPurchaseState();
		this.developerPayload = purchase.getDeveloperPayload();
		this.purchaseToken = purchase.getPurchaseToken();

		AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

		if (accountIdentifiers != null) {
			this.obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
			this.obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
		} else {
			this.obfuscatedAccountId = null;
			this.obfuscatedProfileId = null;
		}
		// The raw purchase JSON and its signature are kept exactly as the library returns them.
		this.purchaseData = purchase.getOriginalJson();
		this.signature = purchase.getSignature();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PurchaseData that = (PurchaseData) o;

		if (acknowledged != that.acknowledged) return false;
		if (autoRenewing != that.autoRenewing) return false;
		if (purchaseTime != that.purchaseTime) return false;
		if (purchaseState != that.purchaseState) return false;
		if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
		if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
			return false;
		if (productIds != null ? !productIds.equals(that.productIds) : that.productIds != null)
			return false;
		if (developerPayload != null ? !developerPayload.equals(that.developerPayload) : that.developerPayload != null)
			return false;
		if (purchaseToken != null ? !purchaseToken.equals(that.purchaseToken) : that.purchaseToken != null)
			return false;
		if (obfuscatedAccountId != null ? !obfuscatedAccountId.equals(that.obfuscatedAccountId) : that.obfuscatedAccountId != null)
			return false;
		if (obfuscatedProfileId != null ? !obfuscatedProfileId.equals(that.obfuscatedProfileId) : that.obfuscatedProfileId != null)
			return false;
		if (purchaseData != null ? !purchaseData.equals(that.purchaseData) : that.purchaseData != null)
			return false;
		return signature != null ? signature.equals(that.signature) : that.signature == null;

	}

	@Override
	public int hashCode() {
		// Booleans count as 1 or 0, and the long purchaseTime is folded into an int by XOR of its
		// halves: 1L << 32 gives 1 ^ 0 = 1.
		int result = (acknowledged ? 1 : 0);
		result = 31 * result + (autoRenewing ? 1 : 0);
		result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
		result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
		result = 31 * result + (productIds != null ? productIds.hashCode() : 0);
		result = 31 * result + (int) (purchaseTime ^ (purchaseTime >>> 32));
		result = 31 * result + purchaseState;
		result = 31 * result + (developerPayload != null ? developerPayload.hashCode() : 0);
		result = 31 * result + (purchaseToken != null ? purchaseToken.hashCode() : 0);
		result = 31 * result + (obfuscatedAccountId != null ? obfuscatedAccountId.hashCode() : 0);
		result = 31 * result + (obfuscatedProfileId != null ? obfuscatedProfileId.hashCode() : 0);
		result = 31 * result + (purchaseData != null ? purchaseData.hashCode() : 0);
		result = 31 * result + (signature != null ? signature.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "PurchaseData{" +
				"acknowledged=" + acknowledged +
				", autoRenewing=" + autoRenewing +
				", orderId='" + orderId + '\'' +
				", packageName='" + packageName + '\'' +
				", productId='" + productIds.toString() + '\'' +
				", purchaseTime=" + purchaseTime +
				", purchaseState=" + purchaseState +
				", developerPayload='" + developerPayload + '\'' +
				", purchaseToken='" + purchaseToken + '\'' +
				", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
				", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
				", purchaseData='" + purchaseData + '\'' +
				", signature='" + signature + '\'' +
				'}';
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the format: the Parcel constructor must read the same fields in the
		// same order, or every later field is misread.
		dest.writeByte(acknowledged ? (byte) 1 : (byte) 0);
		dest.writeByte(autoRenewing ? (byte) 1 : (byte) 0);
		dest.writeString(orderId);
		dest.writeString(packageName);
		// product ids are written as a JSON array string
		dest.writeString(new JSONArray(productIds).toString());
		dest.writeLong(purchaseTime);
		dest.writeInt(purchaseState);
		dest.writeString(developerPayload);
		dest.writeString(purchaseToken);
		dest.writeString(obfuscatedAccountId);
		dest.writeString(obfuscatedProfileId);
		dest.writeString(purchaseData);
		dest.writeString(signature);
	}

	/**
	 * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
	 */
	public static final Creator<PurchaseData> CREATOR = new ParcelCreator(15);

	public PurchaseData(Parcel in) {
		// Any non-zero byte reads back as true, matching the 1 or 0 written.
		acknowledged = in.readByte() != 0;
		autoRenewing = in.readByte() != 0;
		orderId = in.readString();
		packageName = in.readString();
		productIds = new ArrayList<>();
		// product ids are read back from a JSON array string
		String productIdsJSON = in.readString();
		try {
			// [a, b] was written as ["a","b"]; malformed JSON is swallowed, leaving whatever ids
			// were added before it, possibly none.
			JSONArray array = new JSONArray(productIdsJSON);
			for (int i = 0; i < array.length(); ++i) {
				productIds.add(array.getString(i));
			}
		} catch (JSONException ignored) {
		}

		// The remaining reads resume in write order right after the ids string.
		purchaseTime = in.readLong();
		purchaseState = in.readInt();
		developerPayload = in.readString();
		purchaseToken = in.readString();
		obfuscatedAccountId = in.readString();
		obfuscatedProfileId = in.readString();
		purchaseData = in.readString();
		signature = in.readString();
	}
}
