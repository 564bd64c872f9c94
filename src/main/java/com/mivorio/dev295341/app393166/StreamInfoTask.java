package com.mivorio.dev295341.app393166;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page (its server's 7.html) off the main thread. A page that can't
 * be read is told to onLoadError with the stream's address and an error code, after which
 * onLoaded gets StreamInfo.empty(); nothing is told once the task is cancelled.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements Loader {

    /**
     * The page is not a status page.
     */
    static final int ERROR_BAD_PAGE = -1;
    /**
     * The page could not be fetched.
     */
    static final int ERROR_UNREACHABLE = -2;
    /**
     * The page is empty.
     */
    static final int ERROR_EMPTY_PAGE = -3;

    public interface LoadListener {
        void onLoaded(StreamInfo info);

        void onLoadError(String url, int errorCode);
    }

    private LoadListener listener;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        streamUrl = params[0];
        try {
            final URL stream = new URL(streamUrl);
            final HttpURLConnection connection = HttpHelper.openConnection(new URL(stream, "/7.html").toString(),
                    null, "Mozilla/5.0", 15 * 1000, 15 * 1000);
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0 && page.size() < 64 * 1024; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            final String html = new String(page.toByteArray(), StandardCharsets.UTF_8);
            if (html.trim().isEmpty()) {
                errorCode = ERROR_EMPTY_PAGE;
                return null;
            }
            final StreamInfo info = StreamInfo.fromShoutcastHtml(html);
            errorCode = info == null ? ERROR_BAD_PAGE : 0;
            return info;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (info == null) {
            listener.onLoadError(streamUrl, errorCode);
            info = StreamInfo.empty();
        }
        listener.onLoaded(info);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
