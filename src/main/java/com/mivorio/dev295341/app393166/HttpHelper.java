package com.mivorio.dev295341.app393166;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests of the app, through the JVM's standard proxy settings.
 */
final class HttpHelper {

    private HttpHelper() { }

    /**
     * Follows a download; a true result of onProgress halts it.
     */
    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /**
         * The bytes between two calls of onProgress.
         */
        int getUpdateThreshold();

        boolean onProgress(long bytesCompleted);
    }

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

    /**
     * True if the response's content type (without its parameters) is one of the types.
     */
    static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        final String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        final String type = contentType.split(";")[0].trim();
        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response into the file, telling the listener of its progress each threshold of
     * bytes and at the end. Halted, or failed, it leaves no file.
     */
    static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        boolean halted = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16 * 1024];
            long done = 0;
            long nextReport = listener.getUpdateThreshold();
            for (int n = in.read(buffer); n > 0 && !halted; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                done += n;
                if (done >= nextReport) {
                    halted = listener.onProgress(done);
                    nextReport = done + listener.getUpdateThreshold();
                }
            }
            halted = halted || listener.onProgress(done);
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (halted) {
            file.delete();
        }
    }
}
