/*
 * Streams an HTTP body into a file in 8 KiB chunks on AsyncTask's worker thread and publishes a
 * percentage through the volatile progress field for ProgressHandler to poll. The loop checks
 * isCancelled before each read, so a cancel stops the copy early. AsyncTask then calls onCancelled
 * instead of onPostExecute. Both callbacks touch the activity's downloadTask only while it still
 * points at this task.
 */
package support;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaria.launcher.ui.launcher.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an app's APK into the file off the main thread, keeping its progress in percent.
 * At the end the download dialog closes and the install confirmation shows; a failure or a cancel
 * deletes the file, and the activity's downloadTask is cleared either way.
 */
public final class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final LauncherActivity activity;
    private final String url;
    private final File file;
    /**
     * Written by the worker thread and read on the main thread, hence volatile; it stays 0 when
     * the server sends no length.
     */
    public volatile int progress;

    public DownloadTask(LauncherActivity activity, String url, File file) {
        this.activity = activity;
        this.url = url;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 ends as a failure without creating the file.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // -1 when the server sends no Content-Length.
                long length = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (length > 0) {
                            // For example 4096 bytes of a 16384-byte body give 25; the multiply is
                            // done in long, so large files do not overflow.
                            progress = (int) (done * 100 / length);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel during the copy returns false even though the file may be partly written.
            return !isCancelled();
        } catch (IOException e) {
            Log.e("UI/Launcher", "download failed: " + url, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // Only the task the activity still tracks is cleared, so a newer task is left alone.
        if (activity.downloadTask == this) {
            activity.downloadTask = null;
        }
        if (activity.downloadDialog != null) {
            activity.downloadDialog.dismiss();
        }
        if (downloaded) {
            activity.showDialog(LauncherActivity.DIALOG_BEFORE_INSTALL);
        } else {
            // The partial or empty file is removed before the failure dialog shows.
            activity.deleteApkFile();
            activity.showDialog(LauncherActivity.DIALOG_INSTALL_FAIL);
        }
    }

    @Override
    protected void onCancelled(Boolean downloaded) {
        if (activity.downloadTask == this) {
            activity.downloadTask = null;
        }
        activity.deleteApkFile();
    }
}
