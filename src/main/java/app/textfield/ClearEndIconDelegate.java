/*
 * An end-icon delegate whose clear step removes the text input layout's end icon click listener,
 * drawable and content description by setting each to null.
 */
package app.textfield;

import com.google.android.material.textfield.TextInputLayout;

public final class ClearEndIconDelegate extends EndIconDelegate {
    public ClearEndIconDelegate(TextInputLayout previous) {
        super(previous);
    }

    @Override
    public final void clear() {
        this.textInputLayout.setEndIconOnClickListener(null);
        this.textInputLayout.setEndIconDrawable(null);
        this.textInputLayout.setEndIconContentDescription(null);
    }
}
