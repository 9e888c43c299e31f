/*
 * Runs Robolectric checks on the compat pieces: the delegate's setup and saved-state consumption,
 * insets reaching the action-mode view and status guard, and toolbar layout gravity. It also
 * checks clearing a text field's end icon, a null argument failing at once, and Result's toString.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.c0_2$h;

import com.caldaria.launcher.ui.login.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import app.compat.CompatDelegateImpl;
import app.compat.ToolbarLayoutParams;
import app.textfield.ClearEndIconDelegate;
import app.update.Result;
import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class CompatPiecesTest {
    private Context context;

    @Before
    public void setUp() {
        // Installed before any activity is built.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void callbackPreparesDelegateAndConsumesAppcompatState() {
        // The appcompat key is consumed while the activity is created; the other key is left for
        // later.
        Bundle saved = new Bundle();
        saved.putBundle("androidx:appcompat", new Bundle());
        saved.putBundle("other", new Bundle());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup(saved).get();

        CompatDelegateImpl delegate = activity.getDelegate();
        // prepare ran during create, so subDecor is the window's own decor view.
        assertSame(activity.getWindow().getDecorView(), delegate.subDecor);
        assertNull(activity.savedStateController.registry.consumeRestoredState("androidx:appcompat"));
        assertNotNull(activity.savedStateController.registry.consumeRestoredState("other"));
        assertNull("handed out once", activity.savedStateController.registry.consumeRestoredState("other"));
    }

    @Test
    public void windowInsetsReachActionModeViewGuardAndContent() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The content lays out behind the status bar, so the decor hands the insets on.
        activity.getWindow().setDecorFitsSystemWindows(false);
        CompatDelegateImpl delegate = activity.getDelegate();
        final int[] passedTop = {-1};
        View mode = new View(activity) {
            @Override
            public WindowInsets onApplyWindowInsets(WindowInsets insets) {
                passedTop[0] = insets.getSystemWindowInsetTop();
                return super.onApplyWindowInsets(insets);
            }
        };
        // Full width and 100 high; its top margin is then set by the insets pass.
        delegate.subDecor.addView(mode, new FrameLayout.LayoutParams(-1, 100));
        delegate.actionModeView = mode;
        // A 63 px inset on the top edge only.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 63, 0, 0)).build();

        delegate.subDecor.dispatchApplyWindowInsets(insets);
        // Not overlaid: the action-mode view is pushed down by 63, the guard fills that band, and
        // the content below receives a top of 0.
        assertEquals(63, ((ViewGroup.MarginLayoutParams) mode.getLayoutParams()).topMargin);
        assertEquals(View.VISIBLE, delegate.statusGuard.getVisibility());
        assertEquals(63, delegate.statusGuard.getLayoutParams().height);
        assertEquals("the guard takes the top", 0, passedTop[0]);

        // Set directly because create reads the window feature only once.
        delegate.overlayActionMode = true;
        delegate.subDecor.dispatchApplyWindowInsets(insets);
        // When overlaid, the top inset passes through to the content unchanged.
        assertEquals("overlaid content keeps it", 63, passedTop[0]);

        mode.setVisibility(View.GONE);
        delegate.subDecor.dispatchApplyWindowInsets(insets);
        // A gone action-mode view takes no margin and hides the guard.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) mode.getLayoutParams()).topMargin);
        assertEquals(View.GONE, delegate.statusGuard.getVisibility());
    }

    @Test
    public void toolbarLayoutParamsGravity() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.layout_gravity, "bottom|end").build();
        ToolbarLayoutParams.LayoutParams fromXml = new ToolbarLayoutParams.LayoutParams(context, attrs);
        // bottom|end is read through the layout_gravity entry in Styleables and survives a copy.
        assertEquals(Gravity.BOTTOM | Gravity.END, fromXml.gravity);
        assertEquals(Gravity.BOTTOM | Gravity.END, new ToolbarLayoutParams.LayoutParams(fromXml).gravity);

        ViewGroup.LayoutParams generic = new ViewGroup.LayoutParams(40, 20);
        ToolbarLayoutParams.LayoutParams copied = new ToolbarLayoutParams.LayoutParams(generic);
        // Plain ViewGroup params carry no gravity, so the copy has 0 while keeping the size.
        assertEquals(0, copied.gravity);
        assertEquals(40, copied.width);
        // The no-argument constructor defaults to start with vertical centring.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, new ToolbarLayoutParams.LayoutParams().gravity);
    }

    @Test
    public void clearRemovesEndIcon() {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setEndIconOnClickListener(v -> { });
        layout.setEndIconDrawable(new ColorDrawable(0xff000000));
        layout.setEndIconContentDescription("clear");

        new ClearEndIconDelegate(layout).clear();
        // The test takes the layout's first child as the end-icon button.
        ImageButton icon = (ImageButton) layout.getChildAt(0);
        // clear removes the drawable, the click listener and the content description alike.
        assertNull(icon.getDrawable());
        assertFalse(icon.hasOnClickListeners());
        assertNull(icon.getContentDescription());
    }

    @Test
    public void nullCapturedCallbackFailsAtOnce() {
        // A non-null argument must not throw, while d on one built with null must throw
        // NullPointerException right away.
        new c0_2$h(new androidx.fragment.app.n_2() { }).d();
        try {
            new c0_2$h(null).d();
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void resultToString() {
        // toString follows the Name[field=value] form.
        assertEquals("Success[data=token]", new Result.Success<>("token").toString());
        assertEquals("Error[exception=java.io.IOException: no answer]", new Result.Error(new IOException("no answer")).toString());
    }
}
