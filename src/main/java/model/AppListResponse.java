/*
 * Mutable holder that the config fetch fills in place.
 */
package model;

import java.util.ArrayList;

/**
 * The server's config: the launcher version it expects, whether the server is in maintenance,
 * whether this launcher must be uninstalled, and the apps it offers. latestVersion stays null
 * until a config is read whole.
 */
public final class AppListResponse {
    public String latestVersion;
    public boolean maintenance;
    public boolean launcherIncompatible;
    /**
     * Null until a config's app list is set.
     */
    public ArrayList<AppInfo> apps;
}
