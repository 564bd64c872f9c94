/*
 * A StreamInfoTask listener for one audio item: a successful load shows that item's track info on
 * the activity, and on an error only codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev295341.app393166;

final class Radio238913$15 implements StreamInfoTask.LoadListener {
  final Radio238913 radio;
  final AudioItem item;
  
  Radio238913$15(Radio238913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Every other error code returns early and leaves lastBadHtml as it was.
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    this.radio.lastBadHtml = html;
  }
}
