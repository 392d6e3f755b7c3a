/*
 * Immutable pair of a name and a value, either of which may be null; equality and hashing both
 * compare the two fields with null-safe checks, so equal pairs always hash alike.
 */
package app.map;

import app.common.UiHelpers;

import java.util.Objects;

public final class NameValuePair {
	public final String	name;
	public final String	value;

	public NameValuePair(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final NameValuePair other = (NameValuePair) obj;
		if (!Objects.equals(name, other.name))
			return false;
		return Objects.equals(value, other.value);
	}

	@Override
	public final int hashCode() {
		// Null fields hash as 0, so a pair with both null hashes to 31 * (31 * 1 + 0) + 0 = 961.
		int result = 1;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		return 31 * result + (value == null ? 0 : value.hashCode());
	}

	@Override
	public final String toString() {
		return UiHelpers.appendTwo(new StringBuilder("NameValuePair [name=").append(name).append(", value="), value, "]");
	}
}
