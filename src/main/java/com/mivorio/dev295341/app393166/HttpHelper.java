package com.mivorio.dev295341.app393166;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests of the app, through the JVM's standard proxy settings.
 */
final class HttpHelper {

    private HttpHelper() { }

    /**
     * Opens a GET request and reads its response status. An accept header or user agent of null is
     * not sent. A status of 400 or above throws FileNotFoundException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        final int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + status);
        }
        return connection;
    }
}
