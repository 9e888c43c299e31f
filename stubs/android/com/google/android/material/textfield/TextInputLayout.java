package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Stand-in for material's TextInputLayout (the served one needs the real appcompat): a layout
 * whose end icon is an ImageButton, with the three end-icon setters the app calls.
 */
public class TextInputLayout extends LinearLayout {
    private final ImageButton endIcon;

    /**
     * Only a Context constructor, unlike material's TextInputLayout, which also takes an
     * AttributeSet.
     */
    public TextInputLayout(Context context) {
        super(context);
        endIcon = new ImageButton(context);
        addView(endIcon);
    }

    public void setEndIconOnClickListener(View.OnClickListener listener) {
        endIcon.setOnClickListener(listener);
    }

    public void setEndIconDrawable(Drawable drawable) {
        endIcon.setImageDrawable(drawable);
    }

    public void setEndIconContentDescription(CharSequence description) {
        endIcon.setContentDescription(description);
    }
}
