/*
 * Declares a final ViewBase subclass that adds no members of its own.
 */
package app.ui.view;

import app.widget.ViewBase;

public final class ViewStyleB extends ViewBase {
}
