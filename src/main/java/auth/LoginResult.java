/*
 * Outcome handed from LoginViewModel to the login screen; exactly one field is set, depending on
 * which constructor built it.
 */
package auth;

import token.AuthToken;

/**
 * A login's outcome: the token on success, or the error's string id.
 */
public final class LoginResult {
    public final AuthToken success;
    public final Integer error;

    public LoginResult(AuthToken success) {
        this.success = success;
        this.error = null;
    }

    public LoginResult(Integer error) {
        this.success = null;
        this.error = error;
    }
}
