/*
 * Opens a GET connection with the given headers and returns it while the body is still unread. The
 * caller owns the connection and must read and disconnect it.
 */
package com.miui.zeus.utils.http;

import com.miui.zeus.logger.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * An open GET connection to url with the headers, or null when it fails or the answer isn't 200.
     */
    public static HttpURLConnection get(String url, Map<String, String> headers) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request and waits for the headers.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn;
            }
            // Any code other than 200 is disconnected here and gives null.
            conn.disconnect();
        } catch (IOException e) {
            // Connection errors are logged, not thrown.
            Logger.e(TAG, "Get " + url + " failed", e);
        }
        return null;
    }
}
