/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras. downloadFile resolves
 * the target file, holds a Wi-Fi lock and hands the connection to HttpHelper, and a
 * ProgressReporter turns HttpHelper's progress callbacks into PROGRESS events. Cancel requests
 * arrive through onStartCommand on the main thread. It compares their URI and timestamp with the
 * volatile fromUri and timestamp of the current download, then raises the cancelled flags on the
 * service and its reporter. Each event copies the request intent's extras, when there is one,
 * before adding its own fields.
 */
package com.mivorio.dev295341.app393166;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Download timeout (milliseconds)
     */
    private static final int TIMEOUT_DOWNLOAD = 1 * 60 * 1000;

    /**
     * Fraction of the total size between progress updates
     */
    private static final double PROGRESS_PERCENT = 0.05;

    /**
     * Minimum of 2MB between progress updates
     */
    private static final int PROGRESS_MINIMUM_UPDATE = 2 * 1024 * 1024;

    /**
     * Timeout for connection request (milliseconds).
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Action string that onStartCommand checks to recognise a cancel request.
     */
    private static final class Actions {
        static final String CANCEL = "com.mivorio.dev295341.app393166.FileDownloader.action.CANCEL";
    }

    /**
     * Broadcast actions sent through broadcastManager. Receivers tell downloads apart by the
     * FROM_URI extra.
     */
    private static final class Events {
        static final String DOWNLOADING = "com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADING";
        static final String DOWNLOADED = "com.mivorio.dev295341.app393166.FileDownloader.broadcast.DOWNLOADED";
        static final String CANCELLED = "com.mivorio.dev295341.app393166.FileDownloader.broadcast.CANCELLED";
        static final String ERROR = "com.mivorio.dev295341.app393166.FileDownloader.broadcast.ERROR";
        static final String PROGRESS = "com.mivorio.dev295341.app393166.FileDownloader.broadcast.PROGRESS";
    }

    /**
     * Intent extra keys. The first six are read from requests, and the last three are written only
     * into outgoing events.
     */
    private static final class Extras {
        static final String FROM_URI = "com.mivorio.dev295341.app393166.extra.FROM_URI";
        static final String TO_PATH = "com.mivorio.dev295341.app393166.extra.TO_PATH";
        static final String TIMESTAMP = "com.mivorio.dev295341.app393166.extra.TIMESTAMP";
        static final String ACCEPT_HEADER = "com.mivorio.dev295341.app393166.extra.ACCEPT_HEADER";
        static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev295341.app393166.extra.UNACCEPTABLE_MIME_TYPES";
        static final String OVERWRITE = "com.mivorio.dev295341.app393166.extra.OVERWRITE";
        static final String ERROR_MESSAGE = "com.mivorio.dev295341.app393166.extra.ERROR_MESSAGE";
        static final String PROGRESS_BYTES = "com.mivorio.dev295341.app393166.extra.PROGRESS_BYTES";
        static final String TOTAL_BYTES = "com.mivorio.dev295341.app393166.extra.TOTAL_BYTES";
    }

    /**
     * Replaced at the start of every transfer in downloadFile. It is kept in a field so that
     * onStartCommand and onDestroy can raise its cancelled flag while HttpHelper.download is
     * running.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread and read in onStartCommand on the main thread, so
     * they are volatile to keep both threads in step.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a running transfer stop at its next progress callback, because
        // onProgress then returns true.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can act
        // while onHandleIntent is still busy with an earlier download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(Actions.CANCEL)) {
                final String cancelUri = intent.getStringExtra(Extras.FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(Extras.TIMESTAMP, 0);

                // A timestamp of zero on either side disables the check. Otherwise a cancel is
                // ignored only if it is older than the current download: with a current timestamp
                // of 100, a cancel stamped 90 is ignored, while one stamped 100 or 120 counts as
                // newer.
                boolean isNewer = cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp);

                // A null URI cancels whatever is running. A non-null URI must be non-empty and
                // equal the current fromUri, so an empty string never cancels anything.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isNewer)) {
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These are stored in the volatile fields before any work starts, so a cancel arriving
        // during this download can be matched against them.
        fromUri = intent.getStringExtra(Extras.FROM_URI);
        timestamp = intent.getLongExtra(Extras.TIMESTAMP, 0);
        String toPath = intent.getStringExtra(Extras.TO_PATH);
        String acceptHeader = intent.getStringExtra(Extras.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
        // If the extra is absent, an existing file is overwritten.
        boolean forceOverwrite = intent.getBooleanExtra(Extras.OVERWRITE, true);

        if (fromUri == null || toPath == null) {

            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

        } else {

            // Attempt to download to cache
            File cachedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, forceOverwrite, intent);

            // Check if cancelled before reporting any additional events
            if (cancelled) {
                // A cancelled run never reports DOWNLOADED, even when downloadFile returned a
                // file.
                broadcastCancelled(fromUri, intent);
            } else if (cachedFile != null) {
                // Report file stored event
                broadcastDownloaded(fromUri, cachedFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Downloads file at fromUri to toPath and reports progress
     *
     * @param fromUri its resource uri
     * @param toPath the new path
     * @param forceOverwrite true: overwrite if already exists
     * @param requestIntent corresponding intent
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean forceOverwrite, Intent requestIntent) {
        // This method returns null only after an IOException, which has already been reported as
        // an error. Otherwise it returns the target file, including the case where the file
        // already existed and was not downloaded again.
        if (fromUri == null || toPath == null) {
            return null;
        }

        final File localFile = new File(toPath);
        final File cachedFile;
        // When toPath is a directory, the file name is guessed from the URL alone, because no
        // Content-Disposition or MIME type is passed. The IllegalArgumentException below is not an
        // IOException, so the catch further down does not handle it.
        if (localFile.isDirectory()) {
            final String cachedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (cachedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            cachedFile = new File(localFile, cachedFilename);
        } else {
            cachedFile = localFile;
        }

        // With forceOverwrite false and the file already present, the method returns early with no
        // network access and no DOWNLOADING event, and onHandleIntent then reports it as
        // DOWNLOADED.
        boolean okToStartDownload = forceOverwrite || !cachedFile.exists();
        if (!okToStartDownload) {
            return cachedFile;
        }

        final WifiLock lock;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

        try {
            if (lock != null) {
                // We need WiFi lock for proper downloading, but these methods can throw exception on some devices
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, so the download still goes ahead without
                    // the lock.
                    e.printStackTrace();
                }
            }

            final String cachedFilepath = cachedFile.getAbsolutePath();

            // Report downloading event
            Intent downloadingEvent = new Intent();
            downloadingEvent.setAction(Events.DOWNLOADING);
            downloadingEvent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                downloadingEvent.putExtras(requestIntent.getExtras());
            }
            // These are put after the copied request extras, so the resolved absolute path
            // replaces any TO_PATH value that came from the request.
            downloadingEvent.putExtra(Extras.FROM_URI, fromUri);
            downloadingEvent.putExtra(Extras.TO_PATH, cachedFilepath);
            broadcastManager.sendBroadcast(downloadingEvent);

            // The reporter gets a copy of the request intent, so the extras it adds to progress
            // events are taken from that copy.
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // CONNECTION_TIMEOUT is 30,000 ms and TIMEOUT_DOWNLOAD is 60,000 ms. If openConnection
            // returns null, the transfer is skipped and cachedFile is still returned.
            HttpURLConnection con = HttpHelper.openConnection(fromUri, acceptHeader, null, CONNECTION_TIMEOUT, TIMEOUT_DOWNLOAD);
            if (con != null) {
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableType(con, unacceptableMimeTypes)) {
                    con.disconnect();
                    // It is thrown as an IOException, so the catch below sends an ERROR event
                    // carrying this message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpHelper.download(con, cachedFile, progressReporter);
            }
        } catch(IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // The lock may already have been released, or never acquired if acquire threw, so
            // isHeld guards the release.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return cachedFile;
    }

    /**
     * Like the other broadcast helpers, this copies the request extras first, so its own keys win
     * over request extras with the same name.
     */
    private void broadcastCancelled(String aFromUri, Intent requestIntent) {
        Intent cancelledEvent = new Intent();
        cancelledEvent.setAction(Events.CANCELLED);
        cancelledEvent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            cancelledEvent.putExtras(requestIntent.getExtras());
        }
        cancelledEvent.putExtra(Extras.FROM_URI, aFromUri);
        broadcastManager.sendBroadcast(cancelledEvent);
    }

    private void broadcastDownloaded(String aFromUri, String aToPath, Intent requestIntent) {
        Intent downloadedEvent = new Intent();
        downloadedEvent.setAction(Events.DOWNLOADED);
        downloadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            downloadedEvent.putExtras(requestIntent.getExtras());
        }
        downloadedEvent.putExtra(Extras.FROM_URI, aFromUri);
        downloadedEvent.putExtra(Extras.TO_PATH, aToPath);
        broadcastManager.sendBroadcast(downloadedEvent);
    }

    private void broadcastError(String aFromUri, String aErrorMessage, Intent requestIntent) {
        Intent errorEvent = new Intent();
        errorEvent.setAction(Events.ERROR);
        errorEvent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            errorEvent.putExtras(requestIntent.getExtras());
        }
        errorEvent.putExtra(Extras.FROM_URI, aFromUri);
        errorEvent.putExtra(Extras.ERROR_MESSAGE, aErrorMessage);
        broadcastManager.sendBroadcast(errorEvent);
    }

    /**
     * Adapts HttpHelper's download callbacks. HttpHelper supplies the total size, asks how many
     * bytes should pass between updates, and gets a stop signal back from each progress call.
     */
    private final class ProgressReporter implements HttpHelper.DownloadListener {
        private String fromUri;
        private Intent requestIntent;
        /**
         * This flag is separate from the service's own flag. It is set from the main thread by
         * onStartCommand and onDestroy and read on the worker thread in onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String aFromUri, Intent requestIntent) {
            this.fromUri = aFromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is 5% of the total, with a floor of 2,097,152 bytes. For a
            // 104,857,600-byte file it is 5,242,880. For a 10,485,760-byte file, 5% is 524,288, so
            // the floor applies. An unknown total of zero also gives 2,097,152. The double-to-int
            // cast caps very large results at Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * PROGRESS_PERCENT), PROGRESS_MINIMUM_UPDATE);
        }

        @Override
        public final boolean onProgress(long bytesCompleted) {
            // If not cancelled, send progress event.  We also use the return value to signal
            // to the downloader that it must halt the download if cancelled.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesCompleted, totalBytes, requestIntent);
            }
            return cancelled;
        }

        private void broadcastProgress(String aFromUri, long aBytesCompleted, long aTotalBytes, Intent requestIntent) {
            Intent progressEvent = new Intent();
            progressEvent.setAction(Events.PROGRESS);
            progressEvent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                progressEvent.putExtras(requestIntent.getExtras());
            }
            progressEvent.putExtra(Extras.FROM_URI, aFromUri);
            progressEvent.putExtra(Extras.PROGRESS_BYTES, aBytesCompleted);
            // The total is whatever setTotalBytes last stored, and it is zero if that was never
            // called.
            progressEvent.putExtra(Extras.TOTAL_BYTES, aTotalBytes);
            broadcastManager.sendBroadcast(progressEvent);
        }
    }

}
