// Splits lengths stored in small units into their large and small parts.
package app.units;

public final class DistanceUtils {
    private DistanceUtils() {
    }

    /** 425 centimeters give {4, 25}. */
    public static int[] splitMetersCentimeters(int centimeters) {
        // Negative input makes both parts negative: -425 gives {-4, -25}.
        return new int[]{centimeters / 100, centimeters % 100};
    }

    /** 75 inches give {6, 3}. */
    public static int[] splitFeetInches(int inches) {
        return new int[]{inches / 12, inches % 12};
    }
}
