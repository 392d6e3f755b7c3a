/*
 * Immutable, serializable value holding a token string and an optional expiration time in
 * milliseconds. Equality and hash code use both fields, so two tokens with the same value but
 * different expirations are unequal.
 */
package app.map;

import androidx.annotation.NonNull;

import java.util.Objects;

import java.io.Serializable;

public final class AccessToken implements Serializable {

    public final String tokenValue;
    public final Long expirationTimeMillis;

    public AccessToken(String tokenValue, Long expirationTimeMillis) {
        this.tokenValue = tokenValue;
        this.expirationTimeMillis = expirationTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessToken other = (AccessToken) o;
        // Objects.equals lets a null expiration match only another null expiration.
        return tokenValue.equals(other.tokenValue) && Objects.equals(expirationTimeMillis, other.expirationTimeMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tokenValue, expirationTimeMillis);
    }

    @NonNull
    @Override
    public String toString() {
        return "TTAccessToken{" +
                "tokenValue='" + tokenValue + '\'' +
                ", expirationTimeMillis=" + expirationTimeMillis +
                '}';
    }

}
