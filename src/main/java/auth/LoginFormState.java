/*
 * Carries the outcome of one check of the login fields for LoginViewModel to post; both fields
 * null means the form is valid.
 */
package auth;

/**
 * The login fields' errors as string ids, null where the field is valid.
 */
public final class LoginFormState {
    public final Integer usernameError;
    public final Integer passwordError;

    public LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
    }
}
