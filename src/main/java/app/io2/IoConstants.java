/*
 * Holds the package constant UNSET_VALUE, which is zero.
 */
package app.io2;

public abstract class IoConstants {

    public static final int UNSET_VALUE = 0;

    private static final double PRIORITY = Math.pow(10, 6);

}
