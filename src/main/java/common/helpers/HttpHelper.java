/*
 * Sends one POST with a UTF-8 body to a full URL and turns any non-2xx answer into an IOException,
 * so the Slack and Telegram senders share one request path and one way of failing.
 */
package common.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request body for SlackHelper and TelegramHelper.
 */
class HttpHelper {
    /**
     * Throws IOException when the answer is not 2xx.
     */
    static void post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Integer division keeps the status class: 204 gives 2 and passes, while 500 gives 5 and
        // throws.
        if (code / 100 != 2) {
            throw new IOException("POST answered HTTP " + code);
        }
    }
}
