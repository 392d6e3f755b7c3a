/*
 * Empty interface that declares no methods or fields.
 */
package app.ui2;

public interface Marker2 {
}
