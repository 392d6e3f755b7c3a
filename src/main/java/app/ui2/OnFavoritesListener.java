// Host of FavoritesFragment: the activity that takes the picked favorite.
package app.ui2;

/**
 * This interface has no methods; it marks the host activity by its type alone.
 */
public interface OnFavoritesListener {
}
