/*
 * Holds one config entry with its fields as read, except the uninstall request.
 */
package model;

/**
 * One app that the server's config offers.
 */
public final class AppInfo {
    public final String name;
    public final String version;
    public final String packageName;
    /** "true" or "false", as the config gives it. */
    public final String maintenance;
    public final String downloadUrl;
    public final boolean needsUninstall;

    public AppInfo(String name, String version, String identifier, String maintenance, String downloadUrl, int requestUninstall) {
        this.name = name;
        this.version = version;
        // The config's identifier is the package name used to find, launch and install the app.
        this.packageName = identifier;
        this.maintenance = maintenance;
        this.downloadUrl = downloadUrl;
        // Any non-zero request, such as 1, marks the installed copy for removal.
        this.needsUninstall = requestUninstall != 0;
    }
}
