package app.account;

// Account identifiers kept in preferences: an account name is stored only as its hash.

import app.util.Checksums;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class AccountIds {
	private AccountIds() {
	}

	public static String hashName(String accountName) {
		return Checksums.hash(accountName);
	}
}
