/*
 * Passes a download result back to the activity for a particular audio item. Results go to
 * handleTrackResult together with the item stored at construction, and errors only change the
 * activity's message.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092887_701ddbfcba$16
  implements Downloader.ResultListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1589092887_701ddbfcba$16(AudioplayerActivity paramAudioplayer_1589092887_701ddbfcba, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 overwrite owner.errorMessage; any other code is dropped.
    if ((code == Downloader.ERROR_SERVER) || (code == Downloader.ERROR_CONNECTION)) {
      this.owner.errorMessage = message;
    }
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    // The item passed is the one captured when this listener was created, not one looked up when
    // the result arrives.
    AudioplayerActivity.handleTrackResult(this.owner, this.item, paramTrackResult);
  }
}
