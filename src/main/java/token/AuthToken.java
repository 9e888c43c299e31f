package token;

/**
 * The login token; value holds the token string.
 */
public final class AuthToken {
    public final Object value;

    public AuthToken(Object value) {
        this.value = value;
    }
}
