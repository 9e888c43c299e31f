/*
 * Turns a transported status into an array index.
 */
package enums;

/**
 * An install status travels as its enum value, ordinal + 1, with 0 for none.
 */
public final class EnumUtil {
    private EnumUtil() {
    }

    public static int ordinal(int status) {
        // Status 2 gives 1, and the none value 0 gives -1.
        return status - 1;
    }
}
