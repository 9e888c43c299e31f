/*
 * Bridges views and WindowInsetsWrapper: it reads a view's root insets and runs a view's own
 * insets handling on wrapped insets.
 */
package app.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewHelper {
    private ViewHelper() {
    }

    public static final class RootInsets {
        private RootInsets() {
        }

        /** The insets dispatched to the view's window, or null when it has none. */
        public static WindowInsetsWrapper of(View view) {
            // Null while the view is not attached to a window.
            WindowInsets insets = view.getRootWindowInsets();
            return insets == null ? null : new WindowInsetsWrapper(insets);
        }
    }

    /** The view applies the insets itself and gives back what is left of them. */
    public static WindowInsetsWrapper applyInsets(View view, WindowInsetsWrapper insets) {
        // Only the view's own onApplyWindowInsets runs, not dispatch, so its children are not
        // reached.
        return new WindowInsetsWrapper(view.onApplyWindowInsets(insets.unwrap()));
    }
}
