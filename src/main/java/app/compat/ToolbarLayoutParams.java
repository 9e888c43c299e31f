/*
 * Pairs a no-argument click callback with margin layout params that add a gravity field. Gravity
 * is copied from params of the same type, defaults to start plus vertical centre, is 0 from
 * generic params, and is read from XML attributes.
 */
package app.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import app.res.Styleables;

public abstract class ToolbarLayoutParams {
    public static interface OnClickCallback {
        public abstract void onTriggered();
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity;

        public LayoutParams() {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public LayoutParams(LayoutParams src) {
            super(src);
            this.gravity = src.gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams src) {
            super(src);
            // Generic params carry no gravity, so 0 (no gravity) is used.
            this.gravity = 0;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray array = context.obtainStyledAttributes(attrs, Styleables.layoutAttrs);
            // Index 0 is the first attribute in the styleable array, falling back to 0 when it is
            // absent; the array is recycled once read.
            this.gravity = array.getInt(0, 0);
            array.recycle();
        }
    }
}
