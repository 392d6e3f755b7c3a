// Host of EditFavoriteFragment: the activity told when the edited favorite changes or is saved.
package app.ui2;

/**
 * This interface has no methods; it marks the host activity by its type alone.
 */
public interface OnEditFavoriteListener {
}
