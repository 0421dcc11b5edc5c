/*
 * Ties one audio item to a download. A result is forwarded, together with that item, to
 * AudioplayerActivity.handleTrackResult. An error only records its message on the activity and
 * shows nothing itself.
 */
package com.brirenex.trlingtndungoffln;

/**
 * Download listener tied to a single audio item, passing results on to the owning activity.
 */
final class TrackInfoDownloadListener implements Downloader.ResultListener {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoDownloadListener(AudioplayerActivity owner,
        AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Passing audioItem lets the activity tell which item the result belongs to.
        AudioplayerActivity.handleTrackResult(owner, audioItem, result);
    }

    @Override
    public final void onError(String error, int downloadError) {
        // Only codes -1 and -3 set errorMessage. Every other code leaves it unchanged.
        switch(downloadError) {
        case Downloader.ERROR_CONNECTION:
        case Downloader.ERROR_SERVER: {
            owner.errorMessage = error;
            break;
        }
        default: { // ignore
            break;
        }
        }
    }
}
