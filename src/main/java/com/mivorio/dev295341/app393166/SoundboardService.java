/*
 * Plays soundboard clips on top of AudioService, supplying its action strings, type codes and
 * audio-focus handling, and leaving most playback hooks empty. onStartCommand maps each intent
 * action to an inherited playback method. PLAY first rewinds a clip that is already playing, when
 * the player can seek. Audio focus uses one cached AudioFocusRequest on API 26 and later and a
 * stream-based request before that, and focusState changes only when the listener reports success.
 */
package com.mivorio.dev295341.app393166;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so the request passed when abandoning focus is the same object
     * that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getNotificationType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the literals compared in onStartCommand, or the intents
        // are ignored.
        return "com.mivorio.dev295341.app393166.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev295341.app393166.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev295341.app393166.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev295341.app393166.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev295341.app393166.soundboard.action.REWIND";
    }

    /**
     * Left as no-ops, so this service does not track file changes or track positions.
     */
    @Override
    protected final void onFileChanged(String file) {
    }

    @Override
    protected final void onTrackPosition(String file, long position) {
    }

    @Override
    final void startPlayback(Intent intent) {
        // Pressing play on a clip that is already playing restarts it from 0 before the base class
        // handles the intent; players without SEEK_TO simply go through to the base class.
        if (playbackState == PlayerState.Playing && player != null
                && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    /**
     * The pause, resume, idle and stop hooks add nothing beyond the base class.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onServiceIdle() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest only exists from API 26; older versions request focus for the music
        // stream instead.
        if (Build.VERSION.SDK_INT >= 26) {
            // Skipped when already focused; focusState stays unchanged if the listener's request
            // fails.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocusRequest(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        }
        else if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Accepts delayed focus gain and pauses rather than ducks; focusListener, read when
            // this first runs, receives the focus-change callbacks.
            focusRequest = new AudioFocusRequest.Builder(3)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Drops to NoFocusNoDuck only when focus was held and the abandon call succeeds.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocusRequest(buildFocusRequest())) {
                focusState = FocusState.NoFocusNoDuck;
            }
        }
        else if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients can reach it directly.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once the player is prepared the state becomes Playing, and the notification shows the
        // now-playing text followed by the playing label.
        setPlaybackState(PlayerState.Playing);
        showNotification(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        // A null intent and any unrecognised action do nothing.
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev295341.app393166.soundboard.action.PLAY".equals(action)) {
                this.startPlayback(intent);
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.URL".equals(action)) {
                startUrlPlayback(intent);
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev295341.app393166.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

}
