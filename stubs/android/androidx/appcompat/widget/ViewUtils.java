package androidx.appcompat.widget;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Stand-in for appcompat's ViewUtils: only the reflective handle on View's hidden
 * computeFitSystemWindows(Rect, Rect), or null where the platform lacks it.
 */
public final class ViewUtils {
    /**
     * Public here, unlike appcompat's private handle, which its computeFitSystemWindows helper
     * wraps.
     */
    public static final Method sComputeFitSystemWindowsMethod = findComputeFitSystemWindows();

    private ViewUtils() {
    }

    private static Method findComputeFitSystemWindows() {
        try {
            Method method = View.class.getDeclaredMethod("computeFitSystemWindows", Rect.class, Rect.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | RuntimeException e) {
            Log.d("ViewUtils", "Could not find method computeFitSystemWindows", e);
            return null;
        }
    }
}
