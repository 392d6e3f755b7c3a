/*
 * Billing error with its response code; -1 marks a disconnected service.
 */
package app.map;

public final class BillingException extends Exception {
	public final int responseCode;

	public BillingException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}
}
