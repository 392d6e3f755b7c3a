/*
 * Serves as a hash key built from two required classes and an optional third. Equality and hashing
 * both use all three fields, and a null third matches only another null third.
 */
package app.io2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public final class MultiClassKey {
    public Class first;
    public Class second;
    public Class third;

    /**
     * Leaves every field null; first and second must be set before equals or hashCode, which call
     * methods on them.
     */
    public MultiClassKey() {}

    public MultiClassKey(@NonNull Class first, @NonNull Class second, @Nullable Class third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || MultiClassKey.class != o.getClass()) return false;
        MultiClassKey that = (MultiClassKey) o;
        if (!first.equals(that.first)) return false;
        if (!second.equals(that.second)) return false;
        return Objects.equals(third, that.third);
    }

    @Override
    public int hashCode() {
        // Example: result = 31 * (31 * h(first) + h(second)) + h(third), where a null third adds
        // 0.
        int result = first.hashCode();
        result = 31 * result + second.hashCode();
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "MultiClassKey{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
