/*
 * Base of every request to the report server. Subclasses give the path and, if they need one, a
 * JSON body; execute does the whole HTTP exchange on the calling thread. A non-null body makes it
 * a UTF-8 JSON POST, and a null body leaves HttpURLConnection's default GET. Only 2xx answers
 * return text; every other outcome becomes one of the checked exceptions or an unchecked wrapper.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the report server, sent with the app's key.
 */
abstract class ApiCall {
    final SdkSettings settings;

    ApiCall(SdkSettings settings) {
        this.settings = settings;
    }

    abstract String path();

    /**
     * The JSON posted with the request; null sends a GET.
     */
    JSONObject body() throws JSONException {
        return null;
    }

    String execute() throws NetworkUnavailableException, BadResponseException {
        int status;
        String answer = null;
        try {
            JSONObject body = body();
            // holder is read on every call, so a replaced SettingsHolder takes effect from the
            // next request on; path() is appended as is.
            HttpURLConnection connection = (HttpURLConnection) new URL(settings.holder.baseUrl + path()).openConnection();
            // 10 s limits, one for connecting and one for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("X-Api-Key", settings.key);
            if (body != null) {
                // setDoOutput makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            // Integer division groups the status codes: 204/100 is 2 and is accepted, while
            // 404/100 is 4 and is not.
            if (status / 100 == 2) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // Reads until the stream reports end of data.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                in.close();
                answer = data.toString("UTF-8");
            }
            connection.disconnect();
        } catch (JSONException e) {
            // A body that cannot be built surfaces unchecked, not as a network failure.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // Any I/O failure, such as a refused connection or a timeout, becomes
            // NetworkUnavailableException.
            throw new NetworkUnavailableException(e);
        }
        if (status / 100 != 2) {
            // The message names both status and path, for example "HTTP 500 from /crashes".
            throw new BadResponseException("HTTP " + status + " from " + path());
        }
        // A 2xx answer with an empty body gives an empty string.
        return answer;
    }
}
