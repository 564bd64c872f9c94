/*
 * Wraps the system AudioManager to request and give up audio focus, either with a
 * stream-and-duration hint or with an AudioFocusRequest, and also serves as the focus-change
 * callback. requestFocus and abandonFocus both pass this object as the listener, so the system
 * pairs the two calls by this instance. Focus changes are turned into FocusListener calls for a
 * gain, a loss that allows ducking, or a full loss.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    FocusListener focusListener;
    AudioManager audioManager;

    public AudioFocusManager( Context context , FocusListener focusListener) {
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.focusListener = focusListener;
    }

    @SuppressWarnings("deprecation")
    public final boolean requestFocus(final int durationHint) {
        // Success means the result equals 1, the value of AUDIOFOCUS_REQUEST_GRANTED. The stream
        // is fixed to STREAM_MUSIC, and durationHint picks a permanent or a transient request.
        return (1 == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint));
    }

    @SuppressWarnings("deprecation")
    public final boolean abandonFocus() {
        return (1 == audioManager.abandonAudioFocus(this));
    }

    public final boolean requestFocusRequest(final AudioFocusRequest mAudioFocusRequest) {
        boolean granted = false;
        if (mAudioFocusRequest != null) {
            int res = audioManager.requestAudioFocus(mAudioFocusRequest);
            // A delayed grant also counts as success, because the system gives focus later and
            // reports it as a focus change.
            granted = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) || (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        }
        return granted;
    }

    public final boolean abandonFocusRequest(final AudioFocusRequest mAudioFocusRequest) {
        // A null request returns false without calling the system.
        return ((mAudioFocusRequest != null) && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(mAudioFocusRequest)));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        if (focusListener == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onFocusGain();
                break;
            // Only a loss that allows ducking passes true, so the listener can lower its volume
            // instead of pausing. Transient gains fall through to the ignored cases below.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusListener.onFocusLoss(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                focusListener.onFocusLoss(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                break;
        }
    }
}
