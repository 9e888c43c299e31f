/*
 * Base for helpers that act on the end icon of one TextInputLayout, fixed at construction;
 * subclasses define what clear does.
 */
package app.textfield;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Works on a TextInputLayout's end icon.
 */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    public abstract void clear();
}
