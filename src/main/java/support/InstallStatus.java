/*
 * Carries one install session result from Installer to its listener; message and packageName come
 * from the session's extras and may be null.
 */
package support;

/**
 * An install status (see EnumUtil: 1 begin, 2 success, 3 failure), its message and package.
 */
public final class InstallStatus {
    public final int status;
    public final String message;
    public final String packageName;

    public InstallStatus(int status, String message, String packageName) {
        this.status = status;
        this.message = message;
        this.packageName = packageName;
    }
}
