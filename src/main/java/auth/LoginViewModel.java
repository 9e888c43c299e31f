/*
 * Publishes field checks and login outcomes through two LiveData values for the login screen to
 * observe. loginDataChanged only validates the fields. login lazily creates the shared ApiHolder,
 * runs LoginTask on a new thread and blocks the calling thread until that thread ends. Both
 * methods use setValue, so they must be called on the main thread, which login holds for the whole
 * request.
 */
package auth;

import android.util.Patterns;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.habxbit.launcher.R;

import java.io.IOException;

import app.update.ApiClient;
import app.update.ApiHolder;
import app.update.LoginTask;
import app.update.Result;
import token.AuthToken;

/**
 * Checks the login fields and logs in through ApiClient.
 */
public final class LoginViewModel extends ViewModel {
    public final MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    public final MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();

    /**
     * The username is the e-mail address that ApiClient sends; the password must not be empty.
     * Either may be null.
     */
    public void loginDataChanged(String username, String password) {
        Integer usernameError = username == null || !Patterns.EMAIL_ADDRESS.matcher(username).matches()
                ? Integer.valueOf(R.string.invalid_username) : null;
        Integer passwordError = password == null || password.isEmpty()
                ? Integer.valueOf(R.string.invalid_password) : null;
        loginFormState.setValue(new LoginFormState(usernameError, passwordError));
    }

    /**
     * Runs LoginTask on a worker thread and waits for it. A non-empty token with an empty error
     * is a success; an error text, an empty token or no answer is a failure.
     */
    public void login(String username, String password, String serverUrl) {
        if (ApiHolder.instance == null) {
            ApiHolder.instance = new ApiHolder(new ApiClient());
        }
        // One-element arrays given to LoginTask as out slots; join makes the task's writes visible
        // here before they are read.
        String[] token = {""};
        String[] error = {""};
        Result result;
        try {
            Thread thread = new Thread(new LoginTask(ApiHolder.instance.api, username, password, serverUrl, token, error));
            thread.start();
            thread.join();
            // Token "abc" with no error text succeeds; a token together with an error text still
            // fails.
            if (token[0].isEmpty() || !error[0].isEmpty()) {
                throw new IOException(error[0].isEmpty() ? "No token" : error[0]);
            }
            result = new Result.Success<>(new AuthToken(token[0]));
        } catch (IOException | InterruptedException e) {
            result = new Result.Error(new IOException("Error logging in", e));
        }
        if (result instanceof Result.Success) {
            loginResult.setValue(new LoginResult((AuthToken) ((Result.Success<?>) result).data));
        } else {
            // Every failure shows the same login_failed string, whatever the exception's message.
            loginResult.setValue(new LoginResult(Integer.valueOf(R.string.login_failed)));
        }
    }
}
