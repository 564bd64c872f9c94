/*
 * Receives audio focus gains and losses; canDuckOnly marks losses that allow a lowered volume.
 */
package com.mivorio.dev295341.app393166;

public interface FocusListener {
    void onFocusGain();
    void onFocusLoss(final boolean canDuckOnly);
}
