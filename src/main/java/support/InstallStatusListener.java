/*
 * Implemented by the activity that Installer reports session results to.
 */
package support;

public interface InstallStatusListener {
    void handleInstallStatus(InstallStatus is);
}
