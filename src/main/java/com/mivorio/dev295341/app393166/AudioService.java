package com.mivorio.dev295341.app393166;

import android.app.Service;

/**
 * Plays a playlist (to be completed).
 */
public abstract class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }
}
