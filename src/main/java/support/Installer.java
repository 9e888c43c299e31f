/*
 * Registers a broadcast receiver for install-session results when constructed and turns each
 * result into an InstallStatus for the activity, which must implement InstallStatusListener. A
 * pending user action also starts the system's confirmation screen from the stored context. The
 * static helpers copy an APK into an open PackageInstaller.Session and build a caller prefix for
 * log lines.
 */
package support;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the result of an install session ("install_session_api_complete") and hands the
 * activity its InstallStatus.
 */
public final class Installer {
    /**
     * Set by the caller; the constructor does not assign it.
     */
    public static Installer instance;
    public final Context context;
    public final Activity activity;

    public Installer(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSessionResult(intent);
            }
        };
        IntentFilter filter = new IntentFilter("install_session_api_complete");
        // The result comes from the system's installer, another process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, a runtime receiver must declare whether other apps may send to
            // it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void onSessionResult(Intent intent) {
        // A result without a status counts as a failure, so it is reported as 3.
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int status;
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm: start its confirmation, the install begins.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is needed because the context need not be an activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirm);
            status = 1;
        } else if (result == PackageInstaller.STATUS_SUCCESS) {
            status = 2;
        } else {
            status = 3;
        }
        ((InstallStatusListener) activity).handleInstallStatus(new InstallStatus(status,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)));
    }

    /** Copies the file into the session. */
    public static void writeApkToSession(File file, PackageInstaller.Session session) throws IOException {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = session.openWrite("package", 0, file.length())) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // fsync pushes the written bytes to the session's storage before the stream closes.
            session.fsync(out);
        }
    }

    /** The caller's file, line and method, for log lines. */
    public static String logPrefix() {
        // Index 0 is logPrefix itself, so index 1 is its caller; a call from run in Task.java
        // gives "Task.java(12): run(): ".
        StackTraceElement caller = new Exception().getStackTrace()[1];
        return caller.getFileName() + "(" + caller.getLineNumber() + "): " + caller.getMethodName() + "(): ";
    }
}
