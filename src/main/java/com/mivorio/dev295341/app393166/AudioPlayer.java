package com.mivorio.dev295341.app393166;

import android.media.MediaPlayer;

/**
 * The media player of one track, which knows what the track allows: a live stream can't seek.
 */
class AudioPlayer extends MediaPlayer {

    enum Capability { SEEK_TO }

    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean supports(Capability capability) {
        return capability != Capability.SEEK_TO || !liveStream;
    }
}
