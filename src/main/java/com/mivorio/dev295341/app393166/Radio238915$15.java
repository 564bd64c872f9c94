/*
 * Receives the stream-info result for one audio item: on success the radio shows track info for
 * that item, and error codes -3 and -1 store the failing URL in lastInvalidUrl, while other codes
 * are ignored.
 */
package com.mivorio.dev295341.app393166;

final class Radio238915$15 implements StreamInfoTask.LoadListener {

  final AudioItem item;
  final Radio238915 radio;

  Radio238915$15(Radio238915 radio, AudioItem audioitem) {
    super();
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onLoaded(StreamInfo streaminfo) {
    radio.showTrackInfo(item, streaminfo);
  }

  @Override
  public final void onLoadError(String url, int errorCode) {
    switch (errorCode) {
      case -3: 
        radio.lastInvalidUrl = url;
        break;

      case -1: 
        radio.lastInvalidUrl = url;
        break;
    }
  }
}
