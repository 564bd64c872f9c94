package com.mivorio.dev295341.app393166;

/**
 * Gets a track's tags once they are read.
 */
public interface MetadataListener {

    void onMetadataLoaded(TrackMetadata metadata);
}
