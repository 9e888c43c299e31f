/*
 * Runs the sign-in screen: it restores saved credentials from encrypted preferences and passes
 * user input to a LoginViewModel, whose LiveData outputs drive the UI. Text edits call
 * loginDataChanged, and the loginFormState observer then enables the login button and sets field
 * errors. The login button or the keyboard's done action checks connectivity, shows the spinner
 * and calls login with the auth server URL. The loginResult observer hides the spinner, then shows
 * an error dialog or saves or clears the credentials and starts LauncherActivity with the token.
 * The register and forgot-password buttons open RegisterUserActivity with a URL, and a long
 * action-bar press offers to uninstall the app.
 */
package com.caldaria.launcher.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.viewbinding.ViewBindings;

import com.caldaria.launcher.RegisterUserActivity;
import com.caldaria.launcher.ui.launcher.LauncherActivity;
import com.habxbit.launcher.R;

import compat.BaseActivity;

import auth.LoginFormState;
import auth.LoginViewModelFactory;
import auth.LoginViewModel;
import auth.LoginResult;

import token.AuthToken;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class LoginActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Set in onCreate from the activity's ViewModelStore, and every listener reads it, so none of
     * them may run before onCreate assigns it.
     */
    public LoginViewModel viewModel;
    /**
     * Used only as the dialog id that onTouch passes to showDialog and that onCreateDialog
     * matches; it is not combined with other flags anywhere.
     */
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Holds this same activity so the anonymous listeners can pass it to showErrorDialog and call
     * getSystemService on it; it is assigned first thing in onCreate.
     */
    public LoginActivity activity;
    /**
     * Event time of the last ACTION_DOWN on the action bar, in MotionEvent's clock; 0 means no
     * press has been seen yet, so an ACTION_UP without a recorded down is ignored.
     */
    public long lastTouchDownTime = 0L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // The installed versionName becomes both the window title and the textVersion text; if the
        // package lookup fails, both stay empty.
        String label = "";
        final PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            label = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setTitle(label);

        // Every view of the layout must be present, otherwise inflating fails.
        View rootView = getLayoutInflater().inflate(R.layout.activity_login, null, false);
        final CheckBox savePassword = requireView(rootView, R.id.checkedSavePassword);
        // The inflated root must be a ConstraintLayout, because this cast throws
        // ClassCastException for any other root type.
        ConstraintLayout root = (ConstraintLayout) rootView;
        requireView(rootView, R.id.copyright);
        final Button forgotpassword = requireView(rootView, R.id.forgotpassword);
        requireView(rootView, R.id.imageBGBottom);
        requireView(rootView, R.id.imageBGCenter);
        requireView(rootView, R.id.imageBGTop);
        requireView(rootView, R.id.imageBackground);
        requireView(rootView, R.id.imageFooter);
        requireView(rootView, R.id.imageTop);
        final ProgressBar loadingProgressBar = requireView(rootView, R.id.loading);
        final Button loginButton = requireView(rootView, R.id.login);
        requireView(rootView, R.id.logo);
        final EditText passwordEditText = requireView(rootView, R.id.password);
        final Button registerUserButton = requireView(rootView, R.id.registerUser);
        final TextView textVersion = requireView(rootView, R.id.textVersion);
        final EditText usernameEditText = requireView(rootView, R.id.username);

        // The content is set only after every required view has been found, so a missing view
        // fails before anything is shown.
        setContentView(root);
        textVersion.setText(label);

        LoginViewModelFactory loginViewModelFactory = new LoginViewModelFactory();
        // The provider returns the LoginViewModel already held in this store if there is one, for
        // example after a rotation, and uses the factory only when it must create one.
        viewModel = new ViewModelProvider(getViewModelStore(), loginViewModelFactory).get(LoginViewModel.class);

        // The file name, the AES-256 GCM master key and the SIV/GCM schemes must match the ones
        // used when saving in the loginResult observer, or the stored values could not be read
        // back.
        try {
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(LoginActivity.this);
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = masterKeyBuilder.build();
            SharedPreferences sharedPreferences =
                    EncryptedSharedPreferences.create(LoginActivity.this,
                            getString(R.string.prefs_filename),
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            String name = sharedPreferences.getString(getString(R.string.prefs_tag_user), null);
            String password = sharedPreferences.getString(getString(R.string.prefs_tag_password), null);

            // Either saved value alone is enough to restore; the box is checked so that the next
            // successful login keeps saving them.
            if (name != null || password != null) {
                if (name != null) usernameEditText.setText(name);
                if (password != null) passwordEditText.setText(password);

                // The text watchers are added only further down, so the setText calls above do not
                // trigger validation; it is started here by hand, and a null value is passed on as
                // it is.
                viewModel.loginDataChanged(name, password);

                savePassword.setChecked(true);
            }
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }

        // With this activity as owner, updates arrive only while it is started, and the observer
        // is removed when the activity is destroyed.
        viewModel.loginFormState.observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                // The button is enabled only when both error ids are null.
                loginButton.setEnabled(loginFormState.usernameError == null
                        && loginFormState.passwordError == null);

                // Each error is a string resource id; a null id passed to setError clears the
                // field's error indicator.
                String errorText = null;
                Integer error = loginFormState.usernameError;
                if (error != null) {
                    errorText = getString(error.intValue());
                }

                usernameEditText.setError(errorText);

                error = loginFormState.passwordError;
                errorText = null;
                if (error != null) {
                    errorText = getString(error.intValue());
                }

                passwordEditText.setError(errorText);
            }
        });

        viewModel.loginResult.observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                // The spinner shown when the request started is hidden on every non-null result,
                // success or error.
                loadingProgressBar.setVisibility(View.GONE);
                Integer error = loginResult.error;
                // Error and success are checked separately, so a result carrying both would show
                // the dialog and still go on to the launcher.
                if (error != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(getString(error.intValue()));
                    builder.setTitle(getString(R.string.caldaria_auth_title));
                    builder.setPositiveButton("OK", new NoOpClickListener());
                    builder.create().show();
                }
                if (loginResult.success != null) {
                    // The values saved are read from the fields when the result arrives, not taken
                    // from the request that was sent.
                    boolean save = savePassword.isChecked();
                    String user = usernameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    try {
                        MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(LoginActivity.this);
                        masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                        MasterKey masterKey = masterKeyBuilder.build();
                        SharedPreferences sharedPreferences =
                                EncryptedSharedPreferences.create(LoginActivity.this,
                                        getString(R.string.prefs_filename),
                                        masterKey,
                                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                                );
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // When checked, both values are stored; when unchecked, both are removed,
                        // so one login with the box cleared wipes the saved pair.
                        if (save) {
                            editor.putString(getString(R.string.prefs_tag_user), user);
                            editor.putString(getString(R.string.prefs_tag_password), password);
                        }
                        else {
                            editor.remove(getString(R.string.prefs_tag_user));
                            editor.remove(getString(R.string.prefs_tag_password));
                        }
                        // apply writes in the background, and starting the launcher below does not
                        // wait for it to finish.
                        editor.apply();
                    } catch (GeneralSecurityException | IOException e) {
                        e.printStackTrace();
                    }

                    AuthToken authToken = loginResult.success;

                    Intent launchIntent = new Intent(LoginActivity.this, LauncherActivity.class);

                    // Only the token's value string is passed to LauncherActivity, under the extra
                    // key "token".
                    launchIntent.putExtra("token", authToken.value);
                    startActivity(launchIntent);
                }
                // Set for every non-null result, a failed login included.
                setResult(Activity.RESULT_OK);
            }
        });

        // One watcher serves both fields and sends both current texts on every edit, so the form
        // state always reflects the pair.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits; returning false in every case leaves the event
                // unconsumed, so the default editor-action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // -1 means connected but neither WIFI nor MOBILE, 0 means no active or
                    // connected network, 1 WIFI and 2 MOBILE; only 0 blocks, so a connected
                    // network of another type stays at -1 and proceeds.
                    int[] networkType = {-1};

                    ConnectivityManager connManager = (ConnectivityManager)
                            activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (!networkInfo.isConnected()) {
                            networkType[0] = 0;
                        } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                            networkType[0] = 1;
                        } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                            networkType[0] = 2;
                        }
                    } else {
                        networkType[0] = 0;
                    }

                    if (networkType[0] == 0) {
                        showErrorDialog(activity, R.string.network_unreachable);
                        return false;
                    }

                    // The spinner becomes visible here and is hidden only by the loginResult
                    // observer.
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    // The auth server URL comes from a string resource and is sent with every
                    // login call.
                    String url = getResources().getString(R.string.caldaria_auth_server);
                    viewModel.login(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString(), url);
                }
                return false;
            }
        });

        // Runs the same connectivity check and login request as the keyboard's done action.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] networkType = {-1};

                ConnectivityManager connManager = (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (!networkInfo.isConnected()) {
                        networkType[0] = 0;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                        networkType[0] = 1;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                        networkType[0] = 2;
                    }
                } else {
                    networkType[0] = 0;
                }

                if (networkType[0] == 0) {
                    showErrorDialog(activity, R.string.network_unreachable);
                    return;
                }

                loadingProgressBar.setVisibility(View.VISIBLE);
                String url = getResources().getString(R.string.caldaria_auth_server);
                viewModel.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString(), url);
            }
        });

        // After the same connectivity check, opens RegisterUserActivity with the auth server URL
        // followed by register.
        registerUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] networkType = {-1};

                ConnectivityManager connManager = (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (!networkInfo.isConnected()) {
                        networkType[0] = 0;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                        networkType[0] = 1;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                        networkType[0] = 2;
                    }
                } else {
                    networkType[0] = 0;
                }

                if (networkType[0] == 0) {
                    showErrorDialog(activity, R.string.network_unreachable);
                    return;
                }

                String url = getResources().getString(R.string.caldaria_auth_server);
                // The suffix is appended with no separator, so any slash before it has to come
                // from the resource string.
                url = url + "register";

                Intent showingIntent = new Intent(LoginActivity.this, RegisterUserActivity.class);
                showingIntent.putExtra("url", url);
                startActivity(showingIntent);
            }
        });

        // Also opens RegisterUserActivity; only the URL suffix differs, forgot-password instead of
        // register.
        forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] networkType = {-1};

                ConnectivityManager connManager = (ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (!networkInfo.isConnected()) {
                        networkType[0] = 0;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                        networkType[0] = 1;
                    } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                        networkType[0] = 2;
                    }
                } else {
                    networkType[0] = 0;
                }

                if (networkType[0] == 0) {
                    showErrorDialog(activity, R.string.network_unreachable);
                    return;
                }

                String url = getResources().getString(R.string.caldaria_auth_server);
                url = url + "forgot-password";

                Intent showingIntent = new Intent(LoginActivity.this, RegisterUserActivity.class);
                showingIntent.putExtra("url", url);
                startActivity(showingIntent);
            }
        });

        // The action bar's touches go to onTouch, where a long press asks to uninstall.
        int actionBarId = getResources().getIdentifier("action_bar", "id", "android");
        // getIdentifier returns 0 when the platform has no such id, and then the lookup is
        // skipped.
        View actionBar = actionBarId != 0 ? findViewById(actionBarId) : null;
        if (actionBar == null) {
            // If the platform action bar is not found, LauncherActivity.findToolbar searches the
            // view tree from the window's root view.
            actionBar = LauncherActivity.findToolbar((ViewGroup) root.getRootView());
        }
        actionBar.setOnTouchListener(this);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // Only DEFAULT_FLAGS builds a dialog; any other id returns null.
        AlertDialog dialog = null;
        switch (id) {
            case DEFAULT_FLAGS:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_uninstall_launcher_longclick_title));
                // Because the dialog cannot be cancelled, it closes only through YES or NO.
                builder.setMessage(getString(R.string.dialog_uninstall_launcher_longclick_msg))
                        .setCancelable(false)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // YES starts the system uninstall screen for this package and then
                                // finishes every activity in the task affinity, so the app closes
                                // whether or not the uninstall is confirmed.
                                String packageName = getApplicationContext().getPackageName();
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                intent.setData(Uri.parse("package:" + packageName));
                                LoginActivity.this.startActivity(intent);
                                LoginActivity.this.finishAffinity();
                            }
                        })
                        .setNegativeButton("NO", new NoOpClickListener());
                dialog = builder.create();
                break;
        }
        return dialog;
    }


    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // For example, a down at 1000 ms and an up at 6200 ms give 5200, which is at least 5000,
        // so the dialog shows; an up at 5999 gives 4999 and nothing happens.
        final int action = event.getAction();
        final long eventTime = event.getEventTime();
        // A press held 5 s or more (the launcher's rule) shows the uninstall confirmation.
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchDownTime = eventTime;
        } else if (action == MotionEvent.ACTION_UP && lastTouchDownTime != 0L
                && eventTime - lastTouchDownTime >= 5000L) {
            showDialog(DEFAULT_FLAGS);
        }
        // Returning false leaves the touch to the action bar's own handling.
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a dialog titled with the network-unreachable title and the given string resource as
     * its message; OK only dismisses it. It builds and shows UI, so it must be called on the main
     * thread.
     */
    public static void showErrorDialog(LoginActivity activity, Integer errorString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(errorString.intValue()));
        builder.setTitle(activity.getString(R.string.network_unreachable_title));
        builder.setPositiveButton("OK", new NoOpClickListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finds a child by id and casts it to whatever type the caller assigns it to; a missing view
     * throws NullPointerException naming the resource, and a wrong type fails with
     * ClassCastException at the assignment.
     */
    private static <T extends View> T requireView(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
