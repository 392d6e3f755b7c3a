/*
 * Groups six separate raw lists, each created empty and never reassigned, with a nullable selected
 * index that starts unset.
 */
package app.route;

import java.util.ArrayList;

/**
 * Holder for six lists and an optional index.
 */
public final class PointLists {
    public final ArrayList firstList = new ArrayList();
    public final ArrayList secondList = new ArrayList();
    public final ArrayList thirdList = new ArrayList();
    public final ArrayList fourthList = new ArrayList();
    public final ArrayList fifthList = new ArrayList();
    public final ArrayList sixthList = new ArrayList();
    public Integer selectedIndex = null;
}
