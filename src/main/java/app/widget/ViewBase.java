package app.widget;

// Base of the view style marker classes (app.ui.view.ViewStyleA/B), which add nothing and use no member of it.
public class ViewBase {
}
