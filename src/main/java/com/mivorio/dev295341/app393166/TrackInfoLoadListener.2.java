/*
 * When info loads, passes the item and info on to radio.showTrackInfo. On a load error it keeps
 * the raw buffer in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev295341.app393166;

final class Radio238921_TrackInfoLoadListener implements StreamInfoLoader.LoadListener {
    final Radio238921 radio;
    final AudioItem item;

    Radio238921_TrackInfoLoadListener(Radio238921 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadError(String bufferString, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = bufferString;
        }
    }
}
