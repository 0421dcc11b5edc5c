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
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 overwrite owner.lastError; any other code is dropped.
    if ((paramInt == Downloader.ERROR_SERVER) || (paramInt == Downloader.ERROR_CONNECTION)) {
      this.owner.errorMessage = paramString;
    }
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    // The result is handed to the owner together with the item this download was started for.
    AudioplayerActivity.handleTrackResult(this.owner, this.item, paramTrackResult);
  }
}
