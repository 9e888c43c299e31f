/*
 * Shows the list of apps fetched from a config server and lets the user open, download and
 * install, or uninstall them, as well as uninstall this launcher itself. onCreate fetches the list
 * on a worker thread, fills six index-aligned lists and binds them to the ListView. Taps go to
 * onItemClick, which either launches the app or starts a DownloadTask whose progress a
 * ProgressHandler drives. Installation runs through a PackageInstaller session started from the
 * before-install dialog, and progress comes back through handleInstallStatus. onTouch records down
 * and up times, which onItemClick and onClick read to detect a press of 5000 ms or more that opens
 * an uninstall dialog.
 */
package com.caldaria.launcher.ui.launcher;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import compat.BaseActivity;

import app.update.ConfigClient;
import app.update.ConfigFetchTask;
import app.update.Result;

import com.caldaria.launcher.RegisterUserActivity;
import com.caldaria.launcher.ui.login.NoOpClickListener;
import com.habxbit.launcher.R;

import enums.EnumUtil;

import model.AppInfo;
import model.AppListResponse;

import support.AppListAdapter;
import support.DownloadTask;
import support.InstallStatus;
import support.InstallStatusListener;
import support.Installer;
import support.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LauncherActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, InstallStatusListener, View.OnTouchListener, View.OnClickListener {

  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog; ids 2 and 3 are public.
   */
  private static final int DIALOG_DOWNLOAD = 0;
  private static final int DIALOG_INSTALL = 1;
  public static final int DIALOG_BEFORE_INSTALL = 2;
  public static final int DIALOG_INSTALL_FAIL = 3;
  private static final int DIALOG_UNINSTALL_APP_LONGCLICK = 4;
  private static final int DIALOG_UNINSTALL_LAUNCHER_LONGCLICK = 5;
  private static final int DIALOG_UNINSTALL_APP_REQUIRED = 6;
  private static final int DIALOG_UNINSTALL_LAUNCHER_REQUIRED = 7;

  /**
   * Six parallel lists filled together in onCreate, one entry per app in server order, so a
   * ListView position indexes all of them; statuses holds INSTALL, OPEN, UPDATE or MAINTENANCE.
   */
  public ArrayList<String> appNames = new ArrayList<String>();
  public ArrayList<String> versionNames = new ArrayList<String>();
  public ArrayList<String> packageNames = new ArrayList<String>();
  public ArrayList<Integer> iconIds = new ArrayList<Integer>();
  public ArrayList<String> downloadUrls = new ArrayList<String>();
  public ArrayList<String> statuses = new ArrayList<String>();

  /**
   * The download in progress; while it is non-null onItemClick starts no other download, and the
   * Cancel buttons reset it to null.
   */
  public DownloadTask downloadTask;
  /**
   * Set by onCreateDialog the first time each dialog id is shown and then reused, because
   * showDialog builds a dialog only once per id.
   */
  public ProgressDialog downloadDialog;
  public ProgressDialog installDialog;
  public AlertDialog confirmDialog; // 確認ダイアログ
  private Handler handler = new Handler();
  /**
   * Event times written by onTouch; an up time of 0 means the press has not ended, and both feed
   * the 5000 ms long-press test.
   */
  public long lastTouchDownTime = 0L;
  public long lastTouchUpTime = 0L;
  /**
   * Row that the install, uninstall and completion dialogs act on; handleInstallStatus sets it to
   * -1 after a successful install.
   */
  public int selectedIndex;
  public View selectedView;
  public ViewGroup actionBarGroup;
  public String authToken;

  public ConfigClient configClient;

  public ProgressHandler progressHandler;

  /**
   * Set at the start of onCreate and read by the before-install dialog to build the Installer.
   */
  public static LauncherActivity instance;

  // ダウンロード用APK実ファイルを削除
  public final void deleteApkFile() {
    // Removes the downloaded APK at <files>/download/app.apk; called on cancel, after install
    // success and after install failure, and skipped when the file is missing.
    File dir = new File(this.getFilesDir().getAbsolutePath() + "/download");
    File file = new File(dir, "app.apk");
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Builds a log prefix of the caller's file, line and method, e.g. "LauncherActivity.java(602):
   * onItemClick(): ". Frame 0 is this method, so the search starts at 1 and steps past frames
   * whose method name contains "$".
   */
  public static String logPrefix() {
    // Get the stack trace
    StackTraceElement stack[] = (new Exception()).getStackTrace();

    // First element is this, so point to previous, skipping methods whose name contains "$"
    int i = 1;
    while (stack[i].getMethodName().contains("$"))
      i++;

    // Return caller's stack trace location and function/method name
    String str =
        stack[i].getFileName()
            + "("
            + stack[i].getLineNumber()
            + "): "
            + stack[i].getMethodName()
            + "(): ";
    return str;
  }

  // アプリインストール済みの場合、バージョン名を返す
  public final String getVersionName(String packageName) {
    // Returns the installed versionName, or an empty string when the package has no launch intent
    // or its info cannot be read; an installed package without a launchable activity therefore
    // also yields an empty string.
    PackageManager pm = getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageName); // インストール済みかチェック

    if (intent != null) {
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        return packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  // 指定バージョンのアプリがインストールされてるかチェック
  public final boolean isInstalledVersion(String packageName, String enableVer) {
    // True only when the package has a launch intent and its versionName equals enableVer exactly,
    // e.g. "1.2.0" against "1.2" gives false; enableVer must not be null, since equals is called
    // on it.
    boolean isInstalled = false;
    PackageManager pm = getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageName);

    if (intent != null) {
      // インストール済み
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        String ver = packageInfo.versionName;

        if (enableVer.equals(ver)) {
          isInstalled = true;
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return isInstalled;
  }

  /**
   * Sets the title to this app's version, builds the User-Agent, fetches the app list, fills the
   * row lists and adapter, then picks at most one startup dialog: a required uninstall first,
   * otherwise a newer-launcher notice.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The static instance is set before anything else so the before-install dialog can reach this
    // activity.
    instance = this;
    super.onCreate(savedInstanceState);
    String versionName = "";
    this.authToken = getIntent().getStringExtra("token");

    // タイトルにバージョン表記
    PackageManager pm = getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    setTitle(versionName);

    setContentView(R.layout.activity_launcher);
    // Dialog and task fields start null; later code tests them for null to decide whether a dialog
    // still needs creating or a download is running.
    this.progressHandler = new ProgressHandler();
    this.downloadTask = null;
    this.downloadDialog = null;
    this.installDialog = null;
    this.confirmDialog = null;

    configClient = new ConfigClient();
    String launcherVer = getVersionName(getApplicationContext().getPackageName());
    String anaDosVer = getVersionName(getResources().getString(R.string.package_name_app_anados));
    anaDosVer = anaDosVer == "" ? "none" : anaDosVer;

    // The User-Agent carries this launcher's version, the managed app's version ("none" when it is
    // not installed), and the OS release, API level, build fingerprint, maker and model;
    // configClient holds it for the fetch.
    String userAgent = "Sample-Launcher/" + launcherVer
        + " ANADOS/" + anaDosVer
        + " "
        + "Android OS " + Build.VERSION.RELEASE
        + " / API-" + Build.VERSION.SDK_INT
        + " (" + Build.FINGERPRINT + ") " + Build.MANUFACTURER + " " + Build.MODEL;
    configClient.userAgent = userAgent;

    Resources res = getResources();
    String url = res.getString(R.string.caldaria_auth_server);
    AppListResponse appList = new AppListResponse();
    Result result;
    try {
      ArrayList list = new ArrayList<>();
      // ConfigFetchTask fills appList on a separate thread; the loop below waits until that thread
      // is no longer alive, so appList is complete before it is read.
      Thread thread = new Thread(new ConfigFetchTask(configClient, url, list, appList));
      thread.start();
      // 取得スレッドの終了を待つ
      while (thread.isAlive()) {
      }
      // A null latestVersion counts as a failed fetch; the resulting Error skips the list setup
      // and every startup dialog.
      if (appList.latestVersion == null) {
        throw new IOException("No Vaule");
      }
      result = new Result.Success<>(appList);
    } catch (Exception e) {
      e.printStackTrace();
      result = new Result.Error(new IOException("Error logging in", e));
    }
    if (result instanceof Result.Success) {
      AppListResponse response = (AppListResponse) ((Result.Success<?>) result).data;
      // Clearing before refilling keeps the six lists the same length and aligned with the
      // adapter's positions.
      this.appNames.clear();
      this.versionNames.clear();
      this.packageNames.clear();
      this.iconIds.clear();
      this.downloadUrls.clear();
      this.statuses.clear();
      ArrayList<AppInfo> apps = response.apps;
      for (AppInfo app : apps) {
        String version = app.version;
        String packageName = app.packageName;
        this.appNames.add(app.name);
        this.versionNames.add(version);
        this.packageNames.add(packageName);
        // Every row gets the same icon.
        this.iconIds.add(R.drawable.anados_app);
        this.downloadUrls.add(app.downloadUrl);
        String status;
        // Maintenance takes priority over install state; otherwise an app with no launch intent is
        // INSTALL, one whose versionName equals the listed version is OPEN, and any other
        // installed version is UPDATE.
        if (Boolean.valueOf(app.maintenance)) {
          status = "MAINTENANCE";
        } else {
          boolean isInstalled = false;
          PackageManager pm1 = getPackageManager();
          Intent intent = pm1.getLaunchIntentForPackage(packageName);

          if (intent != null) {
            // インストール済み
            try {
              pm1.getPackageInfo(packageName, 0);
              isInstalled = true;

            } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
            }
          }
          status = !isInstalled ? "INSTALL" : isInstalledVersion(packageName, version) ? "OPEN" : "UPDATE";
        }
        this.statuses.add(status);
      }
      // The adapter receives new arrays built by toArray, so later status changes must also be
      // written to the row's text view directly, as handleInstallStatus does.
      AppListAdapter adapter = new AppListAdapter(this.getApplicationContext(),
          this.appNames.toArray(new String[0]),
          this.iconIds.toArray(new Integer[0]),
          this.versionNames.toArray(new String[0]),
          this.statuses.toArray(new String[0]));
      ListView listView = findViewById(R.id.AppList);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
      // The touch listener feeds lastTouchDownTime and lastTouchUpTime, which onItemClick uses to
      // spot a long press.
      listView.setOnTouchListener(this);
      int dialogId = -1;
      boolean launcherIncompatible = response.launcherIncompatible;
      // An incompatible launcher takes priority; otherwise the first installed app flagged
      // needsUninstall sets selectedIndex and selects the app-uninstall dialog, so at most one
      // dialog id is chosen.
      if (!launcherIncompatible) {
        for (int i = 0; i < apps.size(); i++) {
          AppInfo app = apps.get(i);
          String packageName = app.packageName;
          String appVer = getVersionName(packageName);
          if (appVer != "") {
            if (app.needsUninstall) {
              dialogId = DIALOG_UNINSTALL_APP_REQUIRED;
              this.selectedIndex = i;
              break;
            }
          }
        }
      } else {
        dialogId = DIALOG_UNINSTALL_LAUNCHER_REQUIRED;
      }

      if (dialogId != -1) {
        showDialog(dialogId);
      } else {

        // With no uninstall dialog pending, a title version that differs from the server's
        // latestVersion brings up a dialog whose anchor to the launcher APK is made tappable by
        // LinkMovementMethod.
        if (!versionName.equals(response.latestVersion)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          String apk = getString(R.string.caldaria_launcher_apk_url);
          Spanned msg = Html.fromHtml(
              "<br/><p>"
                  + getString(R.string.download_caldaria_launcher_msg)
                  + "</p>"
                  + "<p><a href=\""
                  + apk
                  + "\">"
                  + apk
                  + "<a></p>");

          TextView tv = new TextView(this);
          tv.setText(msg);
          tv.setMovementMethod(LinkMovementMethod.getInstance());

          builder.setView(tv);
          builder.setTitle(getString(R.string.new_launcher_app_exist) + " ("
              + response.latestVersion + ")");
          builder.setPositiveButton("OK", new NoOpClickListener());
          AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    }

    // 長押し判定のためウインドウ上のダウン・アップイベントの時間を記録
    ViewGroup supportToolbarView = null;
    // Looks up the platform action bar by id and, when absent, searches the view tree for a
    // Toolbar; the group found gets click and touch listeners so a 5000 ms press on it opens the
    // launcher-uninstall dialog.
    int action_bar_id = getResources().getIdentifier("action_bar", "id", "android");
    if (action_bar_id != 0)
      supportToolbarView = findViewById(action_bar_id);
    if (supportToolbarView == null) {
      supportToolbarView = findToolbar((ViewGroup) findViewById(android.R.id.content).getRootView());
    }
    actionBarGroup = supportToolbarView;

    supportToolbarView.setOnClickListener(this);
    supportToolbarView.setOnTouchListener(this);
  }

  /* (非 Javadoc)
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  public final Dialog onCreateDialog(final int id) {
    // Called by showDialog the first time each id is used, after which the returned dialog is
    // reused for that id; this is why the progress and confirm dialogs are also kept in fields.
    // Unknown ids return null.
    Dialog dialog;
    AlertDialog.Builder builder;
    switch (id) {

      // Horizontal progress dialog for the download, updated by progressHandler; touching outside
      // it does not close it.
      case DIALOG_DOWNLOAD: // ダウンロードダイアログ
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        // ダイアログ共通設定
        progressDialog.setIcon(R.drawable.anados_app);
        dialog.setTitle(getString(R.string.progress_title_download));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);

        // Cancelボタン
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
            "Cancel",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cancel stops the task and nulls the field so a later tap can start a fresh
                // download, then deletes the partial APK and closes the confirm dialog if it was
                // built.
                if (downloadTask != null) {
                  downloadTask.cancel(true);
                  downloadTask = null;
                }
                deleteApkFile();
                if (confirmDialog != null)
                  confirmDialog.dismiss();
              }
            });
        this.downloadDialog = progressDialog;
        break;

      case DIALOG_INSTALL: // インストールダイアログ
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        // ダイアログ共通設定
        progressDialog.setIcon(R.drawable.anados_app);
        dialog.setTitle(getString(R.string.progress_title_install));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCanceledOnTouchOutside(false);
        // Indeterminate, so the bar animates instead of showing exact progress while the installer
        // works.
        progressDialog.setIndeterminate(true);

        // Cancelボタン
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
            "Cancel",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (downloadTask != null) {
                  downloadTask.cancel(true);
                  downloadTask = null;
                }
                deleteApkFile();
                if (confirmDialog != null)
                  confirmDialog.dismiss();
              }
            });
        this.installDialog = progressDialog;
        break;

      case DIALOG_BEFORE_INSTALL: // インストール事前確認ダイアログ
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_before_install_msg);
        builder.setTitle(R.string.dialog_before_install_title);
        // Not cancelable, so only the install button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(
            getString(R.string.dialog_before_install_btnmsg),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Installs <files>/download/app.apk for the selected row: it opens a full-install
                // session named with that package, reports InstallStatus(6, ...) to the UI, writes
                // the APK into the session and commits it. The outcome is broadcast with the
                // action install_session_api_complete through the mutable PendingIntent.
                File sdcardDir = getFilesDir();
                File file = new File(sdcardDir + "/download/app.apk");
                Context context = LauncherActivity.instance.getApplicationContext();
                LauncherActivity activity = LauncherActivity.instance;
                // The Installer is created once and shared through its static instance field.
                if (Installer.instance == null) {
                  Installer.instance = new Installer(context, activity);
                }
                Installer installer = Installer.instance;
                PackageInstaller.Session session = null;
                try {
                  PackageInstaller packageInstaller = installer.context.getPackageManager().getPackageInstaller();
                  PackageInstaller.SessionParams params =
                      new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                  params.setAppPackageName(packageNames.get(selectedIndex));
                  session = packageInstaller.openSession(packageInstaller.createSession(params));
                  InstallStatus installing = new InstallStatus(6, "Installing...", packageNames.get(selectedIndex));
                  ((LauncherActivity) installer.activity).handleInstallStatus(installing);
                  IntentSender intentSender = PendingIntent.getBroadcast(installer.context, 18,
                      new Intent("install_session_api_complete"), PendingIntent.FLAG_MUTABLE).getIntentSender();
                  Installer.writeApkToSession(file, session);
                  session.commit(intentSender);
                } catch (IOException | RuntimeException e) {
                  Log.e("UI/Launcher", Installer.logPrefix() + "installMain failed");
                  // Any I/O or runtime failure abandons a session that was opened and reports
                  // InstallStatus(5, message) to handleInstallStatus.
                  if (session != null) {
                    session.abandon();
                  }
                  InstallStatus failed = new InstallStatus(5, e.getMessage(), packageNames.get(selectedIndex));
                  ((LauncherActivity) installer.activity).handleInstallStatus(failed);
                }
              }
            });
        // Stored in confirmDialog so onItemClick can show it again and handleInstallStatus can
        // dismiss it.
        dialog = this.confirmDialog = builder.create();
        break;

      case DIALOG_INSTALL_FAIL: // インストール失敗ダイアログ
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_install_fail_msg);
        builder.setTitle(R.string.dialog_install_fail_title);
        builder.setCancelable(false);
        // OK only closes the dialog; the APK was already deleted when the failure was handled.
        builder.setPositiveButton("OK", new InstallFailedListener());
        dialog = builder.create();
        break;

      case DIALOG_UNINSTALL_LAUNCHER_LONGCLICK:
        builder = new AlertDialog.Builder(this);
        String title =
            getString(R.string.dialog_uninstall_launcher_longclick_title);
        builder.setTitle(title);
        String msg = getString(R.string.dialog_uninstall_launcher_longclick_msg);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
              // Starts the system uninstall for this launcher's own package, then finishAffinity
              // closes every activity of this task.
              public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                final String packageName = context.getPackageName();
                LauncherActivity.uninstallPackage(LauncherActivity.this, packageName);
                finishAffinity();
              }
            });
        builder.setNegativeButton("NO", new UninstallLauncherListener());
        dialog = builder.create();
        // Shown at full screen width.
        showDialogFullWidth((AlertDialog) dialog);
        break;
      case DIALOG_UNINSTALL_APP_LONGCLICK:
        builder = new AlertDialog.Builder(this);

        // メッセージ（タイトル）のセット
        final String appname = appNames.get(selectedIndex);
        title = getString(R.string.dialog_uninstall_app_longclick_title, appname);
        builder.setTitle(title);

        // メッセージ（文言）のセット
        msg = getString(R.string.dialog_uninstall_app_longclick_msg, appname);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Reads selectedIndex at click time, so the package removed is that of the most
                // recently selected row.
                final int index = selectedIndex;
                final String packageName = packageNames.get(index);
                uninstallPackage(LauncherActivity.this,
                    packageName);
                // finish closes only this activity, unlike the launcher uninstall, which uses
                // finishAffinity.
                finish();
              }
            });
        builder.setNegativeButton("NO", new UninstallAppListener());
        dialog = builder.create();
        showDialogFullWidth((AlertDialog) dialog);
        break;

      case DIALOG_UNINSTALL_LAUNCHER_REQUIRED:
        builder = new AlertDialog.Builder(this);

        // メッセージ（タイトル）のセット
        title = getString(R.string.dialog_uninstall_launcher_reqapi_title);
        builder.setTitle(title);

        // メッセージ（文言）のセット
        final String app_name = appNames.get(selectedIndex);

        msg = getString(R.string.dialog_uninstall_launcher_reqapi_msg, app_name);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();

                final String packageName = context.getPackageName();
                LauncherActivity.uninstallPackage(LauncherActivity.this, packageName);
                finishAffinity();
              }
            });
        builder.setNegativeButton("NO", new UninstallLauncherRequiredListener());
        dialog = builder.create();
        showDialogFullWidth((AlertDialog) dialog);
        break;
      case DIALOG_UNINSTALL_APP_REQUIRED:
        builder = new AlertDialog.Builder(this);

        // メッセージ（タイトル）のセット
        final String name = appNames.get(selectedIndex);
        title = getString(R.string.dialog_uninstall_app_reqapi_title, name);
        builder.setTitle(title);

        // メッセージ（文言）のセット
        msg = getString(R.string.dialog_uninstall_app_reqapi_msg, name);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("YES",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // selectedIndex was set in onCreate to the first installed app flagged
                // needsUninstall.
                final int index = selectedIndex;
                final String packageName = packageNames.get(index);
                uninstallPackage(LauncherActivity.this,
                    packageName);
                finish();
              }
            });
        builder.setNegativeButton("NO", new UninstallAppRequiredListener());
        dialog = builder.create();
        showDialogFullWidth((AlertDialog) dialog);
        break;
      default:
        return null;
    }
    return dialog;
  }

  /* (非 Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Rows in MAINTENANCE ignore taps entirely.
    final boolean isMaintenance = statuses.get(position).equals("MAINTENANCE");
    if (isMaintenance) {
      return;
    }
    this.selectedView = view;
    this.selectedIndex = position;
    // A press counts as long when down and up were both recorded and lasted 5000 ms or more, e.g.
    // down at 10000 and up at 15200 gives 5200. While the finger is still down the up time is 0,
    // so the difference is negative and the test fails.
    boolean isLongClick =
        lastTouchDownTime != 0L
            && ((lastTouchUpTime - lastTouchDownTime) >= 5000L);
    final String packageName = packageNames.get(position);
    final String enableVer = versionNames.get(position);
    if (isLongClick) {
      showDialog(DIALOG_UNINSTALL_APP_LONGCLICK);
      return;
    }
    // ファイルがインストール済みかチェックする入力されたパッケージ名からLaunchできる
    if (isInstalledVersion(packageName, enableVer)) {
      String token = authToken;
      Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
      intent.putExtra("token", token);
      startActivity(intent);
    } else {
      // インストールしてない
      String url = downloadUrls.get(this.selectedIndex);
      boolean created = false;
      // Only one download runs at a time: an existing task, or a directory that cannot be created,
      // leaves created false.
      if (this.downloadTask != null) {
        Log.e("UI/Launcher", LauncherActivity.logPrefix() + "failed: already initialized");
      } else {
        File dir = new File(getFilesDir().getAbsolutePath() + "/download");
        if (dir.exists() || dir.mkdir()) {
          this.downloadTask = new DownloadTask(this, url, new File(dir, "app.apk"));
          this.downloadTask.execute();
          created = true;
        } else {
          Log.e("UI/Launcher", LauncherActivity.logPrefix() + "failed: cannot create directory " + dir.getAbsolutePath());
        }
      }
      // Without a new download the before-install dialog is shown; showDialog builds it on first
      // use, and onCreateDialog stores it in confirmDialog before show is called.
      if (!created) {
        this.downloadTask = null;
        if (this.confirmDialog == null) {
          showDialog(DIALOG_BEFORE_INSTALL); // インストール事前確認ダイアログ
        }
        this.confirmDialog.show();
      } else {
        // ダイアログを表示して、進行状況をバーで表す
        showDialog(DIALOG_DOWNLOAD);

        // プログレスバーを更新するハンドラにダイアログとタスクを渡して起動
        this.progressHandler.progressDialog = this.downloadDialog;
        this.progressHandler.downloadTask = this.downloadTask;
        if (this.downloadDialog != null && this.downloadTask != null) {
          this.downloadDialog.setProgress(0);
          this.progressHandler.sendEmptyMessage(0);
        }
      }
    }
  }


  /**
   * Reacts to installer progress by the status's ordinal: 0 opens the install dialog, 1 completes
   * the install, 2 reports failure and 5 resets the bar; other values are ignored.
   */
  @Override
  public final void handleInstallStatus(InstallStatus is) {
    switch (EnumUtil.ordinal(is.status)) {
      case 0:
        // Replaces the confirm dialog with the install dialog, which showDialog creates once and
        // stores in installDialog; on later reports the bar is set to ordinal × 100, which is 0 in
        // this branch.
        this.confirmDialog.dismiss();
        if (this.installDialog == null) {
          showDialog(DIALOG_INSTALL);
          this.installDialog.setCanceledOnTouchOutside(false);
          this.installDialog.setProgress(0);
          this.installDialog.show();
        } else {
          this.installDialog.setProgress(EnumUtil.ordinal(is.status) * 100);
        }
        break;
      case 1:
        // selectedIndex is -1 after a handled success, so a repeated success report does nothing;
        // progress becomes 1 × 100 = 100 before the dialog is dismissed.
        if (this.selectedIndex >= 0) {
          if (this.installDialog != null) {
            this.installDialog.setCanceledOnTouchOutside(false);
            this.installDialog.setProgress(EnumUtil.ordinal(is.status) * 100);
            this.installDialog.dismiss();
          }
          deleteApkFile();
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          String finish_install = getString(R.string.finish_install, this.appNames.get(this.selectedIndex));
          String finish_install_title = getString(R.string.finish_install_title);
          final int index = this.selectedIndex;
          builder.setMessage(finish_install);
          builder.setTitle(finish_install_title);
          builder.setCancelable(false);
          // OK launches the new app with the token, using the index captured before selectedIndex
          // is cleared below, and only when the installed version matches the listed one.
          builder.setPositiveButton("OK",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  final String packageName = LauncherActivity.this.packageNames.get(index);

                  if (isInstalledVersion(packageName, LauncherActivity.this.versionNames.get(index))) {
                    String token = authToken;
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.putExtra("token", token);
                    LauncherActivity.this.startActivity(intent);
                  }
                }
              });
          Dialog dialog1 = builder.create();
          dialog1.show();

          // Both the status list and the row's text view are set to OPEN, because the adapter
          // holds its own arrays.
          this.statuses.set(this.selectedIndex, "OPEN");
          TextView statusText = this.selectedView.findViewById(R.id.text_status);
          statusText.setText("OPEN");
          // Clearing the selection makes the guard above skip any further success reports.
          this.selectedIndex = -1;
          this.selectedView = null;
        }
        break;

      case 2:
        // Failure closes the install dialog, deletes the APK and shows the non-cancelable
        // install-fail dialog.
        if (this.installDialog != null) {
          this.installDialog.setCanceledOnTouchOutside(false);
          this.installDialog.setProgress(EnumUtil.ordinal(is.status) * 100);
          this.installDialog.dismiss();
        }
        deleteApkFile();
        showDialog(LauncherActivity.DIALOG_INSTALL_FAIL); //インストール失敗ダイアログ
        break;

      case 5:
        // Resets the bar without closing the dialog.
        if (this.installDialog != null) {
          this.installDialog.setCanceledOnTouchOutside(false);
          this.installDialog.setProgress(0);
        }
        break;
    }
  }

  /* (非 Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public final void onPause() {
    super.onPause();
  }

  /* (非 Javadoc)
   * @see android.app.Activity#onStop()
   */
  @Override
  public final void onStop() {
    super.onStop();
  }


  // アクションバーを特定して返す
  public static ViewGroup findToolbar(ViewGroup group) {
    // Depth-first search for the first child whose class name matches one of three Toolbar
    // classes; a nested hit stops the loop at once, and null is returned when none is found.
    ViewGroup view = null;
    int l = group.getChildCount();
    for (int i = 0; i < l; i++) {
      View child = group.getChildAt(i);
      String name = child.getClass().getName();
      if (name.equals("android.support.v7.widget.Toolbar")
          || name.equals("android.widget.Toolbar")
          || name.equals("androidx.appcompat.widget.Toolbar")) {
        view = (ViewGroup) child;
      } else {
        if (child instanceof ViewGroup)
          view = findToolbar((ViewGroup) child);
      }
      if (view != null)
        break;
    }
    return view;
  }

  // ダイアログをFULL幅設定で表示
  public static void showDialogFullWidth(AlertDialog dialog) {
    // Copies the dialog window's attributes, widens them to MATCH_PARENT with WRAP_CONTENT height,
    // shows the dialog, then applies them, so the full width is the last size set on the window.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    dialog.show();
    dialog.getWindow().setAttributes(lp);
  }

  /**
   * Only a long press (the same 5000 ms test as onItemClick) on the toolbar found in onCreate
   * opens the launcher-uninstall dialog; short clicks do nothing.
   */
  @Override
  public void onClick(View v) {
    boolean isLongClick =
        lastTouchDownTime != 0L
            && ((lastTouchUpTime - lastTouchDownTime) >= 5000L);
    if (v == this.actionBarGroup && isLongClick) {
      showDialog(DIALOG_UNINSTALL_LAUNCHER_LONGCLICK);
    }
  }


  /**
   * Asks the system to uninstall the package through an ACTION_DELETE intent on a package: URI,
   * and the user confirms in the system UI.
   */
  public static void uninstallPackage(LauncherActivity launcherActivity, final String packageName) {
    Intent intent = new Intent(Intent.ACTION_DELETE);
    Uri uri = Uri.parse("package:" + packageName);
    intent.setData(uri);
    launcherActivity.startActivity(intent);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.option, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The user-detail item opens RegisterUserActivity with the auth server URL plus the
   * password-change path; other items go to the superclass.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = false;
    switch (id) {
      case R.id.userdetail:
        Intent intent = new Intent(this, RegisterUserActivity.class);
        Resources res = getResources();
        String url = res.getString(R.string.caldaria_auth_server) + "password/change";
        intent.putExtra("url", url);
        startActivity(intent);
        result = true;
        break;
      default:
      /*
       *親クラスのメソッドに委譲
       */
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Records down and up event times for the long-press test, with an up recorded only after a
   * down; returning false leaves the event unconsumed so clicks still fire.
   */
  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lastTouchDownTime = event.getEventTime();
        lastTouchUpTime = 0L;
        break;
      case MotionEvent.ACTION_UP:
        if (lastTouchDownTime != 0L) {
          lastTouchUpTime = event.getEventTime();
        }
        break;
      default:
    }
    return false;
  }

  /**
   * A null intent is replaced by an empty Intent before it reaches the superclass.
   */
  @Override
  public final void startActivityForResult(Intent intent, int requestCode) {
    if (intent == null) {
      intent = new Intent();
    }
    super.startActivityForResult(intent, requestCode);
  }
}
