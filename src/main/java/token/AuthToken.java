/*
 * Holds the login token string as one immutable value.
 */
package token;

/**
 * The login token; value holds the token string.
 */
public final class AuthToken {
    public final String value;

    public AuthToken(String value) {
        this.value = value;
    }
}
