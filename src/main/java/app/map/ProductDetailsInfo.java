/*
 * Immutable value holding one product's id, type, formatted price, price in micros as text,
 * currency, title, description, raw JSON and, on the product-details path, the ProductDetails
 * object. Entries built from SkuDetails leave productDetails null; launchBillingFlow reads
 * originalJson on that path and productDetails on the other. Equality and hashing cover all nine
 * fields, nulls included.
 */
package app.map;

import com.android.billingclient.api.ProductDetails;

/**
 * Holds all the data for the @ProductDetails (Skus) details
 */
public final class ProductDetailsInfo {
	public final String productId;
	public final String type;
	public final String price;
	/**
	 * Kept as text: ResponseListener stores Long.toString of the micros, so a price of 1.99
	 * arrives as 1990000.
	 */
	public final String priceAmountMicros;
	public final String priceCurrencyCode;
	public final String title;
	public final String description;
	/**
	 * Null when the toString() pattern fails to match on the product-details path.
	 */
	public final String originalJson;
	public final ProductDetails productDetails;

	public ProductDetailsInfo(String productId, String type, String price, String priceAmountMicros, String priceCurrencyCode, String title, String description, String originalJSON, ProductDetails productDetails) {
		this.productId = productId;
		this.type = type;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
		this.title = title;
		this.description = description;
		this.originalJson = originalJSON;
		this.productDetails = productDetails;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProductDetailsInfo that = (ProductDetailsInfo) o;

		// Each field is compared null-safely: two nulls match, a null and a value do not.
		if (productId != null ? !productId.equals(that.productId) : that.productId != null) return false;
		if (type != null ? !type.equals(that.type) : that.type != null) return false;
		if (price != null ? !price.equals(that.price) : that.price != null) return false;
		if (priceAmountMicros != null ? !priceAmountMicros.equals(that.priceAmountMicros) : that.priceAmountMicros != null)
			return false;
		if (priceCurrencyCode != null ? !priceCurrencyCode.equals(that.priceCurrencyCode) : that.priceCurrencyCode != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null) return false;
		if (description != null ? !description.equals(that.description) : that.description != null)
			return false;
		if (originalJson != null ? !originalJson.equals(that.originalJson) : that.originalJson != null)
			return false;
		return productDetails != null ? productDetails.equals(that.productDetails) : that.productDetails == null;

	}

	@Override
	public int hashCode() {
		// The 31-multiplier chain covers the same fields equals compares, so equal objects hash
		// alike; a null field adds 0, so an all-null instance hashes to 0.
		int result = productId != null ? productId.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (price != null ? price.hashCode() : 0);
		result = 31 * result + (priceAmountMicros != null ? priceAmountMicros.hashCode() : 0);
		result = 31 * result + (priceCurrencyCode != null ? priceCurrencyCode.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (originalJson != null ? originalJson.hashCode() : 0);
		result = 31 * result + (productDetails != null ? productDetails.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Prints every field, including the full raw JSON and the nested ProductDetails text.
		return "ProductDetails{" +
				"productId='" + productId + '\'' +
				", type='" + type + '\'' +
				", price='" + price + '\'' +
				", priceAmountMicros='" + priceAmountMicros + '\'' +
				", priceCurrencyCode='" + priceCurrencyCode + '\'' +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				", originalJSON='" + originalJson + '\'' +
				", productDetails=" + productDetails +
				'}';
	}
}
