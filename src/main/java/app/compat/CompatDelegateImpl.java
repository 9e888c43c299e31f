/*
 * Hooks the window's decor view up to WindowInsetsListener. prepare picks the decor as subDecor,
 * and create, which needs prepare done first, reads the action-mode overlay feature. create then
 * installs a listener that wraps each platform insets object, lets WindowInsetsListener work on
 * the wrapper and unwraps its answer.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.view.WindowInsetsWrapper;

/**
 * The activity's compat delegate: the window's decor is its sub-decor, and the window insets pass
 * through WindowInsetsListener to the action-mode view, its status guard and the content.
 */
public final class CompatDelegateImpl extends CompatDelegate {
    public final Context context;
    private final Activity activity;
    public ViewGroup subDecor;
    public View actionModeView;
    public View statusGuard;
    public boolean overlayActionMode;
    public Rect baseInsetsRect;
    public Rect localInsetsRect;

    CompatDelegateImpl(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public void prepare() {
        subDecor = (ViewGroup) activity.getWindow().getDecorView();
    }

    @Override
    public void create() {
        // Read once here, so a later change to the window feature is seen only if this field is
        // set again.
        overlayActionMode = activity.getWindow().hasFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        final WindowInsetsListener listener = new WindowInsetsListener(this);
        subDecor.setOnApplyWindowInsetsListener(
                (v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsWrapper(insets)).unwrap());
    }
}
