package com.mivorio.dev295341.app393166;

/**
 * A task that loads a track's info for the track-info dialog, which the screen cancels when the
 * dialog is dropped.
 */
public interface Loader {

    boolean cancel(boolean mayInterruptIfRunning);
}
