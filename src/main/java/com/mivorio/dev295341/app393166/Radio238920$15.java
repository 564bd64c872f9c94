/*
 * Handles the result of a stream info lookup for one item: on success it shows that item's track
 * info, and on an error it may keep the raw response on the radio.
 */
package com.mivorio.dev295341.app393166;

final class Radio238920$15
  implements StreamInfoTask.LoadListener
{
  final Radio238920 radio;
  final AudioItem item;

  Radio238920$15(Radio238920 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo streamInfo)
  {
    // The item comes from the constructor, so the info is shown for the item the lookup was
    // started for.
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Only the responses for error codes -1 and -3 are kept.
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.radio.lastBadHtml = html;
  }
}
