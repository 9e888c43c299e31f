/*
 * Fetches the remote config as JSON and turns each entry of its apps array into an AppInfo
 * appended to the supplied list. It then writes the launcher version, the app list, the
 * maintenance flag and the uninstall request onto the shared AppListResponse. An empty reply or a
 * missing required key is printed and ends the task.
 */
package app.update;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.AppInfo;
import model.AppListResponse;

public final class ConfigFetchTask implements Runnable {
    public final ArrayList<AppInfo> appsPartial;
    public final ConfigClient client;
    public final AppListResponse config;
    public final String configUrl;

    public ConfigFetchTask(ConfigClient client, String url, ArrayList<AppInfo> apps, AppListResponse config) {
        this.client = client;
        this.configUrl = url;
        this.appsPartial = apps;
        this.config = config;
    }

    @Override
    public final void run() {
        try {
            String response = this.client.fetch(this.configUrl);
            // A null or empty reply becomes an IOException so it is handled by the same catch.
            if(response != null && !response.isEmpty()) {
                JSONObject config = new JSONObject(response);
                JSONArray appsArray = config.getJSONArray("apps");
                String version = config.getString("launcher_version");
                String maintenance = config.getString("maintenance");
                // optInt gives 0 for an absent key, so a missing flag means no uninstall request.
                int requestUninstall = config.optInt("launcher_request_uninstall");

                // Apps are appended before any config field is set, so a failure partway leaves
                // the earlier apps in the list but the config unchanged.
                for(int i = 0; i < appsArray.length(); ++i) {
                    JSONObject app = appsArray.getJSONObject(i);
                    app.getString("id");
                    String name = app.getString("name");
                    String appVersion = app.getString("version");
                    String identifier = app.getString("identifier");
                    String appMaintenance = app.getString("maintenance");
                    String downloadUrl = app.getString("download_url");
                    int appRequestUninstall = app.optInt("request_uninstall");
                    AppInfo partialApp = new AppInfo(name, appVersion, identifier, appMaintenance, downloadUrl, appRequestUninstall);

                    this.appsPartial.add(partialApp);
                }

                this.config.latestVersion = version;
                // The config holds the very list the caller passed in, not a copy.
                this.config.apps = this.appsPartial;
                // Any value other than the string "0" turns maintenance on; for example, both "1"
                // and "yes" do.
                this.config.maintenance = !maintenance.equals("0");
                this.config.launcherIncompatible = requestUninstall != 0;
            } else {
                throw new IOException("No Response");
            }
        } catch(IOException | JSONException exception) {
            exception.printStackTrace();
        }
    }
}
