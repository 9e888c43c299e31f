/*
 * Issues a GET with fixed timeouts and the userAgent header and reads the whole body as UTF-8
 * text.
 */
package app.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the launcher's config from the server with the launcher's User-Agent.
 */
public final class ConfigClient {
    /**
     * Must be set before fetch; it goes out as the User-Agent header.
     */
    public String userAgent;

    /**
     * GETs the address and gives its body, or an empty string when the status is not 200.
     */
    public String fetch(String url) throws IOException {
        // Stays empty for any status other than 200, so callers cannot tell an empty body from a
        // refused request.
        String result = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and ten between reads; a timeout surfaces as an IOException from
        // fetch.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.addRequestProperty("User-Agent", this.userAgent);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped: a body of two lines comes back joined with nothing
                    // between them.
                    result += line;
                }
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
        return result;
    }
}
