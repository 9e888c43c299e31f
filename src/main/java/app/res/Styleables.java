/*
 * Holds attribute arrays for reading layout attributes from XML.
 */
package app.res;

public final class Styleables {
    private Styleables() {
    }

    /** The layout attributes that ToolbarLayoutParams reads: index 0 is android:layout_gravity. */
    public static final int[] layoutAttrs = {android.R.attr.layout_gravity};
}
