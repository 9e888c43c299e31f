/*
 * Drives LauncherActivity end to end under Robolectric against StubServer's config and files: list
 * rows, server-requested dialogs, taps and long presses, and the download and install path.
 * AsyncTasks are captured in downloads instead of run, so each test decides when the APK download
 * happens and on which side of a cancel. Install sessions run through Robolectric's
 * PackageInstaller, and a test plays the system's part by sending a status Intent to the receiver
 * a committed session holds. serveConfig always starts from the default config, so changes from an
 * earlier call do not carry over.
 */
package com.caldaria.launcher.ui.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaria.launcher.RegisterUserActivity;
import com.habxbit.launcher.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.update.ConfigClient;
import app.update.ConfigFetchTask;
import model.AppListResponse;
import stubs.AndroidKeyStoreStub;
import stubs.StubServer;
import support.Installer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Package name of the first app in the default config.
     */
    private static final String ANADOS = "com.Caldaria.AnaDos";
    private Context context;
    /**
     * AsyncTask runnables queued by the activity and run by hand in a test.
     */
    private final List<Runnable> downloads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        AndroidKeyStoreStub.install();
        // Reset each time because serveConfig points StubServer at a temp file.
        StubServer.configFile = StubServer.DIR.resolve("config.json");
        // A static left from an earlier test would still point at that test's activity.
        Installer.instance = null;
        context = RuntimeEnvironment.getApplication();
        // The downloads run when a test says so, off the main looper.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
    }

    private LauncherActivity start() {
        // The token extra is what the launcher forwards to the apps it starts.
        Intent intent = new Intent(context, LauncherActivity.class).putExtra("token", "token-123");
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package that can be launched, at that version. */
    private void installApp(String packageName, String version) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A launcher activity with a main intent filter makes the package both installed and
        // launchable; at version 2.1.0, matching the config, the row reads OPEN.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName).versionName = version;
    }

    /** Serves the default config with the given changes to its top level and its first app. */
    private static void serveConfig(String key, Object value, String appKey, Object appValue) throws Exception {
        // Reads the default file each time, not the last temp file.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(StubServer.DIR.resolve("config.json")), StandardCharsets.UTF_8));
        if (key != null) {
            config.put(key, value);
        }
        if (appKey != null) {
            config.getJSONArray("apps").getJSONObject(0).put(appKey, appValue);
        }
        // A fresh temp file for each call, removed when the JVM exits.
        Path file = Files.createTempFile("config", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
        StubServer.configFile = file;
    }

    private static View row(LauncherActivity activity, int position) {
        ListView list = activity.findViewById(R.id.AppList);
        // Child index equals list position only while the first row is at the top, which holds for
        // these two-row lists.
        return list.getChildAt(position);
    }

    private static String rowText(LauncherActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static void tap(LauncherActivity activity, int position) {
        ListView list = activity.findViewById(R.id.AppList);
        // The position is passed as the id as well.
        list.performItemClick(row(activity, position), position, position);
    }

    /** A press of that length at height y of the view, through its touch listeners. */
    private static void press(View view, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper's clock advances by millis between down and up, so 5000 is far past the
        // long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static CharSequence latestTitle() {
        // Dialogs posted to the main looper show only after idling.
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void listsConfiguredAppsWithStatus() {
        LauncherActivity activity = start();

        ListView list = activity.findViewById(R.id.AppList);
        // The default config has two apps; the first is not installed and the second is in
        // maintenance.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ana Dos", rowText(activity, 0, R.id.text_name));
        assertEquals("2.1.0", rowText(activity, 0, R.id.text_version));
        assertEquals("INSTALL", rowText(activity, 0, R.id.text_status));
        assertEquals("Sample Quest", rowText(activity, 1, R.id.text_name));
        assertEquals("MAINTENANCE", rowText(activity, 1, R.id.text_status));
        // The config fetch sent the launcher's User-Agent, naming the first app as none because it
        // is not installed.
        assertTrue(StubServer.lastUserAgent, StubServer.lastUserAgent.startsWith("Sample-Launcher/1.0.0 ANADOS/none Android OS"));
        idle();
        // No update dialog, because the config's launcher version equals the running one.
        assertNull("the config's launcher version is this one", ShadowDialog.getLatestDialog());
    }

    @Test
    public void configFetchReadsMaintenance() throws Exception {
        // The config gives maintenance as a string; "1" must read as true and "0" as false.
        for (String maintenance : new String[] {"0", "1"}) {
            serveConfig("maintenance", maintenance, null, null);
            AppListResponse config = new AppListResponse();
            // Runs synchronously on the test thread with an empty app list to fill.
            new ConfigFetchTask(new ConfigClient(), "http://127.0.0.1:8089/", new ArrayList<>(), config).run();
            // Set only when the config was read whole, so this shows the fetch completed.
            assertEquals("1.0.0", config.latestVersion);
            assertEquals(maintenance.equals("1"), config.maintenance);
        }
    }

    @Test
    public void serverAsksForDialogsAtOpen() throws Exception {
        // Each case starts a fresh activity, and only the newest alert's title is checked.
        serveConfig("launcher_request_uninstall", 1, null, null);
        LauncherActivity activity = start();
        assertEquals(activity.getString(R.string.dialog_uninstall_launcher_reqapi_title), latestTitle().toString());

        // An app's uninstall request prompts only when that app is installed.
        installApp(ANADOS, "2.1.0");
        serveConfig(null, null, "request_uninstall", 1);
        activity = start();
        assertEquals(activity.getString(R.string.dialog_uninstall_app_reqapi_title, "Ana Dos"), latestTitle().toString());

        serveConfig("launcher_version", "2.0.0", null, null);
        activity = start();
        // A newer launcher version is shown in brackets after the message.
        assertEquals(activity.getString(R.string.new_launcher_app_exist) + " (2.0.0)", latestTitle().toString());
    }

    @Test
    public void tapOnOpenRowStartsAppWithToken() {
        installApp(ANADOS, "2.1.0");
        LauncherActivity activity = start();
        assertEquals("OPEN", rowText(activity, 0, R.id.text_status));

        tap(activity, 1);
        // The maintenance row starts nothing.
        assertNull("a row in maintenance does nothing", shadowOf(activity).getNextStartedActivity());

        tap(activity, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ANADOS, started.getComponent().getPackageName());
        // The launched app gets the same token the launcher was started with.
        assertEquals("token-123", started.getStringExtra("token"));
    }

    @Test
    public void longPressOnRowAsksToUninstallThatApp() {
        installApp(ANADOS, "2.1.0");
        LauncherActivity activity = start();

        View row = row(activity, 0);
        // A long press at the vertical middle of row 0, sent to the list.
        press(activity.findViewById(R.id.AppList), row.getTop() + row.getHeight() / 2f, 5000);
        assertEquals(activity.getString(R.string.dialog_uninstall_app_longclick_title, "Ana Dos"), latestTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Confirming opens the system uninstall screen for that package.
        assertEquals("package:" + ANADOS, delete.getDataString());
    }

    @Test
    public void longPressOnActionBarAsksToUninstallLauncher() {
        LauncherActivity activity = start();

        // The action bar group handles its own long press, which asks to remove the launcher
        // itself.
        press(activity.actionBarGroup, activity.actionBarGroup.getHeight() / 2f, 5000);
        assertEquals(activity.getString(R.string.dialog_uninstall_launcher_longclick_title), latestTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.habxbit.launcher", delete.getDataString());
        // The launcher finishes after asking to remove itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userDetailOpensPasswordChange() {
        LauncherActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.userdetail);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterUserActivity.class.getName(), started.getComponent().getClassName());
        // The page is the server's password-change path, passed as the url extra.
        assertEquals("http://127.0.0.1:8089/password/change", started.getStringExtra("url"));
    }

    // Download and install

    private File apk(LauncherActivity activity) {
        // The fixed path every download is written to and every install reads from.
        return new File(activity.getFilesDir(), "download/app.apk");
    }

    /** Taps the INSTALL row and lets its download run to the end. */
    private LauncherActivity download() {
        LauncherActivity activity = start();
        tap(activity, 0);
        // Idling lets the tap's work show the progress dialog and queue the download.
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(1, downloads.size());
        // The download runs to its end on the test thread, and idling then delivers onPostExecute.
        downloads.remove(0).run();
        idle();
        assertFalse(progress.isShowing());
        // The finished task is no longer tracked by the activity.
        assertNull(activity.downloadTask);
        return activity;
    }

    /** Confirms the install and gives the receiver that the session was committed with. */
    private IntentSender confirmInstall(LauncherActivity activity, String packageName) throws Exception {
        assertEquals(activity.getString(R.string.dialog_before_install_title), latestTitle().toString());
        // The positive button creates and commits a session for the downloaded file.
        activity.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(packageName, sessions.get(0).getAppPackageName());
        // Robolectric's shadow session keeps the IntentSender it was committed with.
        Object session = Shadow.extract(installer.openSession(sessions.get(0).getSessionId()));
        IntentSender receiver = ReflectionHelpers.getField(session, "statusReceiver");
        assertNotNull("the session was committed", receiver);
        return receiver;
    }

    private void finishSession(IntentSender receiver, int status, Intent extra) throws Exception {
        // The package name extra is always the default app's, whatever the session is for.
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, ANADOS);
        if (extra != null) {
            result.putExtra(Intent.EXTRA_INTENT, extra);
        }
        // Sending to the receiver delivers the broadcast that Installer listens for.
        receiver.sendIntent(context, 0, result, null, null);
        idle();
    }

    @Test
    public void tapOnInstallRowDownloadsAndInstalls() throws Exception {
        LauncherActivity activity = download();
        // The file holds exactly the bytes StubServer serves for the app.
        assertArrayEquals(Files.readAllBytes(StubServer.DIR.resolve("apps/anados.apk")), Files.readAllBytes(apk(activity).toPath()));
        IntentSender receiver = confirmInstall(activity, ANADOS);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        finishSession(receiver, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // The confirmation is started from the application context, not from the activity.
        assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(activity.confirmDialog.isShowing());
        // While the user confirms, the confirm dialog gives way to the install dialog.
        assertTrue(activity.installDialog.isShowing());

        finishSession(receiver, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(activity.installDialog.isShowing());
        assertEquals(activity.getString(R.string.finish_install_title), latestTitle().toString());
        // Success updates both the visible row and the status list behind it, and it removes the
        // APK.
        assertEquals("OPEN", rowText(activity, 0, R.id.text_status));
        assertEquals("OPEN", activity.statuses.get(0));
        assertFalse(apk(activity).exists());
    }

    @Test
    public void failedSessionShowsInstallFailed() throws Exception {
        // The session is for the selected app's package.
        serveConfig(null, null, "identifier", "com.example.other");
        LauncherActivity activity = download();
        IntentSender receiver = confirmInstall(activity, "com.example.other");

        // A failure leaves the app listed for install and deletes the file.
        finishSession(receiver, PackageInstaller.STATUS_FAILURE, null);
        assertEquals(activity.getString(R.string.dialog_install_fail_title), latestTitle().toString());
        assertFalse(apk(activity).exists());
        assertEquals("INSTALL", activity.statuses.get(0));
    }

    @Test
    public void sessionWriteErrorAbandonsSession() {
        LauncherActivity activity = download();
        // With the file gone, writing it into the session fails.
        assertTrue(apk(activity).delete());

        activity.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The failed session is abandoned, so none remains, and the launcher keeps running.
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelDuringDownloadDeletesFile() {
        LauncherActivity activity = start();
        tap(activity, 0);
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Cancel is pressed while the download runs: the file is there, its end not yet handled.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The file is opened before the copy loop checks for a cancel, so it exists even if
        // nothing was copied.
        downloads.remove(0).run();
        assertTrue(apk(activity).exists());
        idle();

        // Idling delivers onCancelled, which deletes the file and clears the task.
        assertFalse(apk(activity).exists());
        assertNull(activity.downloadTask);
        assertFalse(progress.isShowing());
        // onPostExecute never ran, so no install confirmation was built.
        assertNull("no install confirmation", activity.confirmDialog);
    }
}
