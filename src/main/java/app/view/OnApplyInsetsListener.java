/*
 * Declares an insets callback that works on wrapped insets and returns what it leaves for other
 * views.
 */
package app.view;

import android.view.View;

public interface OnApplyInsetsListener {
    WindowInsetsWrapper onApplyWindowInsets(View v, WindowInsetsWrapper insets);
}
