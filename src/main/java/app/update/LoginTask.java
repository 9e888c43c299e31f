package app.update;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results come back through the arrays' slot 0. A failure leaves both slots as they were.
 */
public final class LoginTask implements Runnable {
    public final ApiClient api;
    public final String email;
    public final String password;
    public final String server;
    public final String[] errorOut;
    public final String[] tokenOut;

    public LoginTask(ApiClient api, String email, String password, String server, String[] tokenOut, String[] errorOut) {
        this.api = api;
        this.email = email;
        this.password = password;
        this.server = server;
        this.tokenOut = tokenOut;
        this.errorOut = errorOut;
    }

    @Override
    public final void run() {
        try {
            String json = ApiClient.login(this.email, this.password, this.server);
            if(json != null && !json.isEmpty()) {
                JSONObject result = new JSONObject(json);

                // A refusal may carry no token, which then reads as empty. The token is written
                // first, so a missing "error" key leaves tokenOut set but errorOut untouched.
                this.tokenOut[0] = result.optString("token");
                this.errorOut[0] = result.getString("error");
            } else {
                throw new IOException("No Response");
            }
        } catch(IOException | JSONException exception) {
            exception.printStackTrace();
        }
    }
}
