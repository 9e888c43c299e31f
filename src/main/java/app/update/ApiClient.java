/*
 * Posts login credentials as a JSON body to the server's api/login path and returns the response
 * body as text. The caller gets an empty string on any status other than 200 or on any I/O
 * failure, since exceptions are printed, not thrown.
 */
package app.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class ApiClient {
    public static String login(String email, String password, String server) {
        String result = "";
        try {
            // The server string is joined directly, so it must end with a slash for the path to
            // come out right.
            URL url = new URL(server + "api/login");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Values are quoted so that they cannot break out of the JSON body
            String params = "{\"email\":" + JSONObject.quote(email) + ",\"password\":" + JSONObject.quote(password) + "}";
            // Connecting and reading are each capped at ten seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.addRequestProperty("User-Agent", "Android");
            connection.addRequestProperty("Accept-Language", Locale.getDefault().toString());
            connection.addRequestProperty("Content-Type", "application/json");
            // Method, headers and output mode must all be set before connect(), because they
            // cannot change once connected.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
            writer.write(params);
            writer.flush();
            writer.close();
            int responseCode = connection.getResponseCode();
            // Any other status leaves the result empty, which the caller treats as no response.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    result += line;
                }
                reader.close();
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
