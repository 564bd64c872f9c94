/*
 * Passes stream-info results to Radio238912. A successful load shows track info for this item; an
 * error only stores the returned HTML, and only for codes -3 and -1.
 */
package com.mivorio.dev295341.app393166;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    final Radio238912 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio238912 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String lastBadHtml, int code) {
        // Only these error codes keep the text
        if (code == -3
            || code == -1) {
            radio.lastBadHtml = lastBadHtml;
        }
    }
}
