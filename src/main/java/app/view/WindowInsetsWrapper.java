/*
 * Lets callers read and replace the four system-window edges, in pixels, of a platform
 * WindowInsets, while unwrap hands the same object back to platform calls.
 */
package app.view;

import android.view.WindowInsets;

/**
 * The platform's WindowInsets, read as their system window insets.
 */
public final class WindowInsetsWrapper {
    /**
     * Never null-checked; a null given to the constructor fails at the first getter.
     */
    private final WindowInsets insets;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    public WindowInsets unwrap() {
        return insets;
    }

    public int getLeft() {
        return insets.getSystemWindowInsetLeft();
    }

    public int getTop() {
        return insets.getSystemWindowInsetTop();
    }

    public int getRight() {
        return insets.getSystemWindowInsetRight();
    }

    public int getBottom() {
        return insets.getSystemWindowInsetBottom();
    }

    public WindowInsetsWrapper replace(int left, int top, int right, int bottom) {
        // WindowInsets is immutable, so this wraps a changed copy and leaves this wrapper as it
        // was.
        return new WindowInsetsWrapper(insets.replaceSystemWindowInsets(left, top, right, bottom));
    }
}
