/*
 * Empty interface; PlaceViewHolder casts a value of this type to ItinerariesActivity.
 */
package app.ui2;

public interface Selectable {
}
