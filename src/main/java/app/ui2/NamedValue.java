/*
 * Pairs a fixed label with a value that callers can change later.
 */
package app.ui2;

public final class NamedValue {

    public final String label;
    public double value;

    public NamedValue(String label, double value) {

        this.label = label;
        this.value = value;
    }
}
