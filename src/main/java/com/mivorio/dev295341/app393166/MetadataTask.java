/*
 * Reads track tags from an asset file descriptor on a background thread and hands the resulting
 * TrackMetadata to a listener on the main thread. doInBackground delegates to extractMetadata.
 * That method points a MediaMetadataRetriever at the descriptor's byte range, reads the tags
 * through readTags and releases the retriever in a finally block. A null descriptor or a thrown
 * runtime exception yields TrackMetadata.empty() rather than null. Cancelling the task drops the
 * listener, so no result is delivered.
 */
package com.mivorio.dev295341.app393166;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Loader {

    private MetadataListener listener = null;

    public MetadataTask(final MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * The tags of the retriever's track. Artist falls back to album artist when the artist tag is
     * absent.
     */
    static TrackMetadata readTags(final MediaMetadataRetriever retriever) {
        return new TrackMetadata.TrackMetadataBuilder()
                .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    private static TrackMetadata extractMetadata(final AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. A null one skips straight to the empty result.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                // The offset and length limit reading to this asset's region of the underlying
                // file, instead of the whole file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Every tag is read before finally releases the retriever.
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                // After either catch, the finally block releases the retriever and the method
                // falls through to the empty metadata below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release() declares IOException from API 29 on.
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackMetadata.empty();
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        // Guards against a cancelled task and against a task built with a null listener.
        if (!isCancelled() && (listener != null)) {
            listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute. Clearing the
        // listener also drops this task's reference to it.
        listener = null;
    }
}
