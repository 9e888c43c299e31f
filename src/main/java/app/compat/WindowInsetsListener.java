/*
 * Applies window insets to the sub-decor while an action mode bar is in use. The bar's top, left
 * and right margins follow the insets after the sub-decor has adjusted them. A full-width status
 * guard view is created or resized to cover the bar's top margin and is coloured for light or dark
 * status icons. Unless action mode overlays the content, the top inset passed on is zeroed while
 * the guard shows, so content is not pushed down a second time. The rects, the guard and the bar
 * all live on the shared delegate.
 */
package app.compat;

import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ViewUtils;

import com.habxbit.launcher.R;

import java.lang.reflect.Method;

import app.view.OnApplyInsetsListener;
import app.view.ViewHelper;
import app.view.WindowInsetsWrapper;

public final class WindowInsetsListener implements OnApplyInsetsListener {
    private final CompatDelegateImpl delegate;

    public WindowInsetsListener(CompatDelegateImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View v, WindowInsetsWrapper insets) {
        // The incoming top is kept so the insets are only rebuilt if the top handed on differs
        // from it.
        int systemWindowInsetTop = insets.getTop();
        int contentTopInset = insets.getTop();
        boolean showStatusGuard = false;
        // Margins can only be written when the bar uses margin layout params; otherwise just the
        // guard's visibility and the returned insets are handled.
        if(delegate.actionModeView != null && delegate.actionModeView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) delegate.actionModeView.getLayoutParams();
            boolean marginsChanged = false;
            if(delegate.actionModeView.isShown()) {
                // Both rects are allocated once and reused on later calls.
                if(delegate.baseInsetsRect == null) {
                    delegate.baseInsetsRect = new Rect();
                    delegate.localInsetsRect = new Rect();
                }
                Rect baseContentInsets = delegate.baseInsetsRect;
                Rect localInsets = delegate.localInsetsRect;
                baseContentInsets.set(insets.getLeft(), insets.getTop(), insets.getRight(), insets.getBottom());
                ViewGroup subDecor = delegate.subDecor;
                // When the method is unavailable, the raw insets stay in baseContentInsets and are
                // used as they are.
                Method m = ViewUtils.sComputeFitSystemWindowsMethod;
                if(m != null) {
                    try {
                        // Lets the sub-decor adjust baseContentInsets in place and write its own
                        // share into localInsets.
                        m.invoke(subDecor, new Object[] {baseContentInsets, localInsets});
                    } catch(Exception e) {
                        Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
                    }
                }

                int newTop = baseContentInsets.top;
                int newLeft = baseContentInsets.left;
                int newRight = baseContentInsets.right;
                // Root insets give the guard's side margins; with no root insets the guard spans
                // the full width.
                WindowInsetsWrapper rootInsets = ViewHelper.RootInsets.of(delegate.subDecor);
                int leftInset = rootInsets == null ? 0 : rootInsets.getLeft();
                int rightInset = rootInsets == null ? 0 : rootInsets.getRight();
                // Margins are written only when one differs, so an unchanged bar does not trigger
                // a new layout.
                if(lp.topMargin != newTop || lp.leftMargin != newLeft || lp.rightMargin != newRight) {
                    marginsChanged = true;
                    lp.topMargin = newTop;
                    lp.leftMargin = newLeft;
                    lp.rightMargin = newRight;
                }

                // The guard is created the first time there is a top inset. It spans full width
                // and is as tall as the bar's top margin, pinned top-left.
                if(newTop > 0 && delegate.statusGuard == null) {
                    delegate.statusGuard = new View(delegate.context);
                    // It starts GONE; its final visibility is set once at the end of this method.
                    delegate.statusGuard.setVisibility(View.GONE);
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, lp.topMargin, Gravity.TOP | Gravity.LEFT);
                    p.leftMargin = leftInset;
                    p.rightMargin = rightInset;
                    delegate.subDecor.addView(delegate.statusGuard, -1, p);
                } else if(delegate.statusGuard != null) {
                    ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) delegate.statusGuard.getLayoutParams();
                    // The guard tracks the bar's top margin; for example, a top margin moving from
                    // 63 to 72 resizes the guard to 72 high.
                    if(lp2.height != lp.topMargin || lp2.leftMargin != leftInset || lp2.rightMargin != rightInset) {
                        lp2.height = lp.topMargin;
                        lp2.leftMargin = leftInset;
                        lp2.rightMargin = rightInset;
                        delegate.statusGuard.setLayoutParams(lp2);
                    }
                }

                // Once a guard exists, it is shown whenever the bar shows, even with a top inset
                // of 0, when its height becomes 0.
                if(delegate.statusGuard != null) {
                    showStatusGuard = true;
                }

                // The colour is chosen only while the guard is not yet VISIBLE, matching light or
                // dark status bar icons.
                if(showStatusGuard && delegate.statusGuard.getVisibility() != View.VISIBLE) {
                    View view = delegate.statusGuard;
                    boolean lightStatusBar = (view.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
                    int colorRes;
                    if(lightStatusBar) {
                        colorRes = R.color.abc_decor_view_status_guard_light;
                    } else {
                        colorRes = R.color.abc_decor_view_status_guard;
                    }
                    view.setBackgroundColor(delegate.context.getColor(colorRes));
                }

                if(!delegate.overlayActionMode && showStatusGuard) {
                    contentTopInset = 0;
                }
            } else if(lp.topMargin != 0) {
                marginsChanged = true;
                lp.topMargin = 0;
            }

            if(marginsChanged) {
                delegate.actionModeView.setLayoutParams(lp);
            }
        }

        // This runs even when there is no bar, so a guard left from an earlier call is hidden
        // then.
        if(delegate.statusGuard != null) {
            delegate.statusGuard.setVisibility(showStatusGuard ? View.VISIBLE : View.GONE);
        }

        if(systemWindowInsetTop != contentTopInset) {
            insets = insets.replace(insets.getLeft(), contentTopInset, insets.getRight(), insets.getBottom());
        }

        // Passes the possibly trimmed insets to ViewHelper.applyInsets for v and returns its
        // result.
        return ViewHelper.applyInsets(v, insets);
    }
}
