/*
 * Robolectric tests that drive the login screen the way a user would: each test builds
 * LoginActivity through its full lifecycle, fills the fields, clicks or sends editor actions, and
 * then checks what came out. The outputs checked are the next started Intent, the latest
 * AlertDialog, the loading view and the encrypted preferences. setUp must run before any activity
 * or MasterKey is built, because it starts StubServer, registers the in-memory "AndroidKeyStore"
 * provider and makes Wi-Fi the active network. Two tests go below the activity and call LoginTask
 * and LoginViewModel directly, to check results the screen does not show.
 */
package com.caldaria.launcher.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.caldaria.launcher.RegisterUserActivity;
import com.caldaria.launcher.ui.launcher.LauncherActivity;
import com.habxbit.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.update.ApiClient;
import app.update.LoginTask;
import auth.LoginViewModel;
import stubs.AndroidKeyStoreStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Base URL that the register and forgot-password WebViews are expected to load; the LoginTask
     * call below spells the same host and port out literally.
     */
    private static final String SERVER = "http://127.0.0.1:8089/";
    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // MasterKey needs an "AndroidKeyStore" provider to exist; install adds it only when none
        // is registered, so calling it before every test never registers it twice.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
        // A device's Wi-Fi, as Robolectric's default network has no type name
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the field is set by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Every test starts online; noNetworkShowsUnreachableDialog clears this network only after
        // its activity is built.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Opens the encrypted preferences file named by R.string.prefs_filename, the file the tests
     * expect the activity to read and write.
     */
    private SharedPreferences savedCredentials() throws Exception {
        // MasterKey.Builder generates its key only when its alias is missing, so every call after
        // the first reuses the same in-memory key and can decrypt earlier writes.
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(context, context.getString(R.string.prefs_filename), key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    private LoginActivity start() {
        // setup() runs create, start, resume and makes the window visible, so the views exist and
        // startup work such as loading saved credentials has run.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Errors and button state are asserted straight after this call with no looper idle, so the
     * tests rely on validation running as the text is set.
     */
    private static void type(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private static AlertDialog latestDialog() {
        // Idling first lets any dialog that a click handler posted be shown; when no dialog was
        // shown, getLatestAlertDialog gives null, which the short-press check relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensWithVersionAndSavedCredentials() throws Exception {
        // commit writes synchronously, so the values are on disk before start() builds the
        // activity.
        savedCredentials().edit().putString("user", "demo@example.com").putString("password", "demo1234").commit();
        LoginActivity activity = start();

        assertEquals("1.0.0", activity.getTitle().toString());
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        assertEquals("demo@example.com", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("demo1234", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkedSavePassword)).isChecked());
        // Login is enabled without any typing, so the loaded credentials must pass the same checks
        // as typed ones.
        assertTrue("validated at once", activity.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void loginButtonFollowsFieldChecks() {
        LoginActivity activity = start();
        Button login = activity.findViewById(R.id.login);
        EditText user = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        // An address with an empty password: only the password error shows and login stays
        // disabled.
        type(activity, "demo@example.com", "");
        assertFalse(login.isEnabled());
        assertNull(user.getError());
        assertEquals(activity.getString(R.string.invalid_password), password.getError().toString());

        // "demo" fails the username check while "demo1234" passes, so the errors swap fields.
        type(activity, "demo", "demo1234");
        assertFalse(login.isEnabled());
        assertEquals(activity.getString(R.string.invalid_username), user.getError().toString());
        assertNull(password.getError());

        // With both fields valid, the button turns on and the username error is cleared.
        type(activity, "demo@example.com", "demo1234");
        assertTrue(login.isEnabled());
        assertNull(user.getError());
    }

    @Test
    public void rightPasswordStartsLauncherAndSavesOrForgetsCredentials() throws Exception {
        LoginActivity activity = start();
        type(activity, "demo@example.com", "demo1234");
        ((CheckBox) activity.findViewById(R.id.checkedSavePassword)).setChecked(true);
        activity.findViewById(R.id.login).performClick();

        // The launcher Intent is present right after the click with no idle, so the login and its
        // handling finish within performClick.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        // The token must be exactly 32 lowercase hex digits.
        assertTrue(started.getStringExtra("token").matches("[0-9a-f]{32}"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Credentials are read only after idling, because saving them may be posted to the main
        // looper after the launch.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("demo@example.com", savedCredentials().getString("user", null));
        assertEquals("demo1234", savedCredentials().getString("password", null));

        // Done on the password field logs in too; with the box unticked the credentials go.
        ((CheckBox) activity.findViewById(R.id.checkedSavePassword)).setChecked(false);
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A second launcher start shows that the Done action ran the same login as the button.
        assertNotNull(shadowOf(activity).getNextStartedActivity().getStringExtra("token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(savedCredentials().getString("user", null));
        assertNull(savedCredentials().getString("password", null));
    }

    @Test
    public void wrongPasswordShowsErrorDialog() {
        LoginActivity activity = start();
        type(activity, "demo@example.com", "wrong");
        activity.findViewById(R.id.login).performClick();

        // The refused login shows R.string.login_failed, hides the loading view again and starts
        // nothing.
        assertEquals(activity.getString(R.string.login_failed), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The refusal carries no token: its reason still comes back.
        String[] token = {""};
        String[] error = {""};
        // One-element arrays act as out-parameters: the task writes its results into token[0] and
        // error[0] in place.
        new LoginTask(new ApiClient(), "demo@example.com", "wrong", "http://127.0.0.1:8089/", token, error).run();
        assertEquals("Wrong e-mail address or password", error[0]);
    }

    @Test
    public void noAnswerIsAFailure() {
        LoginViewModel viewModel = new LoginViewModel();
        // The test expects a request to port 1 on the loopback to fail, and reads the result
        // immediately after login returns, without idling any looper; success must then be null
        // and the error must be R.string.login_failed.
        viewModel.login("demo@example.com", "demo1234", "http://127.0.0.1:1/");
        assertNull(viewModel.loginResult.getValue().success);
        assertEquals(Integer.valueOf(R.string.login_failed), viewModel.loginResult.getValue().error);
    }

    @Test
    public void noNetworkShowsUnreachableDialog() {
        LoginActivity activity = start();
        // The network is removed after startup, so each click has to check connectivity itself.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(activity, "demo@example.com", "demo1234");
        for (int id : new int[] {R.id.login, R.id.registerUser, R.id.forgotpassword}) {
            // Clearing the recorded dialog before each click keeps a dialog left over from the
            // previous button from passing this check.
            ShadowAlertDialog.reset();
            activity.findViewById(id).performClick();
            assertEquals(activity.getString(R.string.network_unreachable), shadowOf(latestDialog()).getMessage().toString());
        }
        // While offline, none of the three buttons starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        LoginActivity activity = start();
        // The buttons and page paths are paired by index; each path is appended to SERVER.
        int[] buttons = {R.id.registerUser, R.id.forgotpassword};
        String[] pages = {"register", "forgot-password"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RegisterUserActivity.class.getName(), started.getComponent().getClassName());
            // The started Intent is fed to a real RegisterUserActivity to see which URL it loads;
            // its WebView is taken to be the first child of the content view.
            RegisterUserActivity page = Robolectric.buildActivity(RegisterUserActivity.class, started).setup().get();
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(SERVER + pages[i], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void longPressOnActionBarAsksToUninstall() {
        LoginActivity activity = start();
        // The action bar has no id in R, so it is looked up by the framework's "action_bar" id
        // name.
        View bar = activity.findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));

        // A 1000 ms press shows nothing and a 5000 ms press shows the dialog, so the long-press
        // threshold lies between the two.
        press(bar, 1000);
        assertNull("a short press shows nothing", latestDialog());

        press(bar, 5000);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.dialog_uninstall_launcher_longclick_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts ACTION_DELETE with a package: URI for the app itself, which asks the
        // system to uninstall it.
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.habxbit.launcher", delete.getDataString());
    }

    private static void press(View view, long millis) {
        // Both events share the same down time, and the up event is stamped millis later; nothing
        // waits between them, so only the event times tell a short press from a long one. Both
        // events land at (5, 5), inside the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
