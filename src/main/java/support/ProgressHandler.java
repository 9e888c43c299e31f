/*
 * Polls the download's progress on the main looper. Something must send message 0 once to start
 * the cycle, and it stops by itself when the task has finished or been cancelled, or at once if
 * either field is null.
 */
package support;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * On message 0, shows the download's progress in the dialog and asks again a little later, until
 * the download has ended.
 */
public final class ProgressHandler extends Handler {
    public ProgressDialog progressDialog;
    public DownloadTask downloadTask;

    public ProgressHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0 || progressDialog == null || downloadTask == null) {
            return;
        }
        progressDialog.setProgress(downloadTask.progress);
        if (downloadTask.getStatus() != AsyncTask.Status.FINISHED && !downloadTask.isCancelled()) {
            // Polls again every 100 ms.
            sendEmptyMessageDelayed(0, 100);
        }
    }
}
